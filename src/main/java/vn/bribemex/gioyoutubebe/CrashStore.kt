package vn.bribemex.gioyoutubebe

import android.content.Context

/**
 * Lưu báo cáo lỗi lần trước vào SharedPreferences bằng commit() đồng bộ,
 * để đọc lại được ở lần mở app tiếp theo.
 */
object CrashStore {

    private const val PREFS = "ytime_crash"
    private const val KEY_LAST_CRASH = "last_crash"

    fun save(context: Context, report: String) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CRASH, report)
                .commit()
        } catch (_: Exception) {
            // Nếu ngay cả SharedPreferences cũng lỗi thì chịu—không cứu nổi nữa.
        }
    }

    fun read(context: Context): String? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CRASH, null)
            ?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    fun clear(context: Context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_LAST_CRASH)
                .apply()
        } catch (_: Exception) {
        }
    }
}
