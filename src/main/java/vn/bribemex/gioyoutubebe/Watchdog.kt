package vn.bribemex.gioyoutubebe

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Báo thức lặp (không chính xác) đánh thức [WatchdogReceiver] để dịch vụ giám sát bị hệ thống giết
 * vẫn được bật lại. Cùng một PendingIntent nên gọi arm() nhiều lần vẫn chỉ có một báo thức.
 */
object Watchdog {

    const val ACTION_WAKE = "vn.bribemex.gioyoutubebe.WATCHDOG"
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES
    private const val REQUEST_CODE = 7001

    fun arm(context: Context) {
        val app = context.applicationContext
        val pi = PendingIntent.getBroadcast(app, REQUEST_CODE,
            Intent(app, WatchdogReceiver::class.java).setAction(ACTION_WAKE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pi)
    }
}
