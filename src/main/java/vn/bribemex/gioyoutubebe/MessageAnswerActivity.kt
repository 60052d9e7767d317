/*
 * Shows one parent message opened from a notification, looking it up by its id extra through
 * MessagePopup.peek. It then sets the title, body and buttons by the message kind. Each button
 * passes an answer ("yes", "no", "seen" or "ack") or a deferral to MessagePopup and then closes
 * the screen. A missing id or an unknown message gets a close-only screen.
 */
package vn.bribemex.gioyoutubebe

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Màn hiện 1 lời của ba mẹ — mở từ thông báo.
 */
class MessageAnswerActivity : Activity() {
    /**
     * This key must match the extra that the opening intent carries, or the id reads as null.
     */
    companion object { const val EXTRA_MESSAGE_ID = "message_id" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        val tvTitle = findViewById<TextView>(R.id.tvAnsTitle)
        val tvBody = findViewById<TextView>(R.id.tvAnsBody)
        val btnPrimary = findViewById<Button>(R.id.btnAnsPrimary)
        val btnSecondary = findViewById<Button>(R.id.btnAnsSecondary)
        val btnLater = findViewById<Button>(R.id.btnAnsLater)

        val id = intent?.getStringExtra(EXTRA_MESSAGE_ID)
        // peek only looks the message up. Nothing is answered until a button is pressed.
        val msg = id?.let { MessagePopup.peek(it) }

        // A missing id and an unknown message both end here. The return keeps the kind branches
        // below from running.
        if (id == null || msg == null) {
            // Tin đã được trả lời hoặc không tìm thấy — chỉ hiện nút Đóng.
            tvTitle.text = "💌 Tin nhắn của ba mẹ"
            tvBody.text = "Tin này đã được trả lời rồi."
            btnPrimary.text = "Đóng"
            btnPrimary.setOnClickListener { finish() }
            btnPrimary.requestFocus()
            return
        }

        // Only the question branch makes the secondary and Later buttons visible.
        when (msg.kind) {
            "question" -> {
                tvTitle.text = "❓ Ba mẹ hỏi"
                tvBody.text = msg.body
                btnPrimary.text = "✅ Có"
                btnSecondary.visibility = View.VISIBLE
                btnSecondary.text = "❌ Không"
                btnPrimary.setOnClickListener { MessagePopup.answerById(this, id, "yes"); finish() }
                btnSecondary.setOnClickListener { MessagePopup.answerById(this, id, "no"); finish() }
                btnLater.visibility = View.VISIBLE
                // "Để sau" = hoãn, không phải từ chối.
                btnLater.setOnClickListener { MessagePopup.deferById(this, id); finish() }
            }
            "request" -> {
                // Any state other than "approved", including null, shows the not-approved text.
                if (msg.state == "approved") {
                    tvTitle.text = "🎉 Được duyệt rồi!"
                    // If minutes is null, the text shows 0.
                    tvBody.text = "Ba mẹ đã cho thêm ${msg.minutes ?: 0} phút. Chúc bé xem vui!"
                } else {
                    tvTitle.text = "⏰ Chưa được duyệt"
                    tvBody.text = "Ba mẹ chưa cho thêm giờ lần này nhé."
                }
                btnPrimary.text = "👍 Đã hiểu"
                btnPrimary.setOnClickListener { MessagePopup.answerById(this, id, "seen"); finish() }
            }
            else -> { // notice + mọi thứ lạ → kiểu thông báo
                tvTitle.text = "📣 Ba mẹ nhắn"
                tvBody.text = msg.body
                btnPrimary.text = "👍 Đã hiểu"
                btnPrimary.setOnClickListener { MessagePopup.answerById(this, id, "ack"); finish() }
            }
        }
        // The primary button gets focus whatever the message kind.
        btnPrimary.requestFocus()
    }
}
