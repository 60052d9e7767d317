/*
 * Checks SessionLogic's session arithmetic and SessionStore's persistence. A session budget is
 * built from a fund part and a reward part: usage drains the two, an exhausted session starts a
 * break, and a return after an absence may resume, end or restart the session. Config comes from
 * the parents' JSON, with values limited and null returned for disabled, zero or blank input.
 * Parent extra minutes reach a running session only beyond a recorded daily baseline.
 */
package vn.bribemex.gioyoutubebe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two 20-minute sessions a day, each capped at 30 minutes including rewards, with 10-minute
     * breaks.
     */
    private val cfg = SessionLogic.Config(sessionsPerDay = 2, minutesPerSession = 20, sessionCapMinutes = 30, breakMinutes = 10)

    /**
     * Builds a running first session whose budget is the sum of its fund and reward parts.
     */
    private fun inSession(fund: Int, reward: Int, used: Int) = SessionLogic.State().apply {
        phase = SessionLogic.Phase.IN_SESSION; sessionsStarted = 1
        fundPartSec = fund; rewardPartSec = reward; budgetSec = fund + reward; usedSec = used
    }

    @Test
    fun budgetTakesFundFirstThenRewardUpToTheCap() {
        val s = SessionLogic.State()
        // The fund gives its 900 s, below the 1200 s session, and the 2000 s reward only tops up
        // to the 1800 s cap, so 900 + 900.
        assertEquals(900 to 900, SessionLogic.compose(s, cfg, 900, 2000))
        assertEquals(1800, SessionLogic.start(s, cfg, 900, 2000))
        assertEquals(1, s.sessionsStarted)
        // With both daily sessions started, only reward time remains: the budget is the 300 s
        // reward and the count stays 2.
        val rewardOnly = SessionLogic.State().apply { sessionsStarted = 2 }
        SessionLogic.start(rewardOnly, cfg, 900, 300)
        assertEquals("a reward-only session is not a turn", 2, rewardOnly.sessionsStarted)
        assertEquals(300, rewardOnly.budgetSec)
        // Draining 200 s with 500 of 600 fund seconds used takes the last 100 from the fund and
        // 100 from the reward.
        assertEquals(100 to 100, SessionLogic.drainSplit(inSession(600, 300, 500), 200))
        // With nothing recorded, all 200 s land in the first part.
        assertEquals(200 to 0, SessionLogic.drainSplit(SessionLogic.State(), 200))
    }

    @Test
    fun exhaustedSessionBreaksThenReadiesAgain() {
        val s = inSession(60, 0, 60)
        SessionLogic.endExhausted(s, cfg, 1_000L)
        assertEquals(SessionLogic.Phase.BREAK, s.phase)
        // The break lasts 10 minutes from 1000 ms: 599 999 ms later starting is refused, and at
        // 600 000 ms it is allowed.
        assertFalse(SessionLogic.mayStart(s, cfg, 1_000L + 599_999L, 900, 0))
        assertTrue(SessionLogic.mayStart(s, cfg, 1_000L + 600_000L, 900, 0))
        // Both turns used: all sessions count as used unless reward seconds remain, 60 here.
        s.sessionsStarted = 2
        assertTrue(SessionLogic.allSessionsUsed(s, cfg, 0))
        assertFalse(SessionLogic.allSessionsUsed(s, cfg, 60))
    }

    @Test
    fun returningAfterAnAbsence() {
        val minute = 60_000L
        // Each absence starts at 1 ms and is settled at 1 ms plus the given time, with 900 s of
        // fund offered.
        fun away(ms: Long, used: Int) = inSession(1200, 0, used).apply { idleSinceMs = 1L }
            .let { it to SessionLogic.settleAbsence(it, cfg, 1L + ms, 900, 0) }
        // 4 minutes away resumes the session; 11 minutes, past the 10-minute break, ends it.
        assertEquals(SessionLogic.ReturnOutcome.RESUMED, away(4 * minute, 100).second)
        assertEquals(SessionLogic.ReturnOutcome.ENDED, away(11 * minute, 100).second)
        // After 6 minutes, 400 s used resumes, while 100 s used restarts with a new 900 s budget
        // and the count still at 1.
        assertEquals(SessionLogic.ReturnOutcome.RESUMED, away(6 * minute, 400).second)
        val (restarted, outcome) = away(6 * minute, 100)
        assertEquals(SessionLogic.ReturnOutcome.RESTARTED, outcome)
        assertEquals(1, restarted.sessionsStarted)
        assertEquals(900, restarted.budgetSec)
        val idle = inSession(1200, 0, 0).apply { idleSinceMs = 1L }
        // Expiry needs more than 10 minutes absent: exactly 10 keeps the session, and one more
        // millisecond expires it.
        assertFalse(SessionLogic.expireIfLongAbsent(idle, cfg, 1L + 10 * minute))
        assertTrue(SessionLogic.expireIfLongAbsent(idle, cfg, 2L + 10 * minute))
    }

    @Test
    fun configIsReadFromTheParentsJson() {
        SessionStore.saveConfigJson(app, """{"enabled":true,"sessions_per_day":3,"minutes_per_session":30,"break_minutes":900}""")
        // break_minutes 900 is limited to 30, and the missing cap becomes 60 here.
        assertEquals(SessionLogic.Config(3, 30, 60, 30), SessionStore.activeConfig(app))
        // A cap of 45 below the 60-minute session is raised to 60, the session length.
        SessionStore.saveConfigJson(app, """{"enabled":true,"sessions_per_day":3,"minutes_per_session":60,"session_cap_minutes":45}""")
        assertEquals(60, SessionStore.activeConfig(app)!!.sessionCapMinutes)
        // Zero sessions, disabled settings or blank JSON all yield no active config.
        SessionStore.saveConfigJson(app, """{"enabled":true,"sessions_per_day":0,"minutes_per_session":30}""")
        assertNull(SessionStore.activeConfig(app))
        SessionStore.saveConfigJson(app, """{"enabled":false,"sessions_per_day":3,"minutes_per_session":30}""")
        assertNull(SessionStore.activeConfig(app))
        SessionStore.saveConfigJson(app, " ")
        assertNull(SessionStore.activeConfig(app))
    }

    @Test
    fun parentGrantsExtendTheRunningSessionFromTheDayBaseline() {
        val s = inSession(600, 0, 0).apply { date = Store.todayString() }
        Store.setExtraFloor(app, Store.todayString(), 10)
        SessionStore.routeNewEvents(app, s, cfg)
        // The first tick only records the floor of 10 as the baseline, leaving 600 unchanged.
        assertEquals("first tick only records the baseline", 600, s.budgetSec)
        Store.setExtraFloor(app, Store.todayString(), 30)
        SessionStore.routeNewEvents(app, s, cfg)
        // The floor rising to 30 adds 20 minutes (1200 s) to 600, reaching 1800, which is also the
        // 30-minute cap.
        assertEquals("capped at 30 minutes", 1800, s.budgetSec)
        SessionStore.saveState(app, s)
        assertEquals(1800, SessionStore.loadState(app, 0L).budgetSec)
        SessionStore.saveConfigJson(app, """{"enabled":true,"sessions_per_day":2,"minutes_per_session":20}""")
        // With a session config saved, watching is allowed while budget remains and refused once
        // all 1800 s are used.
        assertTrue(SessionStore.mayWatchNow(app))
        SessionStore.saveState(app, s.apply { usedSec = 1800 })
        assertFalse(SessionStore.mayWatchNow(app))
    }
}
