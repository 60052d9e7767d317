package vn.bribemex.gioyoutubebe

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Plays short sound effects for the quiz: an "applause" burst on a correct answer,
 * a gentle "encouragement" cue on a wrong one and a celebration sound. The sounds
 * are bundled in `res/raw/`.
 *
 * Backed by [SoundPool] (not MediaPlayer) so a tap can start the sound with no
 * perceptible delay. This is a "just make the sound" helper — a load failure is
 * swallowed and simply means no sound plays; the quiz itself always works.
 *
 * Call [release] when the sounds are no longer needed.
 */
internal class QuizSounds(context: Context) {

    private var pool: SoundPool? = null
    private var applauseId = 0
    private var encourageId = 0
    private var celebrateId = 0

    init {
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Three streams let cues overlap, such as applause followed quickly by celebration,
            // without the second cutting off the first.
            val sp = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attrs).build()
            val app = context.applicationContext
            applauseId = sp.load(app, R.raw.applause, 1)
            encourageId = sp.load(app, R.raw.encourage, 1)
            celebrateId = sp.load(app, R.raw.celebrate, 1)
            // Assigned only after all three loads returned, so a failure partway leaves the pool
            // null and every play a no-op.
            pool = sp
        } catch (_: Exception) {
            pool = null // no audio engine available — silent, never crash
        }
    }

    private fun play(id: Int) {
        // Zero is the value an ID keeps when init threw before its load ran, so playback is
        // skipped instead of being passed to SoundPool.
        if (id == 0) return
        try { pool?.play(id, 1f, 1f, 1, 0, 1f) } catch (_: Exception) { /* ignore */ }
    }

    fun playCorrect() = play(applauseId)
    fun playWrong() = play(encourageId)
    fun playCelebration() = play(celebrateId)

    fun release() {
        try { pool?.release() } catch (_: Exception) { /* ignore */ }
        // Nulled so later play calls do nothing rather than touch a released pool.
        pool = null
    }
}
