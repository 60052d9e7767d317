package vn.bribemex.gioyoutubebe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.PowerManager

/**
 * Đưa tin nhắn/câu hỏi của ba mẹ ra thông báo khi popup không hiện được
 * (màn tắt, hoặc MessagePopup.canShowNow trả về false).
 * Mỗi tin chỉ ra thông báo một lần (postedIds).
 */
object MessageNotifier {
    private const val CHANNEL_MSG = "parent_messages"

    // Id các tin đã ra thông báo — cancel() xoá.
    private val postedIds = HashSet<String>()

    // Id thông báo riêng cho mỗi tin, trong dải 6000..105999.
    fun notifIdFor(messageId: String): Int = (messageId.hashCode() and 0x3fffffff) % 100000 + 6000

    /** Ra thông báo cho các tin notice/question chưa đăng, nếu popup không hiện được. */
    fun consider(context: Context, messages: List<MessagePopup.Message>) {
        try {
            val ctx = context.applicationContext
            val fresh = messages.filter {
                (it.kind == "notice" || it.kind == "question") && it.id !in postedIds
            }
            if (fresh.isEmpty()) return

            // Lỗi POWER_SERVICE = coi như màn đang sáng.
            val screenOn = try {
                (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            } catch (e: Exception) { true }
            // Notifications go out only when the screen is off or the popup cannot show.
            val onScreen = screenOn && MessagePopup.canShowNow(ctx)
            if (onScreen) return // popup hiện được thì không ra thông báo

            for (m in fresh) {
                post(ctx, m)
                // An id is marked only after post() returns. If post throws, the rest of the loop
                // is skipped and nothing further is marked.
                postedIds.add(m.id)
            }
        } catch (e: Exception) { }
    }

    /** Dẹp thông báo của tin và bỏ nó khỏi postedIds. */
    fun cancel(context: Context, messageId: String) {
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(notifIdFor(messageId))
            // Removing the id lets the message be posted again by a later consider().
            postedIds.remove(messageId)
        } catch (e: Exception) { }
    }

    private fun post(context: Context, msg: MessagePopup.Message) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Creating an existing channel again does not reset the user's channel settings,
                // so calling this on every post is fine.
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL_MSG, "Tin nhắn của ba mẹ", NotificationManager.IMPORTANCE_HIGH))
            } catch (e: Exception) { }
        }
        // The per-message request code keeps each message's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val openAnswer = PendingIntent.getActivity(context, notifIdFor(msg.id),
            Intent(context, MessageAnswerActivity::class.java)
                .putExtra(MessageAnswerActivity.EXTRA_MESSAGE_ID, msg.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Before O there are no channels, so priority stands in for channel importance.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL_MSG)
        else
            Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
        b.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(if (msg.kind == "question") "❓ Ba mẹ hỏi" else "📣 Ba mẹ nhắn")
            .setContentText(msg.body)
            .setStyle(Notification.BigTextStyle().bigText(msg.body))
            .setContentIntent(openAnswer)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
        // Câu hỏi trả lời được ngay bằng nút Có/Không trên thông báo.
        if (msg.kind == "question") {
            b.addAction(answerAction(context, msg.id, true))
            b.addAction(answerAction(context, msg.id, false))
        }
        nm.notify(notifIdFor(msg.id), b.build())
    }

    private fun answerAction(context: Context, messageId: String, yes: Boolean): Notification.Action {
        val intent = Intent(context, MessageActionReceiver::class.java)
            .setAction(if (yes) MessageActionReceiver.ACTION_YES else MessageActionReceiver.ACTION_NO)
            .putExtra(MessageActionReceiver.EXTRA_MESSAGE_ID, messageId)
        // Request codes 2n and 2n+1 keep yes and no apart. Example: id 29456 gives 58912 for yes
        // and 58913 for no. The maximum, 211999, fits in an Int.
        val pi = PendingIntent.getBroadcast(context, notifIdFor(messageId) * 2 + if (yes) 0 else 1,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val label = if (yes) "✅ Có" else "❌ Không"
        // The Icon-based builder needs API 23. Older versions use the int constructor with no
        // icon.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Notification.Action.Builder(Icon.createWithResource(context,
                if (yes) android.R.drawable.checkbox_on_background else android.R.drawable.ic_delete),
                label, pi).build()
        else Notification.Action(0, label, pi)
    }
}
