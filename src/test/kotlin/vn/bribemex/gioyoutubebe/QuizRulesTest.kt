/*
 * Checks QuizLogic's pure rules for drawing question indices, scoring by letter and correctness,
 * plus QuizStore's setting limit, counter merging and pending-attempt queue. Draws use seeded
 * Random instances, so each expectation is tied to its seed.
 */
package vn.bribemex.gioyoutubebe

import kotlin.random.Random
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuizRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Index 4 repeats index 0's subject and grade, so a draw can include both.
     */
    private val candidates = listOf(
        QuizLogic.Candidate("Toán", "6-8"), QuizLogic.Candidate("Toán", "9-11"),
        QuizLogic.Candidate("Tiếng Việt", "6-8"), QuizLogic.Candidate("Tiếng Việt", "9-11"),
        QuizLogic.Candidate("Toán", "6-8"),
    )

    @Test
    fun drawingFollowsGroupsOrGradeThenSubjects() {
        val groups = mapOf("6-8" to setOf("Toán"), "9-11" to setOf("Tiếng Việt"))
        // Groups decide here: 6-8 allows Toán (0 and 4) and 9-11 allows Tiếng Việt (3), so asking
        // for 10 yields only those 3.
        assertEquals(setOf(0, 3, 4), QuizLogic.drawIndices(candidates, setOf("Toán"), groups, "9-11", 10, Random(1)).toSet())
        // No groups: grade 6-8 matches 0, 2 and 4 first; asking for 4 then fills the fourth slot
        // from outside the grade.
        val graded = QuizLogic.drawIndices(candidates, emptySet(), null, "6-8", 4, Random(2))
        assertEquals(setOf(0, 2, 4), graded.take(3).toSet())
        assertEquals(4, graded.size)
        // With no groups or grade, the subject filter alone leaves indices 2 and 3.
        assertEquals(setOf(2, 3), QuizLogic.drawIndices(candidates, setOf("Tiếng Việt"), null, null, 5, Random(3)).toSet())
        assertTrue(QuizLogic.drawIndices(candidates, emptySet(), null, null, 0, Random(4)).isEmpty())
    }

    @Test
    fun answersAreScoredByLetter() {
        assertEquals("D", QuizLogic.letterFor(3))
        assertEquals("", QuizLogic.letterFor(-1))
        // Answers B, "", A against keys 1, 0, 0: B and A match and the empty answer does not; the
        // fourth answer C has no key and is ignored, giving 2.
        assertEquals(2, QuizLogic.countCorrect(listOf("B", "", "A", "C"), listOf(1, 0, 0)))
        assertFalse(QuizLogic.isCorrect("A", -1))
    }

    @Test
    fun countersMergeUpwardAndPendingAttemptsCountToday() {
        QuizStore.saveQuizSettings(app, """{"max_attempts_per_day":2,"questions_per_attempt":99}""")
        // questions_per_attempt 99 is limited to 50.
        assertEquals(50, QuizStore.questionsPerAttempt(app))
        QuizStore.setServerCounters(app, 20, 1)
        // Server counters only rise: the lower second report (15, 0) leaves 20 earned and keeps
        // one attempt.
        QuizStore.setServerCounters(app, 15, 0)
        assertEquals(20, QuizStore.earnedTodayMinutes(app))
        assertTrue(QuizStore.attemptsLeft(app))
        QuizStore.addPendingAttempt(app, 3, JSONArray().put("first"))
        QuizStore.addPendingAttempt(app, 3, JSONArray().put("second"))
        // Pending attempts count toward today's total along with the server's one, which reaches
        // the maximum of 2.
        assertFalse(QuizStore.attemptsLeft(app))
        // The queue is first in, first out: removing the oldest leaves "second" in front.
        QuizStore.removeOldestPendingAttempt(app)
        assertEquals("second", QuizStore.pendingAttempts(app).getJSONObject(0).getJSONArray("answers").getString(0))
        QuizStore.resetDayLocal(app)
        assertEquals(0, QuizStore.earnedTodayMinutes(app))
        assertEquals(0, QuizStore.pendingAttempts(app).length())
    }
}
