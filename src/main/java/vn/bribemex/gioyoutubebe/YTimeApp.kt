package vn.bribemex.gioyoutubebe

import android.app.Application
import android.os.Build
import android.os.Process
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lớp [Application] gốc của YTime. Mục đích duy nhất hiện tại: đăng ký một handler
 * "crash bất ngờ toàn app" để MỌI lỗi không bắt được đều được lưu lại (xem
 * [CrashStore]).
 *
 * Quan trọng: handler của ta KHÔNG tự nuốt lỗi một cách im lặng — nó ghi nhận rồi vẫn
 * chuyển tiếp nguyên trạng cho handler mặc định trước đó. Nếu không có handler trước
 * đó thì tự dừng tiến trình.
 */
class YTimeApp : Application() {

    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
    }

    private fun installCrashHandler() {
        // Capture before replacing; read afterwards, this would return our own handler and
        // forwarding would recurse forever.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                CrashStore.save(this, buildReport(throwable))
            } catch (_: Exception) {
                // KHÔNG để chính việc ghi báo lỗi này tự gây crash nối tiếp (tránh vòng
                // lặp). Nếu lưu lỗi thất bại thì bỏ qua, tiếp tục chuyển tiếp bên dưới.
            }
            // Forwarding runs even when saving failed; without a previous handler the process is
            // killed rather than left running.
            try {
                if (previous != null) previous.uncaughtException(thread, throwable)
                else Process.killProcess(Process.myPid())
            } catch (_: Exception) {
                // Bằng mọi giá đảm bảo tiến trình CHẾT, không bao giờ treo lơ lửng ở đây.
                try { Process.killProcess(Process.myPid()) } catch (_: Exception) { }
            }
        }
    }

    private fun buildReport(throwable: Throwable): String {
        val timestamp = try {
            // Locale.US keeps the digits ASCII whatever the device locale.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        } catch (_: Exception) {
            "?"
        }
        val version = try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28 (P); older devices fall back to the
            // deprecated int versionCode.
            val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName} (code $versionCode)"
        } catch (_: Exception) {
            "?"
        }

        val report = StringBuilder()
        report.appendLine("Thời gian: $timestamp")
        report.appendLine("Phiên bản YTime: $version")
        report.appendLine("Thiết bị: ${Build.MANUFACTURER} ${Build.MODEL} — Android API ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
        // A null message yields just the class name, with no trailing colon.
        report.appendLine("Lỗi: ${throwable.javaClass.name}${throwable.message?.let { ": $it" } ?: ""}")
        report.appendLine()
        report.append(try {
            StringWriter().also { sw -> throwable.printStackTrace(PrintWriter(sw)) }.toString()
        } catch (_: Exception) {
            "(không lấy được stack trace)"
        })
        // Keeps the first 6000 characters, so the header lines always survive and only the tail of
        // a long stack trace is cut.
        return report.toString().take(MAX_REPORT_CHARS)
    }

    private companion object {
        /** Không bao giờ giữ quá nhiều ký tự của một báo lỗi (stack trace có thể rất dài). */
        const val MAX_REPORT_CHARS = 6000
    }
}
