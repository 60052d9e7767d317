package vn.bribemex.gioyoutubebe

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local (offline) state for the quiz feature, kept in its own "ytime_quiz" prefs file.
 *
 * Holds:
 *   - the downloaded static quiz pack (question bank), cached as raw JSON so it
 *     survives restarts and works offline once downloaded
 *   - the per-day grading counters (earned minutes, attempts) last reported by the server
 *   - a queue of attempts answered while offline, to be graded when connectivity returns
 *   - the marker of the last pack-freshness check
 */
object QuizStore {

    private const val PREFS = "ytime_quiz"

    private const val KEY_PACK_JSON = "pack_json"
    private const val KEY_PACK_VERSION = "pack_version"
    private const val KEY_PACK_FETCHED_MS = "pack_fetched_ms"
    private const val KEY_COUNTERS_DATE = "counters_date"
    private const val KEY_EARNED_TODAY = "earned_today_minutes"
    private const val KEY_ATTEMPTS_TODAY = "attempts_today"
    private const val KEY_PENDING_JSON = "pending_attempts_json" // JSONArray: [{pack_version, date, answers}]
    private const val KEY_LATEST_CHECK_MS = "latest_check_ms"
    private const val KEY_SETTINGS_JSON = "quiz_settings_json" // quiz settings JSON

    // If the settings omit these, assume the defaults (4 attempts x 10 questions).
    const val DEFAULT_QUESTIONS_PER_ATTEMPT = 10
    const val DEFAULT_MAX_ATTEMPTS_PER_DAY = 4

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Static pack (question bank) ----

    fun hasPack(context: Context): Boolean {
        val json = prefs(context).getString(KEY_PACK_JSON, null)
        // An empty stored string counts as no pack, the same as an absent key.
        return !json.isNullOrEmpty()
    }

    fun packJson(context: Context): String? = prefs(context).getString(KEY_PACK_JSON, null)

    /**
     * Zero when nothing is cached, so any pack version of 1 or more counts as newer in refreshNow.
     */
    fun packVersion(context: Context): Int = prefs(context).getInt(KEY_PACK_VERSION, 0)

    fun packFetchedMs(context: Context): Long = prefs(context).getLong(KEY_PACK_FETCHED_MS, 0L)

    fun savePack(context: Context, rawJson: String, version: Int) {
        prefs(context).edit()
            .putString(KEY_PACK_JSON, rawJson)
            .putInt(KEY_PACK_VERSION, version)
            .putLong(KEY_PACK_FETCHED_MS, System.currentTimeMillis())
            .apply()
    }

    // ---- Latest-pack freshness check (at most once per 15 minutes) ----

    fun latestCheckMs(context: Context): Long = prefs(context).getLong(KEY_LATEST_CHECK_MS, 0L)

    fun markLatestCheck(context: Context) {
        prefs(context).edit().putLong(KEY_LATEST_CHECK_MS, System.currentTimeMillis()).apply()
    }

    // ---- Quiz settings ----

    /** Store the quiz settings JSON (null or blank clears it). */
    fun saveQuizSettings(context: Context, rawJson: String?) {
        val editor = prefs(context).edit()
        if (rawJson.isNullOrBlank()) editor.remove(KEY_SETTINGS_JSON) else editor.putString(KEY_SETTINGS_JSON, rawJson)
        editor.apply()
    }

