package vn.bribemex.gioyoutubebe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Nhận các sự kiện đánh thức lại dịch vụ giám sát. Khi đang bật đếm → khởi động
 * service + nạp lại alarm của [Watchdog].
 *
 * Ta CHỈ khởi lại khi đo đã bật ([Store.isServiceEnabled]).
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (!Store.isServiceEnabled(context)) return
            // A failed service start is swallowed so the alarm below still gets re-armed.
            try { MonitorService.start(context) } catch (_: Exception) {}
            Watchdog.arm(context)
        } catch (_: Exception) {}
    }
}
