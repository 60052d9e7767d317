/*
 * Stand-in for YTime's backend, which can't be had here; it is not the real backend. It listens on
 * this machine only, serves the public storage files under <root>/storage and answers the RPCs that
 * the app makes from its own state, seeded from <root>/data/seed.json: pairing, the device sync,
 * quiz grading against its own pack, time requests and the answers to the parents' messages.
 * Start: mvn -q compile exec:java -Dexec.args="8787 stubs" (port, then the stubs folder).
 */
package backendstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(private val root: File) {

    /** An RPC refused with an HTTP status and an error code in its JSON body. */
    private class RpcError(val status: Int, val code: String, message: String) : Exception(message)

    private val seed = JSONObject(File(root, "data/seed.json").readText())
    private val pairCodes = seed.getJSONObject("pair_codes")          // code -> child id
    private val children = seed.getJSONObject("children")            // child id -> parents' settings
    private val messages = seed.getJSONArray("messages")              // each with its child_id
    private val devices = HashMap<String, Pair<String, String>>()     // device id -> (token, child id)
    private val quizDays = HashMap<String, IntArray>()                // "child|date" -> [attempts, earned]
    private val pendingRequests = HashMap<String, Int>()              // child id -> minutes asked
    private val answers = HashMap<String, String>()                   // message id -> answer
    private val shown = HashSet<String>()
    private val served = ArrayList<String>()                          // storage paths served, in order
    private var server: HttpServer? = null

    /** Starts listening on the loopback address; port 0 takes a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized fun answerOf(messageId: String): String? = answers[messageId]

    @Synchronized fun wasShown(messageId: String): Boolean = messageId in shown

    /** How many times the storage file at [path] (bucket/path) was served. */
    @Synchronized fun servedCount(path: String): Int = served.count { it == path }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                ex.requestMethod == "POST" && path.startsWith(RPC_PREFIX) -> {
                    val params = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
                    val answer = synchronized(this) { rpc(path.removePrefix(RPC_PREFIX), params) }
                    respond(ex, 200, answer.toString().toByteArray(), "application/json")
                }
                ex.requestMethod == "GET" && path.startsWith(STORAGE_PREFIX) -> {
                    val base = File(root, "storage").canonicalFile
                    val file = File(base, path.removePrefix(STORAGE_PREFIX)).canonicalFile
                    if (!file.path.startsWith(base.path + File.separator) || !file.isFile)
                        respond(ex, 404, "not found".toByteArray(), "text/plain")
                    else {
                        synchronized(this) { served.add(path.removePrefix(STORAGE_PREFIX)) }
                        respond(ex, 200, file.readBytes(), if (file.name.endsWith(".json")) "application/json" else "application/octet-stream")
                    }
                }
                else -> respond(ex, 404, "not found".toByteArray(), "text/plain")
            }
        } catch (e: RpcError) {
            respond(ex, e.status, JSONObject().put("code", e.code).put("message", e.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            respond(ex, 400, JSONObject().put("code", "bad_request").put("message", e.toString()).toString().toByteArray(), "application/json")
        }
    }

    private fun respond(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun rpc(fn: String, p: JSONObject): JSONObject = when (fn) {
        "rpc_device_pair" -> pair(p.optString("p_code", "").trim())
        "rpc_device_sync" -> sync(auth(p))
        "rpc_submit_quiz" -> grade(auth(p), p.optJSONArray("p_answers") ?: JSONArray())
        "rpc_device_create_request" -> createRequest(auth(p), p.optInt("p_minutes", 0))
        "rpc_device_mark_shown" -> { auth(p); shown.add(p.getString("p_message_id")); JSONObject().put("ok", true) }
        "rpc_device_answer_message" -> answer(auth(p), p.getString("p_message_id"), p.getString("p_answer"))
        else -> throw RpcError(404, "unknown_rpc", "no such function: $fn")
    }

    private fun pair(code: String): JSONObject {
        val childId = pairCodes.optString(code, "")
        if (code.isEmpty() || childId.isEmpty()) throw RpcError(400, "invalid_code", "unknown pairing code")
        val deviceId = "dev-" + (devices.size + 1)
        val token = UUID.randomUUID().toString()
        devices[deviceId] = token to childId
        return JSONObject().put("device_id", deviceId).put("device_token", token)
    }

    /** The child of a device whose token matches; any other token is refused as invalid_token. */
    private fun auth(p: JSONObject): String {
        val device = devices[p.optString("p_device_id", "")]
        if (device == null || device.first != p.optString("p_token", ""))
            throw RpcError(401, "invalid_token", "invalid device token")
        return device.second
    }

    private fun settings(childId: String): JSONObject = children.getJSONObject(childId)

    private fun sync(childId: String): JSONObject {
        val s = settings(childId)
        val pending = JSONArray()
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            if (m.optString("child_id") != childId || m.getString("id") in answers) continue
            pending.put(JSONObject().put("id", m.getString("id")).put("kind", m.getString("kind"))
                .put("body", m.optString("body", "")).put("minutes", m.opt("minutes") ?: JSONObject.NULL)
                .put("state", m.optString("state", "pending")))
        }
        val out = JSONObject().put("messages", pending).put("child_id", childId)
            .put("date", LocalDate.now().toString())
        for (key in listOf("grade_group", "limit_schedule", "device_config", "quiz_settings", "session_config",
                "remote_locked", "extra_minutes", "deduct_minutes")) out.put(key, s.opt(key) ?: JSONObject.NULL)
        return out
    }

    private fun grade(childId: String, answered: JSONArray): JSONObject {
        val correctById = HashMap<String, Int>()
        val questions = currentPack().getJSONArray("questions")
        for (i in 0 until questions.length()) {
            val q = questions.getJSONObject(i)
            correctById[q.get("id").toString()] = q.optInt("correct", -1)
        }
        var correct = 0
        for (i in 0 until answered.length()) {
            val a = answered.optJSONObject(i) ?: continue
            val right = correctById[a.opt("q")?.toString()] ?: continue
            if (right in 0..3 && a.optString("c", "") == "ABCD"[right].toString()) correct++
        }
        val qs = settings(childId).optJSONObject("quiz_settings") ?: JSONObject()
        val max = qs.optInt("max_attempts_per_day", 4)
        val perReward = qs.optInt("correct_per_reward", 0)
        val day = quizDays.getOrPut(childId + "|" + LocalDate.now()) { IntArray(2) }
        val earned = if (day[0] < max && perReward > 0) correct / perReward * qs.optInt("minutes_per_reward", 0) else 0
        day[0]++
        day[1] += earned
        return JSONObject().put("correct_count", correct).put("earned_minutes", earned)
            .put("attempts_left", maxOf(0, max - day[0])).put("earned_today_minutes", day[1])
            .put("attempts_today", day[0])
    }

    /** The pack that latest.json points at, as the app downloads it. */
    private fun currentPack(): JSONObject {
        val packs = File(root, "storage/quiz-packs")
        val latest = JSONObject(File(packs, "latest.json").readText())
        return JSONObject(File(packs, latest.getString("url")).readText())
    }

    private fun createRequest(childId: String, minutes: Int): JSONObject {
        if (childId in pendingRequests) return JSONObject().put("ok", false)
        pendingRequests[childId] = minutes
        return JSONObject().put("ok", true)
    }

    private fun answer(childId: String, messageId: String, answer: String): JSONObject {
        val known = (0 until messages.length()).any {
            messages.getJSONObject(it).let { m -> m.getString("id") == messageId && m.optString("child_id") == childId }
        }
        if (!known) throw RpcError(404, "unknown_message", "no such message: $messageId")
        answers[messageId] = answer
        return JSONObject().put("ok", true)
    }

    companion object {
        private const val RPC_PREFIX = "/rest/v1/rpc/"
        private const val STORAGE_PREFIX = "/storage/v1/object/public/"
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8787
    val stub = BackendStub(File(args.getOrNull(1) ?: "stubs"))
    println("Backend stand-in on http://127.0.0.1:" + stub.start(port) + " (set -Dytime.backend to this address)")
    Thread.currentThread().join()
}
