package vn.bribemex.gioyoutubebe

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cache + phát audio của câu hỏi quiz. Cache tự quản dưới filesDir/quiz_audio.
 */
object QuizAudio {

    private const val DIR_NAME = "quiz_audio"

    /**
     * A single thread serializes every download, so prefetch and play never write the same .tmp
     * file at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    /**
     * Token cho yêu cầu phát GẦN NHẤT. Tải mạng là bất đồng bộ: mỗi play/stop tăng token,
     * tải xong mà token đã đổi thì không phát.
     */
    private var playToken = 0

    private fun cacheDir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    /** Tên file cache, giống QuizImages.cacheName. */
    fun cacheName(fileField: String): String = QuizImages.cacheName(fileField)

    private fun cacheFile(context: Context, fileField: String) =
        File(cacheDir(context), cacheName(fileField))

    /**
     * Các tên file audio không rỗng của một câu (trường audio, audioAnswers, audioPraise).
     */
    fun filesOf(question: JSONObject): List<String> {
        val out = ArrayList<String>()
        for (key in listOf("audio", "audioAnswers", "audioPraise")) {
            val v = question.optString(key, "")
            if (v.isBlank()) continue
            out.add(v)
        }
        return out
    }

    /**
     * Tải trước audio của các câu trong lô vào cache. Bỏ qua file đã có. Lỗi từng file bị nuốt (lần play sau vẫn tải được).
     */
    fun prefetch(context: Context, fileFields: Collection<String>) {
        val app = context.applicationContext
        // distinct theo cacheName để không tải trùng.
        val missing = fileFields.filter { it.isNotBlank() }
            .distinctBy { cacheName(it) }
            .filter { !cacheFile(app, it).let { f -> f.exists() && f.length() > 0L } }
        if (missing.isEmpty()) return
        executor.execute {
            for (f in missing) {
                // Catching per file lets one failed download not stop the rest of the batch.
                try {
                    download(app, f)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Phát audio của một câu. Gọi tiếp khi đang phát thì dừng câu cũ.
     * Chưa có cache → tải nền, xong mà vẫn là yêu cầu mới nhất thì phát (lỗi mạng thì im lặng).
     */
    fun play(context: Context, fileField: String) {
        if (fileField.isBlank()) return
        val app = context.applicationContext
        // A later play or stop changes playToken before the download finishes, so the check on the
        // main thread drops this stale request.
        val token = ++playToken
        // Dừng tiếng đang phát trước, kể cả khi file mới chưa tải xong
        stopPlayer()
        val cached = cacheFile(app, fileField)
        if (cached.exists() && cached.length() > 0L) {
            startPlayer(cached)
        } else {
            executor.execute {
                val ok = try {
                    download(app, fileField)
                } catch (_: Exception) {
                    false
                }
                if (ok) {
                    // Playback starts on the main looper, and only after the file is fully renamed
                    // into the cache.
                    mainHandler.post { if (token == playToken) startPlayer(cacheFile(app, fileField)) }
                }
            }
        }
    }

    /** Dừng tiếng đang phát. */
    fun stop() {
        playToken++
        stopPlayer()
    }

    private fun stopPlayer() {
        try {
            // player is cleared even if stop or release throws, so the next play never reuses a
            // broken player.
            player?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (_: Exception) {
        }
        player = null
    }

    private fun startPlayer(file: File) {
        var mp: MediaPlayer? = null
        try {
            stopPlayer()
            mp = MediaPlayer()
            mp.setDataSource(file.absolutePath)
            // The identity checks keep a late callback from a replaced player from stopping the
            // current one.
            mp.setOnCompletionListener { if (player === mp) stopPlayer() }
            mp.setOnErrorListener { _, _, _ ->
                if (player === mp) stopPlayer()
                true
            }
            mp.prepare()
            // player is assigned only after prepare succeeds.
            player = mp
            mp.start()
        } catch (_: Exception) {
            // A player that failed before it was kept in player is released here.
            if (player !== mp) mp?.release()
            stopPlayer()
        }
    }

    /**
     * Tải file audio về cache. Tải vào temp rồi rename để tiến trình chết giữa chừng không để lại file dở trong cache.
     */
    private fun download(context: Context, fileField: String): Boolean {
        val dst = cacheFile(context, fileField)
        // A file already fetched by prefetch or an earlier play is not downloaded again.
        if (dst.exists() && dst.length() > 0L) return true

        val tmp = File(cacheDir(context), cacheName(fileField) + ".tmp")
        val conn = URL(RemoteConfig.quizAudioUrl(fileField)).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // This early return still runs the finally block, which disconnects and removes the
            // temp file.
            if (conn.responseCode !in 200..299) return false
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            if (tmp.length() == 0L) return false
            if (dst.exists()) dst.delete()
            // If renameTo fails, for example across filesystems, the file is copied instead.
            if (!tmp.renameTo(dst)) {
                tmp.copyTo(dst, overwrite = true)
                tmp.delete()
            }
            dst.exists() && dst.length() > 0L
        } finally {
            conn.disconnect()
            // On success the temp file is already gone; this removes partial files left by
            // failures and exceptions.
            if (tmp.exists()) tmp.delete()
        }
    }
}
