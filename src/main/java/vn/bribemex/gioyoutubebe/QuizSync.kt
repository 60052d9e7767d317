package vn.bribemex.gioyoutubebe

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network glue for the quiz feature: downloads the static question pack from the public
 * `quiz-packs` bucket (via the `latest.json` pointer) and submits/grades attempts through
 * the `rpc_submit_quiz` RPC. A failed background refresh leaves the cached pack/state
 * untouched so the quiz can still run offline.
 */
object QuizSync {

    /** Minimum interval between pack-freshness checks. */
    const val REFRESH_INTERVAL_MS: Long = 15 * 60 * 1000 // 15 minutes

    /**
     * One thread runs refreshes in order, so overlapping calls never download and save a pack at
     * the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Fetch the latest pack at most once per [REFRESH_INTERVAL_MS] and only when paired.
     * The network work runs on a background thread. Safe to call liberally.
     */
    fun maybeRefresh(context: Context) {
        val app = context.applicationContext
        try {
            if (!RemoteStore.isPaired(app)) return
            val now = System.currentTimeMillis()
            // The initial 0 lets the first call through. Example: a check 10 minutes ago is
            // skipped.
            if (now - QuizStore.latestCheckMs(app) < REFRESH_INTERVAL_MS) return
            // Mark the check before the network call so a failing fetch doesn't retry
            // in a tight loop.
            QuizStore.markLatestCheck(app)
            executor.execute {
                try {
                    refreshNow(app)
                } catch (e: Exception) {
                    // Best-effort — keep any previously cached pack, try again next interval.
                }
            }
        } catch (e: Exception) {
            // Best-effort
        }
    }

    /**
     * Fetch `latest.json` and, if it points at a version newer than what's cached,
     * download that pack and replace the cache. Returns true when the
     * cache now holds a usable pack. Blocking — call from a background thread.
     */
    fun refreshNow(context: Context): Boolean {
        val latest = JSONObject(fetchText(RemoteConfig.host("https://quizbackend.example") + "/storage/v1/object/public/quiz-packs/latest.json"))
        val version = latest.optInt("version", -1)
        // A missing or negative version leaves the cache untouched; the result only reports
        // whether a pack is already held.
        if (version < 0) return QuizStore.hasPack(context)
        // An equal version is not refetched.
        if (version <= QuizStore.packVersion(context)) return QuizStore.hasPack(context)
        val url = latest.optString("url", "")
        if (url.isEmpty()) return QuizStore.hasPack(context)
        val rawJson = fetchText(RemoteConfig.quizPackUrl(url))
        // Bad JSON throws here, before savePack, so a corrupt download never replaces the cache.
        val pack = JSONObject(rawJson)
        val questions = pack.optJSONArray("questions")
        if (questions == null || questions.length() == 0) {
            // Empty pack — keep whatever we had.
            return QuizStore.hasPack(context)
        }
        // The pack's own version wins over latest.json's, and it is the one later comparisons use.
        val packVersion = if (pack.has("version")) pack.optInt("version", version) else version
        QuizStore.savePack(context, rawJson, packVersion)
        // Warm the image cache so the question images are available offline.
        try {
            val files = ArrayList<String>()
            for (i in 0 until questions.length()) {
                val q = questions.optJSONObject(i) ?: continue
                files.addAll(QuizImages.filesOf(q))
            }
            // Runs after the pack is saved, so an image failure never undoes the saved pack.
            if (files.isNotEmpty()) QuizImages.prefetch(context, files)
        } catch (_: Exception) {
            // best-effort
        }
        return true
    }

    /**
     * Submit one attempt. Returns the RPC's JSON grading result, or null when it couldn't
     * be delivered, in which case the caller may queue the attempt via
     * [QuizStore.addPendingAttempt]. Blocking — call from a background thread.
     */
    fun submitAttempt(
        context: Context,
        deviceId: String,
        token: String,
        packVersion: Int,
        answers: JSONArray
    ): JSONObject? {
        return try {
            val params = JSONObject()
                .put("p_device_id", deviceId)
                .put("p_token", token)
                .put("p_pack_version", packVersion)
                .put("p_answers", answers)
            val raw = RemoteConfig.rpc("rpc_submit_quiz", params)
            val result = JSONObject(raw)
            // Counters are stored before returning, so callers reading QuizStore afterwards see
            // this grading.
            applyGrading(context, result)
            result
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Grade queued offline attempts one at a time, oldest first, until the queue is
     * empty or the first failed delivery — a failed attempt is left in the queue for
     * the next try. Blocking — call from a background thread.
     *
     * An invalid-token error from the RPC is rethrown to the caller.
     */
    fun submitPending(context: Context, deviceId: String, token: String) {
        var guard = 0
        // At most 50 submissions per call, so a queue that keeps refilling can't loop forever.
        while (guard++ < 50) { // sanity cap
            val pending = QuizStore.pendingAttempts(context)
            if (pending.length() == 0) return
            val head = pending.optJSONObject(0) ?: return
            val answers = head.optJSONArray("answers") ?: JSONArray()
            val packVersion = head.optInt("pack_version", 0)
            val params = JSONObject()
                .put("p_device_id", deviceId)
                .put("p_token", token)
                .put("p_pack_version", packVersion)
                .put("p_answers", answers)
            val raw = try {
                RemoteConfig.rpc("rpc_submit_quiz", params)
            } catch (e: Exception) {
                if (RemoteConfig.isInvalidTokenError(e)) throw e
                // Any other error stops the loop with the head still queued; later entries wait
                // behind it to keep the order.
                return // transient — keep the attempt queued for next time
            }
            try {
                applyGrading(context, JSONObject(raw))
            } catch (_: Exception) {
                // Response unparseable — the attempt was delivered, so the entry is still dropped.
            }
            // Removes the same index-0 entry read at the top of this pass.
            QuizStore.removeOldestPendingAttempt(context)
        }
    }

    private fun applyGrading(context: Context, result: JSONObject) {
        val earned = result.optInt("earned_today_minutes", -1)
        val attempts = result.optInt("attempts_today", -1)
        // -1 marks a missing field. If only one field is present, the other keeps its stored
        // value, and the max-merge stops either from dropping.
        if (earned >= 0 || attempts >= 0) {
            QuizStore.setServerCounters(
                context,
                if (earned >= 0) earned else QuizStore.earnedTodayMinutes(context),
                if (attempts >= 0) attempts else QuizStore.serverAttemptsToday(context)
            )
        }
    }

    private fun fetchText(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 12_000
            val code = conn.responseCode
            // A non-2xx status throws, so refreshNow fails, maybeRefresh swallows the error, and
            // the cache stays as it was.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