    fun quizSettings(context: Context): JSONObject? {
        val raw = prefs(context).getString(KEY_SETTINGS_JSON, null) ?: return null
        // Malformed stored JSON reads as no settings, so every getter below falls back to its
        // default.
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    /** Whether quiz mode is enabled for this device. Defaults to off. */
    fun quizEnabled(context: Context): Boolean = quizSettings(context)?.optBoolean("enabled", false) ?: false

    /** Questions per attempt (defaults to 10 if unset), kept within 1..50. */
    fun questionsPerAttempt(context: Context): Int =
        (quizSettings(context)?.optInt("questions_per_attempt", DEFAULT_QUESTIONS_PER_ATTEMPT)
            ?: DEFAULT_QUESTIONS_PER_ATTEMPT).coerceIn(1, 50)

    /** Max attempts per day (defaults to 4 if unset). 0 = attempts disabled for the day. */
    fun maxAttemptsPerDay(context: Context): Int =
        (quizSettings(context)?.optInt("max_attempts_per_day", DEFAULT_MAX_ATTEMPTS_PER_DAY)
            ?: DEFAULT_MAX_ATTEMPTS_PER_DAY).coerceAtLeast(0)

    /** Subjects listed in the settings; empty when none are set. */
    fun subjects(context: Context): Set<String> {
        // The insertion-ordered set keeps the settings' order and drops duplicates; blank entries
        // are skipped.
        val out = linkedSetOf<String>()
        quizSettings(context)?.optJSONArray("subjects")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "").trim()
                if (s.isNotEmpty()) out.add(s)
            }
        }
        return out
    }

    /**
     * The configured topic groups, if any: `{ groupName -> subjects }`. Returns null
     * when none are configured (or the key is absent). A subject can belong to more
     * than one group.
     */
    fun groups(context: Context): Map<String, Set<String>>? {
        // Only an object value is read; a missing or non-object "groups" gives null.
        val obj = quizSettings(context)?.optJSONObject("groups") ?: return null
        val out = linkedMapOf<String, Set<String>>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val name = keys.next().trim()
            if (name.isEmpty()) continue
            // A group whose value isn't an array is skipped, and one with no non-blank subjects is
            // dropped below.
            val list = obj.optJSONArray(name) ?: continue
            val subs = linkedSetOf<String>()
            for (i in 0 until list.length()) {
                val s = list.optString(i, "").trim()
                if (s.isNotEmpty()) subs.add(s)
            }
            if (subs.isNotEmpty()) out[name] = subs
        }
        // Returns null rather than an empty map, so callers have one way to see "no groups".
        return if (out.isNotEmpty()) out else null
    }

    // ---- Grading counters (reported by the server) ----

    /**
     * Store the server's daily counters. Merges with the current same-day values taking
     * the max, so a stale/empty response can never LOWER counters already stored today.
     */
    fun setServerCounters(context: Context, earnedTodayMinutes: Int, attemptsToday: Int) {
        val today = Store.todayString()
        val p = prefs(context)
        // Counters from another day are replaced, not merged. For example, a stored 30 from
        // yesterday and a server 5 today gives 5.
        val sameDay = p.getString(KEY_COUNTERS_DATE, null) == today
        // Same day: a stored 20 with a server 15 keeps 20.
        val earned = if (sameDay) maxOf(p.getInt(KEY_EARNED_TODAY, 0), earnedTodayMinutes) else earnedTodayMinutes
        val attempts = if (sameDay) maxOf(p.getInt(KEY_ATTEMPTS_TODAY, 0), attemptsToday) else attemptsToday
        p.edit()
            .putString(KEY_COUNTERS_DATE, today)
            .putInt(KEY_EARNED_TODAY, earned.coerceAtLeast(0))
            .putInt(KEY_ATTEMPTS_TODAY, attempts.coerceAtLeast(0))
            .apply()
    }

    /**
     * NEW DAY: wipe this device's quiz attempt state locally — the daily counters and the
     * offline-attempt queue — so the next quiz starts clean, without waiting for a server
     * round-trip.
     */
    fun resetDayLocal(context: Context) {
        // Stamps today with zeros instead of removing the keys, so later same-day merges in
        // setServerCounters start from 0.
        prefs(context).edit()
            .putString(KEY_COUNTERS_DATE, Store.todayString())
            .putInt(KEY_EARNED_TODAY, 0)
            .putInt(KEY_ATTEMPTS_TODAY, 0)
            .remove(KEY_PENDING_JSON)
            .apply()
    }

    fun earnedTodayMinutes(context: Context): Int {
        val p = prefs(context)
        // Counters stamped with an earlier date read as 0, so a day rollover needs no explicit
        // reset before reading.
        if (p.getString(KEY_COUNTERS_DATE, null) != Store.todayString()) return 0
        return p.getInt(KEY_EARNED_TODAY, 0)
    }

    fun serverAttemptsToday(context: Context): Int {
        val p = prefs(context)
        if (p.getString(KEY_COUNTERS_DATE, null) != Store.todayString()) return 0
        return p.getInt(KEY_ATTEMPTS_TODAY, 0)
    }

    // ---- Pending (offline-answered) attempts ----

    fun pendingAttempts(context: Context): JSONArray {
        val raw = prefs(context).getString(KEY_PENDING_JSON, null) ?: return JSONArray()
        // An unparseable queue reads as empty, and the next add overwrites it.
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    fun addPendingAttempt(context: Context, packVersion: Int, answers: JSONArray) {
        val arr = pendingAttempts(context)
        arr.put(
            JSONObject()
                .put("pack_version", packVersion)
                .put("date", Store.todayString())
                .put("answers", answers)
        )
        prefs(context).edit().putString(KEY_PENDING_JSON, arr.toString()).apply()
    }

    fun removeOldestPendingAttempt(context: Context) {
        val arr = pendingAttempts(context)
        if (arr.length() == 0) return
        val rest = JSONArray()
        // Rebuilds the array without index 0. The queue is first-in-first-out, matching
        // submitPending, which always sends index 0.
        for (i in 1 until arr.length()) rest.put(arr.opt(i))
        prefs(context).edit().putString(KEY_PENDING_JSON, rest.toString()).apply()
    }

    /**
     * Attempts to count against today's limit: the server's known count plus any
     * queued-but-not-yet-graded attempts dated today.
     */
    fun attemptsKnownToday(context: Context): Int {
        var n = serverAttemptsToday(context)
        val today = Store.todayString()
        val arr = pendingAttempts(context)
        for (i in 0 until arr.length()) {
            // Only entries dated today count. Older queued attempts stay queued but don't use
            // today's allowance.
            if (arr.optJSONObject(i)?.optString("date", "") == today) n += 1
        }
        return n
    }

    /** Whether another quiz attempt is allowed today under the (locally cached) limit. */
    fun attemptsLeft(context: Context): Boolean {
        val max = maxAttemptsPerDay(context)
        // Example: max 4, with 2 from the server and 1 queued today, gives 3 < 4, so it is
        // allowed. A max of 0 never allows.
        return max > 0 && attemptsKnownToday(context) < max
    }

    fun clear(context: Context) {
        // Also drops the cached pack and the last-check marker, so the quiz has no questions until
        // the next download.
        prefs(context).edit().clear().apply()
    }
}
