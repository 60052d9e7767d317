package vn.bribemex.gioyoutubebe

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/**
 * Màn hình "Xin thêm giờ": hiện số phút đã xem / còn lại hôm nay (đọc thẳng từ [Store]) và cho con
 * chọn gửi xin 10, 15 hoặc 30 phút tới ba mẹ qua [TimeRequester].
 */
class RequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request)

        val tvStats = findViewById<TextView>(R.id.tvReqStats)
        val tvStatus = findViewById<TextView>(R.id.tvAskStatus)
        val choices = findViewById<android.view.View>(R.id.llReqChoices)
        val buttons = listOf(
            findViewById<Button>(R.id.btnAsk10) to 10,
            findViewById<Button>(R.id.btnAsk15) to 15,
            findViewById<Button>(R.id.btnAsk30) to 30,
        )

        // Số phút đã xem hôm nay / tổng được phép, và phần còn lại (làm tròn lên theo phút).
        try {
            val doneMin = Store.effectiveUsedSeconds(this) / 60
            val capMin = Store.totalAllowedSeconds(this) / 60
            // Rounds up so a partial minute still counts as one: 61 s shows 2, 0 s shows 0. The
            // watched and cap figures above round down.
            val remainingMin = (Store.remainingSeconds(this) + 59) / 60
            tvStats.text = "Hôm nay đã xem $doneMin/$capMin phút · Còn lại $remainingMin phút"
        } catch (_: Exception) {
            // If any Store read throws, the stats line is hidden instead of crashing the screen.
            tvStats.visibility = android.view.View.GONE
        }

        // Khi chọn một mức, khoá cả ba nút rồi gửi yêu cầu; kết quả hiện ngay tại chỗ.
        fun choose(minutes: Int) {
            // All three buttons stay disabled for the rest of this screen, so one visit sends at
            // most one request.
            buttons.forEach { it.first.isEnabled = false }
            tvStatus.text = "Đang gửi yêu cầu…"
            // The callback may arrive off the main thread. Any failure while setting the text is
            // swallowed.
            TimeRequester.send(this, minutes) { msg -> runOnUiThread { try { tvStatus.text = msg } catch (_: Exception) {} } }
        }

        if (!RemoteStore.isPaired(this)) {
            // Máy chưa gắn với ba mẹ thì không có ai để duyệt — báo cho con biết thay vì gửi rồi chờ mãi.
            choices.visibility = android.view.View.GONE
            tvStatus.text = "Máy chưa ghép nối với ba mẹ nên chưa gửi xin giờ được."
        } else {
            // When non-null, this text replaces the status before any choice is made.
            TimeRequester.expiredTextIfExpired(this)?.let { tvStatus.text = it }
            buttons.forEach { (button, minutes) -> button.setOnClickListener { choose(minutes) } }
            buttons[0].first.requestFocus()
        }

        // Nút đóng màn hình.
        findViewById<Button>(R.id.btnAskClose).setOnClickListener { finish() }
    }
}
