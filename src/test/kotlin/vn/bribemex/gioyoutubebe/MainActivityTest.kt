package vn.bribemex.gioyoutubebe

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Opens the main screen the way the app does: a right code in GateActivity. */
    private fun openThroughGate(): MainActivity {
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        gate.findViewById<EditText>(R.id.etAppCode).setText(DynamicCode.appCode(Calendar.getInstance()))
        gate.findViewById<Button>(R.id.btnOpenApp).performClick()
        val intent: Intent = shadowOf(gate).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTodaysFiguresFromStore() {
        Store.setLimitMinutes(app, 30)
        Store.addUsedSeconds(app, 10 * 60)
        val main = openThroughGate()
        assertEquals("Hôm nay đã xem 10 phút · Được phép 30 phút · Còn lại 20 phút",
            main.findViewById<TextView>(R.id.tvTodayStats).text.toString())
    }

    @Test
    fun monitoringSwitchStartsAndStopsTheService() {
        val sw = openThroughGate().findViewById<Switch>(R.id.swMonitor)
        assertFalse(sw.isChecked)
        sw.performClick()
        assertTrue(Store.isServiceEnabled(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val reopened = openThroughGate().findViewById<Switch>(R.id.swMonitor)
        assertTrue(reopened.isChecked)
        reopened.performClick()
        assertFalse(Store.isServiceEnabled(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun dailyLimitIsSavedAndBadEntriesRefused() {
        val main = openThroughGate()
        val et = main.findViewById<EditText>(R.id.etLimit)
        assertEquals("60", et.text.toString())
        et.setText("45")
        main.findViewById<Button>(R.id.btnSaveLimit).performClick()
        assertEquals(45, Store.limitMinutes(app))
        et.setText("abc")
        main.findViewById<Button>(R.id.btnSaveLimit).performClick()
        assertEquals(45, Store.limitMinutes(app))
    }

    @Test
    fun pairsWithTheSeededCode() {
        val backend = Backend()
        try {
            val main = openThroughGate()
            val status = main.findViewById<TextView>(R.id.tvPairStatus)
            val code = main.findViewById<EditText>(R.id.etPairCode)
            main.findViewById<Button>(R.id.btnPair).performClick()
            assertEquals("Nhập mã ghép nối lấy trên web của ba mẹ nhé.", status.text.toString())

            code.setText("999999")
            main.findViewById<Button>(R.id.btnPair).performClick()
            idleUntil { status.text.startsWith("Mã ghép nối không đúng") }
            assertFalse(RemoteStore.isPaired(app))

            code.setText(Backend.SEEDED_CODE)
            main.findViewById<Button>(R.id.btnPair).performClick()
            idleUntil { status.text.toString() == "Máy đã ghép nối với ba mẹ." }
            assertTrue(RemoteStore.isPaired(app))
            assertEquals(View.GONE, main.findViewById<View>(R.id.llPair).visibility)
        } finally {
            backend.stop()
        }
    }
}
