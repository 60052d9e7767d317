/*
 * Plays QuizActivity under Robolectric against a quiz pack read from the stub storage folder,
 * checking scores, reward text, timers and how attempts are graded or queued. cachePack stores
 * that pack with three questions per attempt and 5 minutes per correct answer. play answers each
 * shown question by looking up its correct index in the same file, so the file must match what the
 * activity displays. Attempts are graded through a paired Backend; unpaired, failing or silent
 * backends leave them in QuizStore's pending list, which QuizSync.submitPending later sends.
 */
package vn.bribemex.gioyoutubebe

import android.content.Intent
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read twice: once stored as pack version 3, and once parsed by play to learn each question's
     * right answer.
     */
    private val packFile = File("stubs/storage/quiz-packs/pack-3.json")

    private fun cachePack() {
        QuizStore.savePack(app, packFile.readText(), 3)
        // Three questions per attempt, and each correct answer earns 5 minutes, which is how 2
        // right answers become +10 minutes below.
        QuizStore.saveQuizSettings(app, """{"enabled":true,"questions_per_attempt":3,"correct_per_reward":1,"minutes_per_reward":5}""")
    }

    /** Plays one attempt, answering the first [right] questions right and the rest wrong. */
    private fun play(right: Int, intent: Intent = Intent()): QuizActivity {
        // Maps each question's text to its correct option index; duplicate question texts would
        // keep only the last.
        val correctByText = JSONObject(packFile.readText()).getJSONArray("questions").let { qs ->
            (0 until qs.length()).associate { qs.getJSONObject(it).getString("question") to qs.getJSONObject(it).getInt("correct") }
        }
        val quiz = Robolectric.buildActivity(QuizActivity::class.java, intent).setup().get()
        for (i in 0 until 3) {
            val correct = correctByText.getValue(quiz.findViewById<TextView>(R.id.tvQuestion).text.toString())
            // A wrong pick is the next option, wrapping from 3 to 0; this assumes four options in
            // the grid.
            val pick = if (i < right) correct else (correct + 1) % 4
            quiz.findViewById<GridLayout>(R.id.optionsGrid).getChildAt(pick).performClick()
            val feedback = quiz.findViewById<TextView>(R.id.tvFeedback).text.toString()
            assertTrue(feedback, feedback.startsWith(if (i < right) "Đúng rồi!" else "Chưa đúng rồi"))
            // 1.5 s of looper time lets the feedback pass and the next question load.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        }
        return quiz
    }

    private fun QuizActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pairedAttemptIsGradedByTheServer() {
        val backend = Backend()
        try {
            backend.pair(app)
            cachePack()
            val quiz = play(right = 2)
            // The score shows at once, but the reward text stays on the grading notice until the
            // server replies.
            assertEquals("Đúng 2/3 câu", quiz.text(R.id.tvResultScore))
            idleUntil { quiz.text(R.id.tvResultReward) != "Đang chấm bài…" }
            assertEquals("+10 phút xem! \uD83C\uDF89", quiz.text(R.id.tvResultReward))
            assertTrue(quiz.text(R.id.tvResultExplanation).contains("Hôm nay còn 2 lượt giải đố."))
            // Server grading sets today's earned minutes to 10 and leaves the pending queue empty.
            assertEquals(10, QuizStore.earnedTodayMinutes(app))
            assertEquals(0, QuizStore.pendingAttempts(app).length())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun offlineAttemptsAreQueuedAndGradedLater() {
        cachePack()
        val unpaired = play(right = 3)
        // Without pairing, the attempt is queued behind the offline notice.
        assertEquals("Bài làm sẽ được chấm khi có mạng \uD83D\uDCF6", unpaired.text(R.id.tvResultReward))

        val backend = Backend()
        try {
            backend.pair(app)
            // Paired, but with the stub stopped, submission fails and this attempt joins the first
            // in the queue: 2 pending and no minutes earned.
            backend.stub.stop()
            val down = play(right = 1)
            idleUntil { down.text(R.id.tvResultReward) != "Đang chấm bài…" }
            assertEquals("Bài làm sẽ được chấm khi có mạng \uD83D\uDCF6", down.text(R.id.tvResultReward))
            assertEquals(2, QuizStore.pendingAttempts(app).length())
            assertEquals(0, QuizStore.earnedTodayMinutes(app))

            backend.stub.start(URI(System.getProperty(RemoteConfig.BACKEND_PROPERTY)).port)
            // Sends both queued attempts: 3 + 1 right answers at 5 minutes each make 20 minutes,
            // over two server attempts today.
            QuizSync.submitPending(app, RemoteStore.deviceId(app)!!, RemoteStore.deviceToken(app)!!)
            assertEquals(0, QuizStore.pendingAttempts(app).length())
            assertEquals(20, QuizStore.earnedTodayMinutes(app))
            assertEquals(2, QuizStore.serverAttemptsToday(app))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun attemptLeftWhileGradingIsQueuedWhenTheSubmissionFails() {
        // A backend that takes the request and never answers, until it goes away.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The app reads its backend address from this system property, so it points at the silent
        // socket here and is cleared afterwards.
        System.setProperty(RemoteConfig.BACKEND_PROPERTY, "http://127.0.0.1:${silent.localPort}")
        try {
            RemoteStore.savePairing(app, "dev-1", "token-1")
            cachePack()
            val quiz = play(right = 1)
            // No reply ever comes, so the reward stays on the grading text.
            assertEquals("Đang chấm bài…", quiz.text(R.id.tvResultReward))
            // Leaving finishes the activity while the request is open; closing the socket then
            // fails the submission, which must still queue the attempt.
            quiz.findViewById<Button>(R.id.btnDone).performClick()
            assertTrue(quiz.isFinishing)
            silent.close()
            idleUntil { QuizStore.pendingAttempts(app).length() == 1 }
        } finally {
            // ServerSocket.close may be called again, so this also covers a failure before the
            // first close.
            silent.close()
            System.clearProperty(RemoteConfig.BACKEND_PROPERTY)
        }
    }

    @Test
    fun practiceOnlyPlaysForFunWithoutSending() {
        cachePack()
        // Practice-only with kind BREAK: the reward line says it is just for fun, the explanation
        // mentions the break, and nothing is queued.
        val quiz = play(right = 1, Intent().putExtra(QuizActivity.EXTRA_PRACTICE_ONLY, true)
            .putExtra(QuizActivity.EXTRA_BLOCK_KIND, "BREAK"))
        assertTrue(quiz.text(R.id.tvResultReward).startsWith("Đố vui cho vui thôi"))
        assertTrue(quiz.text(R.id.tvResultExplanation).contains("Đang giờ nghỉ"))
        assertEquals(0, QuizStore.pendingAttempts(app).length())
    }

    @Test
    fun unansweredQuestionTimesOutAsWrong() {
        cachePack()
        val controller = Robolectric.buildActivity(QuizActivity::class.java).setup()
        val quiz = controller.get()
        assertEquals("Câu 1/3", quiz.text(R.id.tvProgress))
        // 61 s passes the 60-second question timer, so the question counts as wrong.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals("Hết giờ câu này rồi!", quiz.text(R.id.tvFeedback))
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals("Câu 2/3", quiz.text(R.id.tvProgress))

        // Leaving during the feedback: the next question's time starts only when the child is back.
        quiz.findViewById<GridLayout>(R.id.optionsGrid).getChildAt(0).performClick()
        // Pausing during the 1.5 s feedback and idling 90 s must not run the next question's
        // timer: on resume question 3 shows a full 60.
        controller.pause()
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        controller.resume()
        assertEquals("Câu 3/3", quiz.text(R.id.tvProgress))
        assertEquals("\u23f1 60", quiz.text(R.id.tvTimer))
    }

    @Test
    fun noPackOrNoTickedQuestions() {
        // With no pack cached, the activity finishes at once.
        val none = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        assertTrue(none.isFinishing)

        QuizStore.savePack(app, packFile.readText(), 3)
        // The only ticked group, 12-15, matches no question in pack 3, so the result screen
        // reports that nothing fits.
        QuizStore.saveQuizSettings(app, """{"enabled":true,"groups":{"12-15":["Toán"]}}""")
        val empty = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        assertEquals("Chưa có đề phù hợp \uD83D\uDCDA", empty.text(R.id.tvResultTitle))
        empty.findViewById<Button>(R.id.btnDone).performClick()
        assertTrue(empty.isFinishing)
    }
}
