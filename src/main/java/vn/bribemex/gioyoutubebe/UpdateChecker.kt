/*
 * Fetches a fixed JSON release feed over HTTP on a new thread, turns its fields into an UpdateInfo
 * and compares its versionCode with the installed one read from PackageManager. check() is the
 * entry point: it calls fetchFeed(), then installedVersionCode(), and reports one Status plus
 * optional info through Callback on that same background thread, so any UI work needs a hop to the
 * main thread.
 */
package vn.bribemex.gioyoutubebe

import android.content.Context
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Kiểm tra phiên bản mới — đọc file JSON công khai cố định trên server, so với
 * versionCode đang cài rồi trả kết quả qua callback trên luồng nền.
 *
 * Mọi lỗi mạng/JSON đều nuốt trắng, trả status FAILED.
 */
object UpdateChecker {

    enum class Status { UPDATE_AVAILABLE, UP_TO_DATE, FAILED }

    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
        val mandatory: Boolean
    )

    fun interface Callback {
        fun onResult(status: Status, info: UpdateInfo?)
    }

    fun installedVersionCode(context: Context): Long = try {
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28 (P); older devices fall back to the int
        // versionCode widened to Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Exception) {
        // Returning 0 on a lookup failure means any feed with versionCode above 0 reports
        // UPDATE_AVAILABLE.
        0L
    }

    fun installedVersionName(context: Context): String = try {
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        pi.versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun check(context: Context, callback: Callback) {
        val appContext = context.applicationContext
        Thread {
            // Starting at FAILED means a feed without versionCode (optLong gives -1) ends as
            // FAILED with null info without throwing.
            var status = Status.FAILED
            var info: UpdateInfo? = null
            try {
                val raw = fetchFeed()
                val json = JSONObject(raw)
                val code = json.optLong("versionCode", -1L)
                if (code >= 0) {
                    info = UpdateInfo(
                        versionCode = code,
                        versionName = json.optString("versionName", ""),
                        apkUrl = json.optString("apkUrl", ""),
                        notes = json.optString("notes", ""),
                        mandatory = json.optBoolean("mandatory", false)
                    )
                    // The comparison is strict: feed 42 against installed 42 gives UP_TO_DATE, and
                    // feed 43 gives UPDATE_AVAILABLE.
                    status = if (code > installedVersionCode(appContext)) Status.UPDATE_AVAILABLE else Status.UP_TO_DATE
                }
            } catch (e: Exception) {
                status = Status.FAILED
                info = null
            }
            // Exceptions thrown by the callback are swallowed so they never go uncaught on this
            // thread, which on Android would crash the app.
            try {
                callback.onResult(status, info)
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun fetchFeed(): String =
        (URL(RemoteConfig.host("https://updates.example") + "/storage/v1/object/public/releases/version.json")
            .openConnection() as HttpURLConnection).let { connection ->
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 8000
                    connection.readTimeout = 10000
                    val code = connection.responseCode
                    // Non-2xx responses throw, so check() maps them to FAILED instead of parsing
                    // an error body.
                    if (code !in 200..299) throw IllegalStateException("feed HTTP $code")
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    // Runs after the body is read or on any failure, releasing the connection
                    // either way.
                    connection.disconnect()
                }
            }

    // Khoảng cách giữa hai lần tự kiểm tra: 1 ngày.
    const val AUTO_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000
}
