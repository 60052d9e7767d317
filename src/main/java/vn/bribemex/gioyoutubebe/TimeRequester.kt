package vn.bribemex.gioyoutubebe

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * "Xin thêm giờ" từ máy con gửi lên server để ba mẹ duyệt từ xa.
 *
 * send() trả về đúng CÂU CHỮ để báo cho bé ngay trên màn hình biết kết quả.
 */
object TimeRequester {
    // Y/C chờ ba mẹ duyệt hết hạn sau 20 phút.
    const val REQUEST_TTL_MIN = 20
    // Câu chốt khi 20 phút trôi mà ba mẹ chưa trả lời.
    const val EXPIRED_TEXT = "Yêu cầu đã quá hạn — ba mẹ chưa trả lời, con xin lại sau nhé"

    private const val PREFS = "ytime_request"
    private const val KEY_PENDING_SINCE_MS = "pending_since_ms"
    private const val KEY_PENDING_MINUTES = "pending_minutes"

    /** Gửi trên luồng nền, trả câu phản hồi qua [done] trên luồng nền. */
    fun send(context: Context, minutes: Int, done: (String) -> Unit) {
        // Keep only the application context so the background thread never holds an Activity.
        val app = context.applicationContext
        Thread {
            val text = try {
                val deviceId = RemoteStore.deviceId(app)
                val token = RemoteStore.deviceToken(app)
                if (deviceId.isNullOrEmpty() || token.isNullOrEmpty()) {
                    "Chưa gửi được — máy chưa ghép nối với ba mẹ."
                } else {
                    val payload = JSONObject()
                        .put("p_device_id", deviceId)
                        .put("p_token", token)
                        .put("p_minutes", minutes)
                        .put("p_body", "")
                    val resp = RemoteConfig.rpc("rpc_device_create_request", payload)
                    // A missing "ok" field counts as false. A body that is not JSON throws and
                    // ends up as the network-error text.
                    val ok = JSONObject(resp).optBoolean("ok", false)
                    if (ok) {
                        markPending(app, minutes)
                        "Đã gửi yêu cầu xin $minutes phút 💌 Chờ ba mẹ duyệt nhé!"
                    } else {
                        // If the server says not ok, a request is taken to be pending already. A
                        // start time is stored only when none exists, so the current 20-minute
                        // window keeps running.
                        markPendingIfNone(app, minutes)
                        "Đã có yêu cầu đang chờ ba mẹ xem rồi — đợi một lát nhé." // đã tồn tại 1 yêu cầu chưa xử lý
                    }
                }
            } catch (e: Exception) {
                "Chưa gửi được (có thể do mất mạng) — thử lại sau nhé." // rớt mạng/server lỗi
            }
            done(text)
        }.apply { isDaemon = true }.start()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun markPending(ctx: Context, minutes: Int) {
        prefs(ctx).edit()
            .putLong(KEY_PENDING_SINCE_MS, System.currentTimeMillis())
            .putInt(KEY_PENDING_MINUTES, minutes)
            .apply()
    }

    // Đừng ghi đè thời điểm gửi của yêu cầu ĐANG CHỜ chỉ vì vừa bấm
    // xin thêm 1 lần nữa — giữ nguyên mốc cũ để đồng hồ hạn 20 phút không bị
    // reset giả.
    private fun markPendingIfNone(ctx: Context, minutes: Int) {
        // A missing key reads as 0, so 0 or less means no request is pending.
        if (prefs(ctx).getLong(KEY_PENDING_SINCE_MS, 0) <= 0) markPending(ctx, minutes)
    }

    /** Xóa mốc yêu cầu đang chờ ba mẹ duyệt. */
    fun clearPending(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_SINCE_MS)
            .remove(KEY_PENDING_MINUTES)
            .apply()
    }

    // Có yêu cầu đang chờ và vẫn còn trong hạn REQUEST_TTL_MIN phút.
    fun hasLivePending(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val since = prefs(context).getLong(KEY_PENDING_SINCE_MS, 0)
        if (since <= 0) return false
        // The limit is inclusive. Exactly 20 min (1,200,000 ms) after sending still counts as
        // live. One ms later, expiredTextIfExpired returns text instead.
        return nowMs - since <= REQUEST_TTL_MIN * 60_000L
    }

    /**
     * Returns null when no request is stored or the request is still live. This does not clear the
     * stored time; clearPending does that.
     */
    fun expiredTextIfExpired(context: Context, nowMs: Long = System.currentTimeMillis()): String? {
        val since = prefs(context).getLong(KEY_PENDING_SINCE_MS, 0)
        if (since <= 0) return null
        return if (nowMs - since > REQUEST_TTL_MIN * 60_000L) EXPIRED_TEXT else null
    }
}
