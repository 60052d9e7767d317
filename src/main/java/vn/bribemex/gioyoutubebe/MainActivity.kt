package vn.bribemex.gioyoutubebe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

/** Màn hình chính của ba mẹ (sau cổng mật khẩu): số liệu hôm nay, bật/tắt giám sát, giới hạn ngày, ghép nối. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Số liệu hôm nay, đọc thẳng từ Store như màn xin giờ.
        val tvStats = findViewById<TextView>(R.id.tvTodayStats)
        try {
            val doneMin = Store.effectiveUsedSeconds(this) / 60
            val capMin = Store.totalAllowedSeconds(this) / 60
            val remainingMin = (Store.remainingSeconds(this) + 59) / 60
            tvStats.text = "Hôm nay đã xem $doneMin phút · Được phép $capMin phút · Còn lại $remainingMin phút"
        } catch (_: Exception) {
            tvStats.visibility = View.GONE
        }

        // Bật/tắt dịch vụ giám sát.
        val swMonitor = findViewById<Switch>(R.id.swMonitor)
        swMonitor.isChecked = Store.isServiceEnabled(this)
        swMonitor.setOnCheckedChangeListener { _, on ->
            Store.setServiceEnabled(this, on)
            try {
                if (on) {
                    MonitorService.start(this)
                    Watchdog.arm(this)
                } else {
                    stopService(Intent(this, MonitorService::class.java))
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Lỗi dịch vụ giám sát: " + e.javaClass.simpleName, Toast.LENGTH_LONG).show()
            }
        }

        // Giới hạn mỗi ngày (phút).
        val etLimit = findViewById<EditText>(R.id.etLimit)
        etLimit.setText(Store.baseLimitMinutes(this).toString())
        findViewById<Button>(R.id.btnSaveLimit).setOnClickListener {
            val minutes = etLimit.text.toString().trim().toIntOrNull()
            if (minutes == null) {
                Toast.makeText(this, "Nhập số phút mỗi ngày nhé.", Toast.LENGTH_SHORT).show()
            } else {
                Store.setLimitMinutes(this, minutes)
                etLimit.setText(Store.baseLimitMinutes(this).toString())
                Toast.makeText(this, "Đã lưu giới hạn ${Store.baseLimitMinutes(this)} phút/ngày.", Toast.LENGTH_SHORT).show()
            }
        }

        setupPairing()
    }

    /** Ghép nối với tài khoản ba mẹ bằng mã lấy trên web. */
    private fun setupPairing() {
        val llPair = findViewById<View>(R.id.llPair)
        val tvPairStatus = findViewById<TextView>(R.id.tvPairStatus)
        if (RemoteStore.isPaired(this)) {
            llPair.visibility = View.GONE
            tvPairStatus.text = "Máy đã ghép nối với ba mẹ."
            return
        }
        val etPairCode = findViewById<EditText>(R.id.etPairCode)
        val btnPair = findViewById<Button>(R.id.btnPair)
        btnPair.setOnClickListener {
            val code = etPairCode.text.toString().trim()
            if (code.isEmpty()) {
                tvPairStatus.text = "Nhập mã ghép nối lấy trên web của ba mẹ nhé."
                return@setOnClickListener
            }
            btnPair.isEnabled = false
            tvPairStatus.text = "Đang ghép nối…"
            val app = applicationContext
            Thread {
                val text = try {
                    val r = JSONObject(RemoteConfig.rpc("rpc_device_pair", JSONObject().put("p_code", code)))
                    RemoteStore.savePairing(app, r.getString("device_id"), r.getString("device_token"))
                    null
                } catch (e: RemoteConfig.RpcException) {
                    "Mã ghép nối không đúng, kiểm tra lại nhé."
                } catch (e: Exception) {
                    "Chưa ghép nối được (có thể do mất mạng) — thử lại sau nhé."
                }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    btnPair.isEnabled = true
                    if (text == null) {
                        llPair.visibility = View.GONE
                        tvPairStatus.text = "Máy đã ghép nối với ba mẹ."
                    } else {
                        tvPairStatus.text = text
                    }
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
