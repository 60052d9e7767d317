package vn.bribemex.gioyoutubebe

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Cổng gác mật khẩu trước khi vào màn hình chính. */
class GateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gate)
        // Khôi phục service nếu đã được bật.
        try {
            if (Store.isServiceEnabled(this)) {
                MonitorService.start(this)
                Watchdog.arm(this)
            }
        } catch (_: Exception) {}

        val etAppCode = findViewById<EditText>(R.id.etAppCode)
        val tvError = findViewById<TextView>(R.id.tvGateError)

        // Luôn hiện bàn phím.
        try {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } catch (_: Exception) {}

        // Trên TV, thu hẹp hai bên để nội dung nằm giữa màn hình.
        try {
            if (RemoteConfig.isTvDevice(this)) {
                val root = findViewById<View>(R.id.gateRoot)
                val px = (resources.displayMetrics.widthPixels * 0.32f).toInt()
                root.setPadding(px, root.paddingTop, px, root.paddingBottom)
            }
        } catch (_: Exception) {}

        // Đợi một nhịp cho cửa sổ tồn tại rồi mới bật bàn phím.
        etAppCode.requestFocus()
        etAppCode.postDelayed({
            try {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(etAppCode, InputMethodManager.SHOW_IMPLICIT)
            } catch (_: Exception) {}
        }, 250L)

        findViewById<Button>(R.id.btnOpenApp).setOnClickListener {
            // Thử mật khẩu; nếu sai thì hiện thông báo, không vượt cổng.
            val ok = Auth.isValidAppEntry(this, etAppCode.text.toString())
            if (ok) {
                tvError.text = ""
                // Đánh dấu đã vượt cổng.
                try { Store.setGatePassed(this, true) } catch (_: Exception) {}
                try {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } catch (e: Exception) {
                    tvError.text = "Không mở được màn hình chính, thử lại nhé."
                    Toast.makeText(
                        this,
                        "Lỗi mở màn hình chính: " + e.javaClass.simpleName,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } else {
                tvError.text = "Sai mật khẩu, thử lại nhé."
            }
        }

        // Hiện báo cáo lỗi của lần mở app trước (nếu có).
        showSavedCrashIfAny()
    }

    /** Đọc báo cáo crash lưu trong CrashStore rồi hiện cho người dùng. */
    private fun showSavedCrashIfAny() {
        try {
            val report = CrashStore.read(this) ?: return
            val tv = TextView(this).apply {
                text = report
                typeface = Typeface.MONOSPACE
                textSize = 12f
                val p = (16 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
            }
            val scroll = ScrollView(this).apply {
                addView(tv)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (resources.displayMetrics.heightPixels * 0.6).toInt())
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("Lỗi lần mở trước")
                .setView(scroll)
                .setPositiveButton("Đóng", null)
                .create()
            // Dù đóng hộp thoại theo cách nào thì cũng xoá báo cáo.
            dialog.setOnDismissListener {
                try { CrashStore.clear(this) } catch (_: Exception) {}
            }
            dialog.show()
        } catch (_: Exception) {
            // Tuyệt đối không để lỗi ở đây lại làm hỏng luồng mở màn hình.
            try { CrashStore.clear(this) } catch (_: Exception) {}
        }
    }
}
