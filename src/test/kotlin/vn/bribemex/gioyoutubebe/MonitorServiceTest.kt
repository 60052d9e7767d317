/*
 * Drives MonitorService under Robolectric by planting a resumed-activity usage event and advancing
 * the main looper in 5-second steps, then checks the seconds Store counts, the LiveStatus block
 * state and which block screen the service starts. Monitoring is switched on before each test.
 * Limits, quiz settings, remote lock and session config are written before startWith, so the
 * service finds them when it starts. The last test checks that WatchdogReceiver starts the
 * service, and that Watchdog.arm schedules an alarm, only while monitoring is enabled.
 */
package vn.bribemex.gioyoutubebe

import android.app.AlarmManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The package whose foreground time counts against the limit here; anotherAppCountsNothing
     * shows that another package counts nothing.
     */
    private val youtube = "com.google.android.youtube"

    @Before
    fun monitoringOn() {
        Store.setServiceEnabled(app, true)
    }

    /**
     * Plants an event one second in the past so the package is the foreground app, then creates
     * and starts the service.
     */
    private fun startWith(foreground: String) {
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addEvent(foreground, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
    }

    /**
     * Each tick is five seconds of main-looper time, so two ticks count 10 seconds, as the first
     * assertion shows.
     */
    private fun tick(times: Int = 1) = ShadowLooper.idleMainLooper(5L * times, TimeUnit.SECONDS)

    /**
     * Pops the next started activity from the shadow application, so each call consumes it; null
     * means no new screen since the last call.
     */
    private fun nextBlockScreen(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun countsTheLimitedAppAndOpensTheRequestScreenWhenSpent() {
        Store.setLimitMinutes(app, 1)
        startWith(youtube)
        tick(2)
        // Two ticks count 10 s; ten more reach the 60 s of the 1-minute limit without blocking
        // yet.
        assertEquals(10, Store.usedSeconds(app))
        tick(10)
        assertEquals(60, Store.usedSeconds(app))
        assertNull(nextBlockScreen())
        // The tick after the limit is spent adds nothing and opens RequestActivity.
        tick()
        assertEquals(60, Store.usedSeconds(app))
        assertEquals(RequestActivity::class.java.name, nextBlockScreen()?.component?.className)
        assertTrue(LiveStatus.blockedNow)
        assertEquals(DeviceStatus.Reason.LIMIT, LiveStatus.blockReason)
        assertEquals(youtube, LiveStatus.currentPackage)
        // Three more ticks on the same blocked package start no new screen.
        tick(3)
        assertNull("once per blocked visit", nextBlockScreen())
    }

    @Test
    fun opensTheQuizWithReasonAndPackageWhenQuizIsOn() {
        QuizStore.saveQuizSettings(app, """{"enabled":true}""")
        Store.setLimitMinutes(app, 1)
        // The minute is already spent, so the first tick blocks; with the quiz enabled, the quiz
        // opens in normal mode, neither fun nor practice-only.
        Store.addUsedSeconds(app, 60)
        startWith(youtube)
        tick()
        val quiz = nextBlockScreen()!!
        assertEquals(QuizActivity::class.java.name, quiz.component?.className)
        assertEquals(youtube, quiz.getStringExtra(QuizActivity.EXTRA_RETURN_PACKAGE))
        assertEquals("LIMIT", quiz.getStringExtra(QuizActivity.EXTRA_BLOCK_KIND))
        assertFalse(quiz.getBooleanExtra(QuizActivity.EXTRA_FUN_MODE, true))
        assertFalse(quiz.getBooleanExtra(QuizActivity.EXTRA_PRACTICE_ONLY, true))
    }

    @Test
    fun remoteLockBlocksWithTimeLeft() {
        // With no attempts allowed per day and a remote lock, no time is counted and the quiz is
        // expected in fun, practice-only mode.
        QuizStore.saveQuizSettings(app, """{"enabled":true,"max_attempts_per_day":0}""")
        Store.setRemoteLocked(app, true)
        startWith(youtube)
        tick()
        assertEquals(0, Store.usedSeconds(app))
        assertEquals(DeviceStatus.Reason.REMOTE, LiveStatus.blockReason)
        val quiz = nextBlockScreen()!!
        assertEquals("REMOTE_LOCK", quiz.getStringExtra(QuizActivity.EXTRA_BLOCK_KIND))
        assertTrue(quiz.getBooleanExtra(QuizActivity.EXTRA_FUN_MODE, false))
        assertTrue(quiz.getBooleanExtra(QuizActivity.EXTRA_PRACTICE_ONLY, false))
    }

    @Test
    fun sessionRunsOutIntoABreakThatBlocks() {
        // One 1-minute session per day, so 12 ticks (60 s) exhaust it and switch to BREAK with 60
        // s used.
        SessionStore.saveConfigJson(app,
            """{"enabled":true,"sessions_per_day":1,"minutes_per_session":1,"break_minutes":1}""")
        startWith(youtube)
        tick(12)
        val state = SessionStore.loadState(app, System.currentTimeMillis())
        assertEquals(SessionLogic.Phase.BREAK, state.phase)
        assertEquals(60, state.usedSec)
        // During the break the daily counter stays at 60 and RequestActivity opens with reason
        // BREAK.
        tick()
        assertEquals(60, Store.usedSeconds(app))
        assertEquals(DeviceStatus.Reason.BREAK, LiveStatus.blockReason)
        assertEquals(RequestActivity::class.java.name, nextBlockScreen()?.component?.className)
    }

    @Test
    fun anotherAppCountsNothing() {
        startWith("com.example.drawing")
        tick(3)
        assertEquals(0, Store.usedSeconds(app))
        assertFalse(LiveStatus.blockedNow)
        assertNull(nextBlockScreen())
    }

    @Test
    fun watchdogRestartsTheServiceOnlyWhenMonitoringIsOn() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val wake = Intent(Watchdog.ACTION_WAKE)
        // Disabled: the receiver starts nothing and no alarm is scheduled.
        Store.setServiceEnabled(app, false)
        WatchdogReceiver().onReceive(app, wake)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Enabled: the receiver restarts MonitorService, and arming leaves exactly one scheduled
        // alarm.
        Store.setServiceEnabled(app, true)
        WatchdogReceiver().onReceive(app, wake)
        Watchdog.arm(app)
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
