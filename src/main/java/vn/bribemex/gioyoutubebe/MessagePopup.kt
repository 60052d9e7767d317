package vn.bribemex.gioyoutubebe

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Popup overlay hiện message/câu hỏi của Ba Mẹ trên màn thiết bị con.
 *
 * Luồng: [offer] -> xếp hàng -> hiện popup nếu đang bị khóa (LiveStatus.blockedNow)
 * hoặc app tiền cảnh là app khác; cùng lúc CHỈ 1 popup (xếp hàng chờ).
 *  - 'question' : nút Có / Không (+ Để sau = hoãn 10')
 *  - 'notice'   : "Đã hiểu" (trả lời "ack")
 *  - 'request'  : báo duyệt / chưa duyệt -> "Đã hiểu" (trả lời "seen")
 * Mọi cập nhật trạng thái đi qua RPC (rpc_device_*).
 */
object MessagePopup {

    /**
     * minutes is read only for an approved 'request' and shows as 0 when null.
     */
    data class Message(val id: String, val kind: String, val body: String, val minutes: Int?, val state: String)

    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val queue = LinkedHashMap<String, Message>()   // id -> message (giữ thứ tự xếp hàng)
    private var currentView: View? = null
    private var currentId: String? = null
    // Debounce "Để sau": id -> mốc thời gian (ms) có thể hiện lại.
    private val snoozedUntil = HashMap<String, Long>()
    /** Thời gian hoãn của "Để sau" (10 phút). */
    private const val SNOOZE_MS = 10 * 60_000L

    /** Nhận batch tin pending. Xếp hàng & hiện nếu được phép; phần popup chạy trên main thread.
     *  Có request trong batch => xóa chờ cũ của TimeRequester. */
    fun offer(context: Context, messages: List<Message>) {
        try {
            val app = context.applicationContext
            synchronized(queue) {
                // A message whose id is already queued is kept as it is, so a resent copy with a
                // new state does not replace it. New ids go to the back, and that order is the
                // display order.
                for (m in messages) if (!queue.containsKey(m.id)) queue[m.id] = m
            }
            if (messages.any { it.kind == "request" }) {
                try { TimeRequester.clearPending(app) } catch (_: Exception) {}
            }
            // Posted to the main looper because the overlay view is only added there.
            handler.post { tryShowNext(app) }
        } catch (_: Exception) {}
    }

    // Được hiện khi đang bị khóa (blocked) HOẶC app tiền cảnh là app khác app này;
    // chưa biết app tiền cảnh => không hiện.
    private fun displayAllowed(context: Context): Boolean {
        if (LiveStatus.blockedNow) return true
        val pkg = LiveStatus.currentPackage ?: return false
        return pkg != context.packageName
    }

    /** Còn hiện được popup KHÔNG: bề mặt cho phép + có quyền overlay. */
    fun canShowNow(context: Context): Boolean {
        return try {
            if (!displayAllowed(context)) false
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) false
            else true
        } catch (_: Exception) { false }
    }

    /** Message đang xếp hàng theo id (không tra network). */
    fun peek(id: String): Message? = synchronized(queue) { queue[id] }

    /** Trả lời nhanh (không cần popup alive):
     *  xoá khỏi queue + huỷ noti + RPC answer [answer]. */
    fun answerById(context: Context, id: String, answer: String) {
        try {
            val app = context.applicationContext
            synchronized(queue) { queue[id] } ?: return
            // Dismiss first so currentView is cleared. Otherwise tryShowNext would stop early and
            // nothing else would appear.
            if (currentId == id) dismiss(app)
            dequeue(id)
            synchronized(queue) { snoozedUntil.remove(id) }
            MessageNotifier.cancel(app, id)
            rpcAsync(app, "rpc_device_answer_message", id, answer)
            // Hiện message kế tiếp (nếu có).
            handler.postDelayed({ tryShowNext(app) }, 400)
        } catch (_: Exception) {}
    }

    /** "Để sau": hoãn SNOOZE_MS, không RPC. */
    fun deferById(context: Context, id: String) {
        try {
            val app = context.applicationContext
            synchronized(queue) { queue[id] } ?: return
            if (currentId == id) dismiss(app)
            // The message stays queued and tryShowNext skips it until this time. It is not
            // dequeued and no RPC is sent.
            synchronized(queue) { snoozedUntil[id] = System.currentTimeMillis() + SNOOZE_MS }
            // Quét ĐÚNG mốc hết hạn hoãn.
            handler.postDelayed({ tryShowNext(app) }, SNOOZE_MS + 500)
            // Hiện message khác đang chờ (nếu có).
            handler.postDelayed({ tryShowNext(app) }, 400)
        } catch (_: Exception) {}
    }

    private fun tryShowNext(context: Context) {
        try {
            if (currentView != null) return                          // đang hiện 1 popup
            val now = System.currentTimeMillis()
            val next = synchronized(queue) {
                // Ids with no snooze entry count as 0, so they are always due. This picks the
                // oldest due message.
                queue.values.firstOrNull { (snoozedUntil[it.id] ?: 0L) <= now }   // bỏ qua đang hoãn
            } ?: return
            // When display is not allowed, this call schedules no retry. The message waits for the
            // next offer, answer or defer to post another tryShowNext.
            if (!displayAllowed(context)) return
            show(context, next)
        } catch (_: Exception) {}
    }

    private fun show(context: Context, m: Message) {
        // Without overlay permission the message is left queued and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = LayoutInflater.from(context).inflate(R.layout.overlay_message, null)
        val title = view.findViewById<TextView>(R.id.tvMsgTitle)
        val body = view.findViewById<TextView>(R.id.tvMsgBody)
        val btnPrimary = view.findViewById<Button>(R.id.btnMsgPrimary)
        val btnSecondary = view.findViewById<Button>(R.id.btnMsgSecondary)

        val btnLater = view.findViewById<Button>(R.id.btnMsgLater)

        when (m.kind) {
            "question" -> {
                title.text = "❓ Ba mẹ hỏi"
                body.text = m.body
                btnPrimary.text = "✅ Có"
                btnSecondary.visibility = View.VISIBLE
                btnSecondary.text = "❌ Không"
                btnPrimary.setOnClickListener { answerById(context, m.id, "yes") }
                btnSecondary.setOnClickListener { answerById(context, m.id, "no") }
                btnLater.visibility = View.VISIBLE
                btnLater.setOnClickListener { deferById(context, m.id) }
            }
            "notice" -> {
                title.text = "📣 Ba mẹ nhắn"
                body.text = m.body
                btnPrimary.text = "👍 Đã hiểu"
                btnPrimary.setOnClickListener { answerById(context, m.id, "ack") }
            }
            "request" -> {
                if (m.state == "approved") {
                    title.text = "🎉 Được duyệt rồi!"
                    body.text = RequestApproval.approvedBodyText(context, m)
                        ?: "Ba mẹ đã cho thêm ${m.minutes ?: 0} phút. Chúc bé xem vui!"
                } else {
                    title.text = "⏰ Chưa được duyệt"
                    body.text = "Ba mẹ chưa cho thêm giờ lần này nhé."
                }
                btnPrimary.text = "👍 Đã hiểu"
                btnPrimary.setOnClickListener { answerById(context, m.id, "seen") }
            }
            else -> { dequeue(m.id); return }   // loại không rõ -> bỏ khỏi hàng
        }

        // The overlay is full screen with neither FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCHABLE, so it
        // takes input from the app underneath. TYPE_APPLICATION_OVERLAY needs API 26; older
        // releases use TYPE_PHONE.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        try {
            wm.addView(view, lp)
            // currentView and currentId are set only after a successful addView. On failure they
            // are reset so a later tryShowNext can try again.
            currentView = view; currentId = m.id
            try { btnPrimary.requestFocus() } catch (_: Exception) {}
            // Chỉ báo "đã hiện" (notice/question) sau khi addView thành công.
            if (m.kind == "notice" || m.kind == "question")
                // 'request' messages are never marked shown; only their "seen" answer is sent.
                rpcAsync(context, "rpc_device_mark_shown", m.id, null)
        } catch (_: Exception) { currentView = null; currentId = null }
    }

    private fun dismiss(context: Context) {
        val v = currentView ?: return
        // If removeView fails, the state is still reset so the queue does not stall.
        try { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (_: Exception) {}
        currentView = null; currentId = null
    }

    private fun dequeue(id: String) { synchronized(queue) { queue.remove(id) } }

    private fun rpcAsync(context: Context, fn: String, messageId: String, answer: String?) {
        try {
            // If the device id or token is missing, the RPC is silently skipped.
            val deviceId = RemoteStore.deviceId(context) ?: return
            val token = RemoteStore.deviceToken(context) ?: return
            // The single-thread executor runs RPCs in the order they were submitted, so mark_shown
            // is sent before a later answer.
            executor.execute {
                try {
                    val params = JSONObject().put("p_device_id", deviceId).put("p_token", token)
                        .put("p_message_id", messageId)
                    // p_answer is omitted for calls like rpc_device_mark_shown.
                    if (answer != null) params.put("p_answer", answer)
                    RemoteConfig.rpc(fn, params)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
