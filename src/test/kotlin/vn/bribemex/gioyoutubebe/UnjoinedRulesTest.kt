/*
 * Pins down small helper rules that the class comment says nothing calls yet: lock arbitration,
 * subscription-state parsing, the status-report retry gap, case-blind comparators, the date-based
 * code, the status wire map, the installed-app list and the tab switcher. Each test feeds fixed
 * inputs and checks exact results, so it records how each helper must behave on its own.
 */
package vn.bribemex.gioyoutubebe

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that the code offers and nothing in this version calls yet. */
@RunWith(RobolectricTestRunner::class)
class UnjoinedRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lockLogicNewestLiveAnswerWinsAndLocksWinTies() {
        // Both candidates carry the same time 5000; the timed lock lasts until 9000, while the web
        // unlock stays live through its flag.
        val lock = LockLogic.Candidate(LockLogic.Kind.TIMED_LOCK, 5000, untilMs = 9000)
        val open = LockLogic.Candidate(LockLogic.Kind.WEB_UNLOCK, 5000, flagActive = true)
        // At 6000 both are live and tied, and the lock wins the tie; at 9000 the timed lock has
        // run out, leaving the unlock as the newest live answer.
        assertEquals(LockLogic.Decision.LOCK_TIMED, LockLogic.decide(listOf(open, lock), 6000).decision)
        assertEquals(LockLogic.Decision.OPEN, LockLogic.decide(listOf(open, lock), 9000).decision)
        // A remote lock at 7000 is newer than the unlock at 5000, so it wins.
        assertEquals(LockLogic.Decision.LOCK_REMOTE, LockLogic.decide(listOf(open,
            LockLogic.Candidate(LockLogic.Kind.REMOTE_LOCK, 7000, flagActive = true)), 9000).decision)
        // With no live candidate there is no winner at all.
        assertNull(LockLogic.decide(listOf(open.copy(flagActive = false)), 0).winner)
    }

    @Test
    fun smallRules() {
        // State names are trimmed and read regardless of case; an expired state forbids applying
        // remote settings, while a null state allows it.
        assertEquals(SubLogic.State.GRACE, SubLogic.parse(" Grace "))
        assertFalse(SubLogic.remoteApplyAllowed(SubLogic.parse("expired")))
        assertTrue(SubLogic.remoteApplyAllowed(SubLogic.parse(null)))
        // A last time of 0 allows a try at once; otherwise 900,000 ms (15 minutes) must pass, so
        // 899,999 ms later is still too soon.
        assertTrue(StatusReportRetry.shouldAttempt(0L, 1L))
        assertFalse(StatusReportRetry.shouldAttempt(1_000_000L, 1_899_999L))
        assertTrue(StatusReportRetry.shouldAttempt(1_000_000L, 1_900_000L))
        // Both comparators ignore case: one sorts by the string itself, the other by the second
        // item of each pair.
        assertEquals(listOf("apple", "Banana", "cherry"), listOf("cherry", "Banana", "apple").sortedWith(LowercaseNameComparator()))
        assertEquals(listOf("b" to "a", "a" to "B"), listOf("a" to "B", "b" to "a").sortedWith(PairSecondLowercaseComparator()))
        // Calendar.set keeps the current time of day, so only the date matters here: 24 June 2026
        // gives 260624, and a trimmed code from the day before is accepted but one from two days
        // back is not.
        val june24 = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 24) }
        assertEquals("260624", DynamicCode.youtubeCode(june24))
        assertTrue(DynamicCode.isValidYoutubeCode(" 260623 ", Calendar.getInstance().apply { set(2026, Calendar.JUNE, 24) }))
        assertFalse(DynamicCode.isValidYoutubeCode("260622", june24))
    }

    @Test
    fun snapshotWireMapKeepsOrderAndNulls() {
        // Built positionally; the wire map keeps insertion order, writes the reason in lowercase
        // snake case and keeps a null break end as an explicit key.
        val wire = DeviceStatus.Snapshot(true, false, false, true, DeviceStatus.Reason.SESSIONS_DONE, null, "done",
            12, 60, "1.0").toWireMap()
        assertEquals(listOf("monitoring", "remote_locked", "unlocked_today", "blocked_now", "block_reason"), wire.keys.take(5))
        assertEquals("sessions_done", wire["block_reason"])
        assertTrue(wire.containsKey("break_until_ms") && wire["break_until_ms"] == null)
    }

    @Test
    fun installedAppsListsLaunchersOnceSortedWithoutThisApp() {
        val pm = shadowOf(app.packageManager)
        // A resolve entry with a fixed label, so no app resources are needed to name it.
        fun entry(pkg: String, label: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            nonLocalizedLabel = label
        }
        // One package may answer both the phone and the TV launcher intent; the list must show it
        // once, leave out this app's own package and sort by label.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val leanback = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        pm.addResolveInfoForIntent(launcher, entry("com.example.zoo", "zoo"))
        pm.addResolveInfoForIntent(launcher, entry(app.packageName, "YTime"))
        pm.addResolveInfoForIntent(leanback, entry("com.example.apple", "Apple"))
        pm.addResolveInfoForIntent(leanback, entry("com.example.zoo", "zoo"))
        val apps = InstalledApps.list(app)
        assertEquals(listOf("com.example.apple" to "Apple", "com.example.zoo" to "zoo"), apps)
        // The hash must not depend on list order.
        assertEquals(InstalledApps.hashOf(apps), InstalledApps.hashOf(apps.reversed()))
    }

    @Test
    fun showTabActionShowsOnePaneAndBoldsItsTab() {
        val panes = List(2) { View(app) }
        val tabs = List(2) { Button(app) }
        // Invoking the action with index 1 shows only pane 1 and bolds tab 1.
        ShowTabAction(panes, tabs)(1)
        assertEquals(listOf(View.GONE, View.VISIBLE), panes.map { it.visibility })
        assertEquals(Typeface.BOLD, tabs[1].typeface.style)
        // A button never styled may have no typeface, so null counts as normal.
        assertEquals(Typeface.NORMAL, tabs[0].typeface?.style ?: Typeface.NORMAL)
    }
}
