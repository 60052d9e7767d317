/*
 * Tests QuizSync, QuizImages and QuizAudio against a Backend stub that counts each file it serves.
 * It covers pack refreshes, prefetching images and audio into the app's files folder, the due
 * check in maybeRefresh, and the invalid-token error from submitPending. Downloads finish in the
 * background, so the tests poll with idleUntil before checking files, and the stub is stopped
 * after every test.
 */
package vn.bribemex.gioyoutubebe

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuizSyncTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend()

    @After
    fun stop() = backend.stop()

    /**
     * The image names the test pack refers to; each must be downloaded exactly once.
     */
    private val images = listOf("q2.png", "opt_a.png", "opt_b.png", "opt_c.png", "opt_d.png")

    @Test
    fun refreshCachesThePackAndImagesOnce() {
        assertTrue(QuizSync.refreshNow(app))
        assertEquals(3, QuizStore.packVersion(app))
        assertEquals(5, JSONObject(QuizStore.packJson(app)!!).getJSONArray("questions").length())
        idleUntil { images.all { File(app.filesDir, "quiz_images/$it").length() > 0 } }
        assertNotNull(QuizImages.cachedBitmap(app, "q2.png"))

        assertTrue(QuizSync.refreshNow(app))
        // After a short wait for any background fetch, the second refresh must have downloaded
        // nothing: each file was served only once.
        Thread.sleep(200)
        assertEquals(1, backend.stub.servedCount("quiz-packs/pack-3.json"))
        for (image in images) assertEquals(1, backend.stub.servedCount("quiz-images/$image"))
    }

    @Test
    fun sameFileNameInTwoFoldersIsCachedApart() {
        // Both paths end in 5.png; the cache keeps the folder, so the two stay distinct files, 64
        // and 32 pixels wide.
        QuizImages.prefetch(app, listOf("m1/5.png", "m2/5.png"))
        idleUntil { backend.stub.servedCount("quiz-images/m2/5.png") == 1 }
        idleUntil { QuizImages.cachedBitmap(app, "m2/5.png") != null }
        assertEquals(64, QuizImages.cachedBitmap(app, "m1/5.png")!!.width)
        assertEquals(32, QuizImages.cachedBitmap(app, "m2/5.png")!!.width)
    }

    @Test
    fun maybeRefreshOnlyWhenPairedAndDue() {
        // Unpaired: no check happens, and the timestamp stays 0.
        QuizSync.maybeRefresh(app)
        assertEquals(0L, QuizStore.latestCheckMs(app))
        backend.pair(app)
        QuizSync.maybeRefresh(app)
        idleUntil { QuizStore.hasPack(app) }
        val checked = QuizStore.latestCheckMs(app)
        // Right after a check the next call is not due, so the timestamp is unchanged.
        QuizSync.maybeRefresh(app)
        assertEquals(checked, QuizStore.latestCheckMs(app))
    }

    @Test
    fun badTokenFromSubmitPendingIsRethrown() {
        QuizStore.addPendingAttempt(app, 3, JSONArray().put(JSONObject().put("q", "q1").put("c", "B")))
        // A rejected token surfaces as an exception that isInvalidTokenError recognises, and the
        // pending attempt is kept.
        val e = runCatching { QuizSync.submitPending(app, "dev-9", "wrong") }.exceptionOrNull() as Exception
        assertTrue(RemoteConfig.isInvalidTokenError(e))
        assertEquals(1, QuizStore.pendingAttempts(app).length())
    }

    @Test
    fun questionAudioIsFetchedIntoItsCache() {
        val q1 = JSONObject(File("stubs/storage/quiz-packs/pack-3.json").readText())
            .getJSONArray("questions").getJSONObject(0)
        QuizAudio.prefetch(app, QuizAudio.filesOf(q1))
        // The finished file exists and no .tmp copy is left beside it.
        idleUntil { File(app.filesDir, "quiz_audio/q1.wav").length() > 0 }
        assertFalse(File(app.filesDir, "quiz_audio/q1.wav.tmp").exists())
    }
}
