package vn.bribemex.gioyoutubebe

import android.content.Context

import org.json.JSONObject

/**
 * Đồng bộ với backend (rpc_device_sync), do [MonitorService] gọi định kỳ trên luồng nền: nhận tin của
 * ba mẹ và các cài đặt, ghi chúng vào nơi đọc, rồi làm mới pack câu đố và gửi các bài làm đang chờ.
 * Token bị từ chối → quên ghép nối; lỗi khác → giữ nguyên mọi thứ tới lần sau.
 */
object RemoteSync {

    /** Chặn luồng — gọi từ luồng nền. */
    fun syncNow(context: Context) {
        val app = context.applicationContext
        val deviceId = RemoteStore.deviceId(app)
        val token = RemoteStore.deviceToken(app)
        if (deviceId.isNullOrEmpty() || token.isNullOrEmpty()) return
        try {
            val params = JSONObject().put("p_device_id", deviceId).put("p_token", token)
            val o = JSONObject(RemoteConfig.rpc("rpc_device_sync", params))
            val messages = parseMessages(o)
            RemoteStore.saveSettings(app, o.optStringOrNull("child_id"), o.optStringOrNull("grade_group"),
                o.optJSONObject("limit_schedule")?.toString(), o.optJSONObject("device_config"))
            QuizStore.saveQuizSettings(app, o.optJSONObject("quiz_settings")?.toString())
            SessionStore.saveConfigJson(app, o.optJSONObject("session_config")?.toString())
            Store.setRemoteLocked(app, o.optBoolean("remote_locked", false))
            val date = o.optString("date", "")
            Store.setExtraFloor(app, date, o.optInt("extra_minutes", 0))
            Store.setDeductionFloor(app, date, o.optInt("deduct_minutes", 0))
            if (messages.isNotEmpty()) {
                RequestApproval.process(app, messages)
                MessagePopup.offer(app, messages)
                MessageNotifier.consider(app, messages)
            }
            QuizSync.maybeRefresh(app)
            QuizSync.submitPending(app, deviceId, token)
        } catch (e: Exception) {
            if (RemoteConfig.isInvalidTokenError(e)) RemoteStore.forget(app)
        }
    }

    private fun parseMessages(o: JSONObject): List<MessagePopup.Message> {
        val arr = o.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = m.optStringOrNull("id") ?: return@mapNotNull null
            MessagePopup.Message(id, m.optString("kind", ""), m.optString("body", ""),
                if (m.isNull("minutes")) null else m.optInt("minutes"), m.optString("state", ""))
        }
    }

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key, "").ifEmpty { null }
}
