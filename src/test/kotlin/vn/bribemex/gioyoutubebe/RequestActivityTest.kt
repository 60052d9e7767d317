/*
 * Tests RequestActivity's ask-for-time screen. ask15 taps the 15-minute button, checks that the
 * 30-minute button is disabled, and waits for the status to leave the sending text. One test walks
 * a paired device through sent, already pending, expiry and network failure; the other shows that
 * an unpaired device gets no choices, only a notice and a stats line.
 */
package vn.bribemex.gioyoutubebe

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun ask15(): String {
        val screen = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.tvAskStatus)
        screen.findViewById<Button>(R.id.btnAsk15).performClick()
        // Tapping one choice disables the other while the request is sent.
        assertFalse(screen.findViewById<Button>(R.id.btnAsk30).isEnabled)
        idleUntil { status.text.toString() != "Đang gửi yêu cầu…" }
        return status.text.toString()
    }

    @Test
    fun asksForTimeOnceWhileARequestIsPending() {
        val backend = Backend()
        try {
            backend.pair(app)
            assertEquals("Đã gửi yêu cầu xin 15 phút 💌 Chờ ba mẹ duyệt nhé!", ask15())
            assertEquals("Đã có yêu cầu đang chờ ba mẹ xem rồi — đợi một lát nhé.", ask15())
            // The pending request has not expired now, but 21 minutes later it has and yields
            // EXPIRED_TEXT.
            assertEquals(null, TimeRequester.expiredTextIfExpired(app))
            assertEquals(TimeRequester.EXPIRED_TEXT,
                TimeRequester.expiredTextIfExpired(app, System.currentTimeMillis() + 21 * 60_000L))
            // Stopping the stub turns the next ask into the could-not-send status.
            backend.stub.stop()
            assertEquals("Chưa gửi được (có thể do mất mạng) — thử lại sau nhé.", ask15())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun unpairedDeviceCannotAsk() {
        // 61 seconds used shows as 1 of 60 minutes with 59 left: whole minutes, against a limit of
        // 60 when none is set.
        Store.addUsedSeconds(app, 61)
        val screen = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llReqChoices).visibility)
        assertEquals("Máy chưa ghép nối với ba mẹ nên chưa gửi xin giờ được.",
            screen.findViewById<TextView>(R.id.tvAskStatus).text.toString())
        assertEquals("Hôm nay đã xem 1/60 phút · Còn lại 59 phút",
            screen.findViewById<TextView>(R.id.tvReqStats).text.toString())
    }
}
