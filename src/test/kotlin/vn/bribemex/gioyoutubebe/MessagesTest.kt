/*
 * Exercises the parent-message flow end to end under Robolectric: a paired Backend stub supplies
 * messages and settings, RemoteSync or MonitorService pulls them in, and the tests check overlay
 * popups, fallback notifications, MessageAnswerActivity, settings copied into Store, SessionStore
 * and QuizStore, and unpairing on a rejected token. The @Before hook clears static state in
 * MessagePopup and MessageNotifier through reflection and then pairs a new Backend. The @After
 * hook stops that Backend and clears LiveStatus. Popups are found as the last view held by the
 * shadowed WindowManager, and answers are checked by polling the stub with idleUntil.
 */
package vn.bribemex.gioyoutubebe

import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    /**
     * Robolectric's application, used as the Context for every store, service and activity below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun pairWithFreshPopupState() {
        // MessagePopup and MessageNotifier are process-wide objects; each test starts them empty.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        (field(MessagePopup::class.java, "queue").get(null) as MutableMap<*, *>).clear()
        (field(MessagePopup::class.java, "snoozedUntil").get(null) as MutableMap<*, *>).clear()
        (field(MessageNotifier::class.java, "postedIds").get(null) as MutableSet<*>).clear()
        // Nulling the shown view and id means no popup from an earlier test counts as already on
        // screen.
        for (name in listOf("currentView", "currentId")) field(MessagePopup::class.java, name).set(null, null)
        backend = Backend()
        backend.pair(app)
    }

    @After
    fun stop() {
        backend.stop()
        LiveStatus.clear()
    }

    /**
     * Takes the last view the shadowed WindowManager holds, or null when none was added; the tests
     * treat it as the popup on top.
     */
    private fun popup(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.lastOrNull()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun monitorSyncShowsThePopupsInTurn() {
        ShadowSettings.setCanDrawOverlays(true)
        // A request stamped as pending now, so the assertion below can show that the approved
        // request from the sync clears it.
        app.getSharedPreferences("ytime_request", Context.MODE_PRIVATE).edit()
            .putLong("pending_since_ms", System.currentTimeMillis()).commit()
        Store.setServiceEnabled(app, true)
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.drawing", System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        // The service runs with overlays allowed and another app in the foreground; five seconds
        // of main-looper time let its posted work run.
        Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

        // The popup appears asynchronously after the sync, so the test polls until a window view
        // exists.
        idleUntil { popup() != null }
        val question = popup()!!
        assertEquals("❓ Ba mẹ hỏi", question.text(R.id.tvMsgTitle))
        assertEquals("Con làm xong bài tập chưa?", question.text(R.id.tvMsgBody))
        assertFalse("an approved request clears the pending one", TimeRequester.hasLivePending(app))
        // The primary button answers the question; the stub must then record "yes" for msg-1 and
        // mark it shown.
        question.findViewById<Button>(R.id.btnMsgPrimary).performClick()
        idleUntil { backend.stub.answerOf("msg-1") == "yes" }
        assertTrue(backend.stub.wasShown("msg-1"))

        // Half a second of looper time lets the next queued message take the popup slot, which is
        // why the title changes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("📣 Ba mẹ nhắn", popup()!!.text(R.id.tvMsgTitle))
    }

    @Test
    fun notificationsAnswerWhenThePopupCannotShow() {
        // With overlays denied, messages fall back to notifications whose ids come from notifIdFor
        // on each message id.
        ShadowSettings.setCanDrawOverlays(false)
        RemoteSync.syncNow(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val question = nm.getNotification(MessageNotifier.notifIdFor("msg-1"))
        assertEquals(listOf("✅ Có", "❌ Không"), question.actions.map { it.title.toString() })
        // The second action is the "no" answer, as the title order asserted just above pins.
        question.actions[1].actionIntent.send()
        idleUntil { backend.stub.answerOf("msg-1") == "no" }

        val notice = nm.getNotification(MessageNotifier.notifIdFor("msg-2"))
        // The notice's content intent is replayed through its saved Intent to build
        // MessageAnswerActivity directly.
        val answer = Robolectric.buildActivity(MessageAnswerActivity::class.java,
            shadowOf(notice.contentIntent).savedIntent).setup().get()
        assertEquals("Tối nay 7 giờ cả nhà ăn cơm nhé.", answer.findViewById<TextView>(R.id.tvAnsBody).text.toString())
        answer.findViewById<Button>(R.id.btnAnsPrimary).performClick()
        assertTrue(answer.isFinishing)
        idleUntil { backend.stub.answerOf("msg-2") == "ack" }

        // Reopening the question already answered through its notification action shows the
        // already-answered text instead of the question.
        val answered = Robolectric.buildActivity(MessageAnswerActivity::class.java,
            shadowOf(question.contentIntent).savedIntent).setup().get()
        assertEquals("Tin này đã được trả lời rồi.", answered.findViewById<TextView>(R.id.tvAnsBody).text.toString())
    }

    @Test
    fun syncAppliesTheParentsSettings() {
        // Every value asserted below arrives from the stub's settings in this single sync; none is
        // set locally first.
        RemoteSync.syncNow(app)
        assertEquals(45, Store.limitMinutes(app))
        assertEquals(15, Store.parentExtraMinutes(app))
        assertNotNull(SessionStore.activeConfig(app))
        assertTrue(QuizStore.quizEnabled(app))
        assertEquals("6-8", RemoteStore.gradeGroup(app))
    }

    @Test
    fun approvedRequestRevivesTheBreakOnce() {
        ShadowSettings.setCanDrawOverlays(true)
        Store.setServiceEnabled(app, true)
        SessionStore.saveConfigJson(app, """{"enabled":true,"sessions_per_day":3,"minutes_per_session":20,"session_cap_minutes":30}""")
        val cfg = SessionStore.activeConfig(app)!!
        val now = System.currentTimeMillis()
        // A BREAK state with ten minutes left, where usedSec seconds have been spent of a budget
        // of the same size, all drawn from the fund.
        fun breakAfter(usedSec: Int) = SessionStore.loadState(app, now).apply {
            phase = SessionLogic.Phase.BREAK; breakUntilMs = now + 600_000; budgetSec = usedSec; fundPartSec = usedSec; this.usedSec = usedSec
        }
        // Routing once before the sync records today's baseline of parent extra minutes, so the 15
        // minutes the sync brings count as new.
        SessionStore.routeNewEvents(app, breakAfter(600), cfg)
        SessionStore.saveState(app, breakAfter(600))
        LiveStatus.publish(true, DeviceStatus.Reason.BREAK, "break", now + 600_000)

        RemoteSync.syncNow(app)
        val s = SessionStore.loadState(app, now)
        assertEquals(SessionLogic.Phase.IN_SESSION, s.phase)
        // 1500 s is the 600 s already used plus the parents' 15 minutes (900 s), so the break ends
        // and the session reopens.
        assertEquals(1500, s.budgetSec)
        // Routing again sees the same extra floor, so the budget stays at 1500.
        SessionStore.routeNewEvents(app, s, cfg)
        assertEquals("the parents' 15 minutes are not granted twice", 1500, s.budgetSec)
        // Both messages are answered in turn; after the second, the popup shows the approval
        // notice.
        for (id in listOf("msg-1", "msg-2")) {
            idleUntil { popup() != null }
            popup()!!.findViewById<Button>(R.id.btnMsgPrimary).performClick()
            idleUntil { backend.stub.answerOf(id) != null }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        assertEquals("Được duyệt +15′ — xem tiếp ngay nhé!", popup()!!.text(R.id.tvMsgBody))

        // A new break after the grant was applied stays a break on the next sync, so the same
        // approval is not used twice.
        SessionStore.saveState(app, breakAfter(600))
        RemoteSync.syncNow(app)
        assertEquals(SessionLogic.Phase.BREAK, SessionStore.loadState(app, now).phase)
    }

    @Test
    fun badTokenUnpairsAndOtherFailuresKeepEverything() {
        RemoteSync.syncNow(app)
        // With the stub down, the sync fails for a network reason; the pairing and the synced
        // 45-minute limit must survive.
        backend.stub.stop()
        RemoteSync.syncNow(app)
        assertTrue(RemoteStore.isPaired(app))
        assertEquals(45, Store.limitMinutes(app))

        // Restarts the stub on the port taken from the backend address property the app reads.
        backend.stub.start(java.net.URI(System.getProperty(RemoteConfig.BACKEND_PROPERTY)).port)
        // Keeps the device id but swaps in a token the stub rejects; that failure alone clears the
        // pairing.
        RemoteStore.savePairing(app, RemoteStore.deviceId(app)!!, "stale-token")
        RemoteSync.syncNow(app)
        assertFalse(RemoteStore.isPaired(app))
    }
}
