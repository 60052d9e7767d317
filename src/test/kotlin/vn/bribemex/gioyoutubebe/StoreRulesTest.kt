/*
 * Checks the day-limit rules of Store, RemoteStore and QuizStore on a Robolectric application:
 * which limit source wins, what a new day resets, how the allowance splits into the parents' fund
 * and quiz rewards, and how pool usage counts. It also checks how DeviceConfig, DeviceStatus and
 * LiveStatus turn settings and flags into limits, quiet windows and a published block reason. Each
 * test writes through the public setters and reads the results back, so the expected numbers trace
 * the arithmetic those methods must do.
 */
package vn.bribemex.gioyoutubebe

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {

    /**
     * Robolectric gives each test a new application, so preferences written by one test do not
     * leak into the next.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Schedules below are keyed by the ISO weekday number as a string and overrides by today's
     * date string, so the entries for today are the ones that must apply.
     */
    private val today = Store.todayString()
    private val weekday = Store.isoWeekdayToday().toString()
    /**
     * The same preferences file Store reads, so a test can backdate its date stamps directly.
     */
    private fun storePrefs() = app.getSharedPreferences("gio_youtube_be", Context.MODE_PRIVATE)

    @Test
    fun limitComesFromTheStrongestSource() {
        Store.setLimitMinutes(app, 30)
        assertEquals(30, Store.limitMinutes(app))
        RemoteStore.savePairing(app, "dev-1", "token")
        // A child schedule entry for today's weekday beats the local limit set with
        // setLimitMinutes.
        RemoteStore.saveSettings(app, "child-1", null, JSONObject().put(weekday, 50).toString(), null)
        assertEquals("child schedule", 50, Store.limitMinutes(app))
        // A schedule value of 5000 minutes is dropped, not clamped, so the local 30 comes back;
        // dateOverrideLimit below clamps the same 5000 to 1440 instead.
        RemoteStore.saveSettings(app, "child-1", null, JSONObject().put(weekday, 5000).toString(), null)
        assertEquals("out-of-range schedule ignored", 30, Store.limitMinutes(app))
        val device = JSONObject().put("limit_minutes", 45)
        // The device's flat limit_minutes of 45 outranks the child schedule's 50 passed in the
        // same call.
        RemoteStore.saveSettings(app, "child-1", null, JSONObject().put(weekday, 50).toString(), device)
        assertEquals("device limit", 45, Store.limitMinutes(app))
        device.put("limit_schedule", JSONObject().put(weekday, 40))
        // The same device object, now holding its own schedule, is saved again with no child
        // schedule; the device schedule's 40 beats the device's flat 45.
        RemoteStore.saveSettings(app, "child-1", null, null, device)
        assertEquals("device schedule", 40, Store.limitMinutes(app))
        // Overrides hold minutes as strings keyed by date; only today's entry applies, the
        // 2000-01-01 entry of 90 is ignored, and 20 beats every schedule.
        device.put("date_overrides", JSONObject().put(today, "20").put("2000-01-01", "90"))
        RemoteStore.saveSettings(app, "child-1", null, null, device)
        assertEquals("date override", 20, Store.limitMinutes(app))
        // Once the pairing is forgotten, no remote value counts and the local 30 is the limit
        // again.
        RemoteStore.forget(app)
        assertEquals(30, Store.limitMinutes(app))
    }

    @Test
    fun newDayResetsOnlyTheDayCounters() {
        Store.setLimitMinutes(app, 25)
        Store.addUsedSeconds(app, 300)
        Store.addBonusMinutes(app, 5)
        Store.setWarned(app)
        // Moving both date stamps to a past day, committed synchronously, makes the next reads see
        // a stale day: used seconds, bonus, warning and remote lock read as reset, while the base
        // limit of 25 survives.
        storePrefs().edit().putString("usage_date", "2000-01-01").putString("remote_locked_date", "2000-01-01").commit()
        assertEquals(0, Store.usedSeconds(app))
        assertEquals(0, Store.bonusMinutes(app))
        assertFalse(Store.warned(app))
        assertFalse(Store.remoteLockedToday(app))
        assertEquals(25, Store.baseLimitMinutes(app))
    }

    @Test
    fun allowanceSplitsIntoFundAndRewardClocks() {
        Store.setLimitMinutes(app, 10)
        // Only today's extra floor counts; the 50 stored for 2000-01-01 never shows in the totals.
        Store.setExtraFloor(app, today, 5)
        Store.setExtraFloor(app, "2000-01-01", 50)
        Store.setDeductionFloor(app, today, 3)
        QuizStore.setServerCounters(app, 4, 1)
        // Worked numbers: fund ceiling = (limit 10 + extra 5 − deduction 3) × 60 = 720 s; the
        // total is 240 s higher, matching the 4 passed to setServerCounters as reward minutes.
        assertEquals(720, Store.fundCeilingSeconds(app))
        assertEquals(960, Store.totalAllowedSeconds(app))
        Store.addUsedSeconds(app, 800)
        Store.addRewardUsedSeconds(app, 100)
        // Reward use is counted inside total use: fund used = 800 − 100 = 700, leaving 720 − 700 =
        // 20; reward balance = 240 − 100 = 140; remaining = 20 + 140 = 160.
        assertEquals(20, Store.fundRemainingSeconds(app))
        assertEquals(140, Store.rewardBalanceSeconds(app))
        assertEquals(160, Store.remainingSeconds(app))
        Store.addDeduction(app, 100)
        // Asking to deduct 100 minutes is cut to 10 + 5 = 15, which brings the fund ceiling to (10
        // + 5 − 15) × 60 = 0.
        assertEquals("deduction capped at limit + parent extra", 15, Store.deductionToday(app))
        assertEquals(0, Store.fundCeilingSeconds(app))
    }

    @Test
    fun poolOnlyRisesAndCountsWhenAhead() {
        Store.addUsedSeconds(app, 100)
        Store.setPoolUsedSeconds(app, today, 400)
        Store.setPoolUsedSeconds(app, today, 200)
        Store.setPoolUsedSeconds(app, "2000-01-01", 900)
        // The pool value only rises (the later 200 is ignored) and only today's counts (the 900 is
        // ignored); effective use is the larger of pool 400 and local 100.
        assertEquals(400, Store.effectiveUsedSeconds(app))
        Store.clearPoolCache(app)
        assertEquals(100, Store.effectiveUsedSeconds(app))
    }

    @Test
    fun deviceConfigRules() {
        // Override text is trimmed and clamped to 1440 minutes, one whole day; text that is not a
        // number gives null.
        assertEquals(1440, DeviceConfig.dateOverrideLimit(mapOf(today to " 5000 "), today))
        assertNull(DeviceConfig.dateOverrideLimit(mapOf(today to "abc"), today))
        // A bare number is read as epoch seconds and scaled to milliseconds; an ISO instant on a
        // whole hour must give a multiple of 3,600,000 ms.
        assertEquals(1_700_000_000_000L, DeviceConfig.parseTimeValueToMs("1700000000"))
        assertEquals(0L, DeviceConfig.parseTimeValueToMs("2026-07-01T01:00:00Z") % 3_600_000L)
        // Times are minutes since midnight; this 22:00 to 07:00 window on day 1 crosses midnight,
        // so it is still active at 06:00 on day 2 but not on day 3.
        val night = DeviceConfig.QuietWindow("đêm", 22 * 60, 7 * 60, setOf(1))
        assertEquals(night, DeviceConfig.activeQuietWindow(listOf(night), 2, 6 * 60))
        assertNull(DeviceConfig.activeQuietWindow(listOf(night), 3, 6 * 60))
        // From 22:00 to 07:00 is 9 hours, so 540 minutes remain at the window's start.
        assertEquals(9 * 60, DeviceConfig.quietMinutesRemaining(night, 22 * 60))
        assertNull(DeviceConfig.parseClockToMinutes("24:00"))
    }

    @Test
    fun blockReasonAndPublishedStatus() {
        // Priority runs remote lock, then session block, then the limit flag; with none set there
        // is no reason.
        assertEquals(DeviceStatus.Reason.REMOTE, DeviceStatus.resolveBlockReason(true, DeviceStatus.SessionBlock.BREAK, true))
        assertEquals(DeviceStatus.Reason.BREAK, DeviceStatus.resolveBlockReason(false, DeviceStatus.SessionBlock.BREAK, true))
        assertEquals(DeviceStatus.Reason.LIMIT, DeviceStatus.resolveBlockReason(false, null, true))
        assertNull(DeviceStatus.resolveBlockReason(false, null, false))
        assertEquals("done", DeviceStatus.resolveSessionPhase(true, SessionLogic.Phase.BREAK, true))
        assertNull(DeviceStatus.resolveSessionPhase(false, SessionLogic.Phase.BREAK, true))
        // Publishing an unblocked state drops the reason and break end even when they are passed;
        // a blocked publish keeps them.
        LiveStatus.publish(false, DeviceStatus.Reason.LIMIT, "in_session", 99L)
        assertNull(LiveStatus.blockReason)
        assertNull(LiveStatus.breakUntilMs)
        LiveStatus.publish(true, DeviceStatus.Reason.BREAK, "break", 99L)
        assertEquals(99L, LiveStatus.breakUntilMs)
        assertTrue(LiveStatus.blockedNow)
    }
}
