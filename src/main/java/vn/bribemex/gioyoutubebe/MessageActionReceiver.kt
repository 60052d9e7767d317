package vn.bribemex.gioyoutubebe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Nhận bấm nút trên thông báo "câu hỏi ba mẹ" (Có/Không) → trả lời luôn, không cần mở app.
 */
class MessageActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_YES = "vn.bribemex.gioyoutubebe.MSG_YES"
        const val ACTION_NO = "vn.bribemex.gioyoutubebe.MSG_NO"
        const val EXTRA_MESSAGE_ID = "message_id"
    }
    override fun onReceive(context: Context, intent: Intent?) {
        // Any exception is swallowed, so a failed answer ends the broadcast quietly.
        try {
            // A missing intent or message id returns without answering.
            val id = intent?.getStringExtra(EXTRA_MESSAGE_ID) ?: return
            // Only the yes/no actions answer. Any other action is ignored.
            val answer = when (intent.action) {
                ACTION_YES -> "yes"
                ACTION_NO -> "no"
                else -> return
            }
            MessagePopup.answerById(context, id, answer)
        } catch (e: Exception) { /* bỏ qua */ }
    }
}
