package vn.bribemex.gioyoutubebe

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GateTest {

    private fun tryCode(code: String): GateActivity {
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        gate.findViewById<EditText>(R.id.etAppCode).setText(code)
        gate.findViewById<Button>(R.id.btnOpenApp).performClick()
        return gate
    }

    @Test
    fun rightCodesOpenMainScreen() {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        val app = RuntimeEnvironment.getApplication()
        Store.setFixedPassword(app, "matkhau")
        for (code in listOf(DynamicCode.appCode(Calendar.getInstance()), DynamicCode.appCode(yesterday), " matkhau ")) {
            val gate = tryCode(code)
            assertEquals(MainActivity::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
            assertTrue(gate.isFinishing)
            assertTrue(Store.gatePassed(app))
        }
    }

    @Test
    fun wrongOrEmptyCodeStaysWithError() {
        for (code in listOf("000000", "")) {
            val gate = tryCode(code)
            assertEquals("Sai mật khẩu, thử lại nhé.", gate.findViewById<TextView>(R.id.tvGateError).text.toString())
            assertNull(shadowOf(gate).nextStartedActivity)
            assertTrue(!gate.isFinishing)
        }
    }

    @Test
    fun restartsMonitoringWhenOnAndCentresOnTv() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(GateActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedService)

        Store.setServiceEnabled(app, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        val root = gate.findViewById<View>(R.id.gateRoot)
        assertEquals((gate.resources.displayMetrics.widthPixels * 0.32f).toInt(), root.paddingLeft)
    }

    @Test
    fun savedCrashIsShownOnceThenCleared() {
        val app = RuntimeEnvironment.getApplication()
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("hỏng"))
        } catch (_: Throwable) {}
        assertTrue(CrashStore.read(app)!!.contains("Lỗi: java.lang.IllegalStateException: hỏng"))

        Robolectric.buildActivity(GateActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(CrashStore.read(app))
    }
}
