package vn.bribemex.gioyoutubebe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cache hình minh hoạ câu đố: tải một lần rồi lưu vào filesDir/quiz_images/<tên-cache>,
 * về sau dùng lại mà không tải lại; kèm cache LRU trong bộ nhớ.
 */
object QuizImages {
    private const val DIR_NAME = "quiz_images"
    private const val MEMORY_CACHE_MAX = 24
    private const val MAX_DIMENSION_PX = 640

    /**
     * One worker thread runs every download in turn, so two fetches of the same cache name never
     * write the same .tmp file at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Cache bộ nhớ LRU — mở lại câu đố dùng ngay, khỏi đọc đĩa & decode lại. */
    private val memory = object : LinkedHashMap<String, Bitmap>(MEMORY_CACHE_MAX, 0.75f, true) {
        // The access-order flag (true) makes each get refresh an entry, so adding a 25th bitmap
        // evicts the one read least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean =
            size > MEMORY_CACHE_MAX
    }

    /** Tên cache đang tải -> danh sách callback chờ. Giảm tải trùng file. */
    private val waiters = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

    private fun cacheDir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    /** Tên file cache an toàn trên đĩa (vd "m5/5.jpg" -> "m5_5.jpg"). */
    fun cacheName(fileField: String): String {
        // The folders stay in the name, so files of the same name in two folders are cached apart.
        // Either separator and any other character becomes "_". For example, "m5\\a b.png" gives
        // "m5_a_b.png", and an empty result becomes "img".
        val safe = fileField.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
        return safe.ifEmpty { "img" }
    }

    private fun cacheFile(context: Context, fileField: String): File =
        File(cacheDir(context), cacheName(fileField))

    /** Bitmap đã sẵn sàng (từ bộ nhớ hoặc đĩa) để hiện NGAY lúc mở trang, hoặc null nếu chưa có. */
    fun cachedBitmap(context: Context, fileField: String): Bitmap? {
        if (fileField.isBlank()) return null
        val key = cacheName(fileField)
        // The executor thread shares this map, and in access order even a get reorders it, so
        // every access holds the lock.
        synchronized(memory) { memory[key] }?.let { return it }
        val file = cacheFile(context, fileField)
        // A zero-length file counts as not cached.
        if (!file.exists() || file.length() == 0L) return null
        val bmp = decode(file) ?: return null
        synchronized(memory) { memory[key] = bmp }
        return bmp
    }

    /**
     * Hình từ bộ đệm nếu đã có; nếu chưa thì tải trên luồng nền rồi
     * gọi lại trên luồng chính. Gọi lại với null nếu lỗi. Không bao giờ chặn luồng chính.
     */
    fun load(context: Context, fileField: String, callback: (Bitmap?) -> Unit) {
        if (fileField.isBlank()) { callback(null); return }
        val app = context.applicationContext
        // On a hit the callback runs at once on the calling thread, before load returns.
        cachedBitmap(app, fileField)?.let { callback(it); return }

        val key = cacheName(fileField)
        // Only the first caller for a cache name starts a download. Later callers join the list
        // and get the same result.
        val startDownload = synchronized(waiters) {
            val list = waiters.getOrPut(key) { mutableListOf() }
            list.add(callback)
            list.size == 1
        }
        if (!startDownload) return

        executor.execute {
            var bitmap: Bitmap? = null
            try {
                if (download(app, fileField)) bitmap = cachedBitmap(app, fileField)
            } catch (e: Exception) {
                bitmap = null
            }
            // The list is removed under the lock before posting. A caller arriving after this
            // starts a new download instead of joining a finished one.
            val callbacks = synchronized(waiters) { waiters.remove(key) ?: emptyList() }
            if (callbacks.isNotEmpty()) {
                val result = bitmap
                // All waiters get the same result on the main thread, or null if the download or
                // decode failed.
                mainHandler.post { for (cb in callbacks) cb(result) }
            }
        }
    }

    /**
     * Tải-nền trước toàn bộ hình còn thiếu trong bộ đệm.
     * Không gọi lại, không thao tác UI (luồng nền riêng).
     */
    fun prefetch(context: Context, fileFields: Collection<String>) {
        val app = context.applicationContext
        val missing = fileFields
            .filter { it.isNotBlank() }
            .distinctBy { cacheName(it) }
            .filter { val f = cacheFile(app, it); !(f.exists() && f.length() > 0L) }
        if (missing.isEmpty()) return
        executor.execute {
            for (field in missing) {
                try {
                    download(app, field)
                } catch (e: Exception) {
                    // bỏ qua lỗi riêng lẻ
                }
            }
        }
    }

    /** Tất cả tên file hình mà 1 câu hỏi sử dụng (đề + các phương án), để prefetch toàn bộ đề. */
    fun filesOf(question: JSONObject): List<String> {
        val out = ArrayList<String>()
        val lead = question.optString("image", "")
        if (lead.isNotBlank()) out.add(lead)
        question.optJSONObject("optionImages")?.let { oi ->
            for (letter in listOf("A", "B", "C", "D")) {
                val f = oi.optString(letter, "")
                if (f.isNotBlank()) out.add(f)
            }
        }
        return out
    }

    /** Tải URL hình về đĩa. Trả về true nếu file đã có sẵn hoặc tải thành công. */
    private fun download(context: Context, fileField: String): Boolean {
        val target = cacheFile(context, fileField)
        if (target.exists() && target.length() > 0) return true

        // Writing to .tmp first means the cache name that cachedBitmap reads only ever holds a
        // complete, decodable file.
        val temp = File(cacheDir(context), "${cacheName(fileField)}.tmp")
        val url = URL(RemoteConfig.quizImageUrl(fileField))
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            // A non-2xx status returns false without writing anything.
            if (conn.responseCode !in 200..299) {
                false
            } else {
                conn.inputStream.use { input ->
                    FileOutputStream(temp).use { output -> input.copyTo(output) }
                }
                if (temp.length() == 0L) {
                    false
                } else if (decode(temp) == null) {
                    // Tải về nhưng không phải ảnh hợp lệ -> bỏ file hỏng để tải lại lần sau
                    temp.delete()
                    false
                } else {
                    if (target.exists()) target.delete()
                    // If renameTo fails, the file is copied and the temp deleted instead.
                    if (!temp.renameTo(target)) {
                        temp.copyTo(target, overwrite = true)
                        temp.delete()
                    }
                    target.exists() && target.length() > 0
                }
            }
        } finally {
            conn.disconnect()
            // On every path any leftover temp file is removed, whether from a bad status, an empty
            // body or a rejected image.
            if (temp.exists()) temp.delete()
        }
    }

    /** Decode hình với inSampleSize để cạnh không vượt quá MAX_DIMENSION_PX — tiết kiệm RAM. */
    private fun decode(file: File): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            // Data that is not an image leaves both bounds at zero or less, so it is rejected
            // before a full decode.
            if (w <= 0 || h <= 0) return null
            var sample = 1
            // The sample size doubles until both sides fit. For example, 2000x1500 gives 4,
            // decoding at 500x375.
            while (w / sample > MAX_DIMENSION_PX || h / sample > MAX_DIMENSION_PX) sample *= 2
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            null
        }
    }
}
