package vn.bribemex.gioyoutubebe

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Địa chỉ backend và lời gọi RPC (POST <backend>/rest/v1/rpc/<tên>, thân JSON) cùng các file công khai
 * (GET <backend>/storage/v1/object/public/<bucket>/<đường dẫn>).
 *
 * Thuộc tính JVM [BACKEND_PROPERTY] (vd http://127.0.0.1:8787) trỏ MỌI địa chỉ backend về máy khác;
 * không đặt thì giữ đúng địa chỉ ghi trong code.
 */
object RemoteConfig {

    const val BACKEND_PROPERTY = "ytime.backend"
    private const val DEFAULT_BACKEND = "https://quizbackend.example"
    private const val INVALID_TOKEN = "invalid_token"

    /** Lỗi backend trả về (mã HTTP ngoài 2xx), kèm nguyên thân trả lời trong message. */
    class RpcException(val code: Int, body: String) : Exception("HTTP $code: $body")

    /** Gốc địa chỉ backend: theo [BACKEND_PROPERTY] nếu có, ngược lại [default]. */
    fun host(default: String): String =
        System.getProperty(BACKEND_PROPERTY)?.trim()?.trimEnd('/')?.ifEmpty { null } ?: default

    /** Gọi RPC [fn] với [params]; trả thân trả lời dạng chuỗi. Chặn luồng — gọi từ luồng nền. */
    fun rpc(fn: String, params: JSONObject): String {
        val conn = URL("${host(DEFAULT_BACKEND)}/rest/v1/rpc/$fn").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8_000
            conn.readTimeout = 12_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(params.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RpcException(code, body)
            return body
        } finally {
            conn.disconnect()
        }
    }

    /** Backend từ chối token của thiết bị (máy đã bị gỡ ghép nối). */
    fun isInvalidTokenError(e: Exception): Boolean =
        e is RpcException && e.message.orEmpty().contains(INVALID_TOKEN)

    private fun publicUrl(bucket: String, path: String): String =
        "${host(DEFAULT_BACKEND)}/storage/v1/object/public/$bucket/${path.trim().trimStart('/')}"

    /** Địa chỉ pack: đường dẫn tương đối nằm cạnh latest.json trong bucket quiz-packs; địa chỉ tuyệt đối giữ nguyên. */
    fun quizPackUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else publicUrl("quiz-packs", url)

    fun quizImageUrl(file: String): String = publicUrl("quiz-images", file)

    fun quizAudioUrl(file: String): String = publicUrl("quiz-audio", file)

    /** Máy là TV (chế độ giao diện ti vi hoặc có tính năng leanback). */
    fun isTvDevice(context: Context): Boolean = try {
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    } catch (_: Exception) { false }
}
