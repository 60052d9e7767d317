package vn.bribemex.gioyoutubebe

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/**
 * Decides what an approved quota request does on this device and remembers
 * the outcome per message id, so the child-facing text can describe it:
 *  - revive the live break with the granted minutes ("revived");
 *  - break has no room left or nothing was added ("break_full");
 *  - no minutes, service off, no active config or not in a break ("plain").
 *
 * Idempotent per message id: each approved request is decided once.
 */
object RequestApproval {

    private const val PREFS = "ytime_approval"
    private const val KEY_SEEN_IDS = "seen_ids"
    private const val KEY_OUTCOME_PREFIX = "outcome_"

    private const val OUTCOME_PLAIN = "plain"
    private const val OUTCOME_REVIVED = "revived"
    private const val OUTCOME_BREAK_FULL = "break_full"

    /** Ids remembered for dedupe; older ones and their outcomes are dropped. */
    private const val MAX_REMEMBERED = 40

    /**
     * Decide the consequence of every not-yet-seen approved request in
     * [messages] and persist it next to the id. Never throws.
     */
    fun process(context: Context, messages: List<MessagePopup.Message>) {
        try {
            val app = context.applicationContext
            for (m in messages) {
                if (m.kind != "request") continue
                if (m.state != "approved") continue
                // Checked before deciding, so a grant is applied at most once per id while that id
                // stays remembered.
                if (isSeen(app, m.id)) continue
                val outcome = decide(app, m)
                // Plain outcomes are recorded too, so those requests are not decided again later.
                markSeen(app, m.id, outcome)
            }
        } catch (e: Exception) {
        }
    }

    private fun decide(context: Context, m: MessagePopup.Message): String {
        // A missing minutes value counts as 0, so the outcome is plain.
        val minutes = m.minutes ?: 0
        if (minutes <= 0) return OUTCOME_PLAIN
        if (!Store.isServiceEnabled(context)) return OUTCOME_PLAIN
        // no active config: nothing to revive against
        val cfg = try {
            SessionStore.activeConfig(context)
        } catch (e: Exception) {
            null
        } ?: return OUTCOME_PLAIN
        return try {
            // Load, revive and save happen under one lock so other state writers cannot interleave
            // with the change.
            SessionStore.withStateLock {
                val now = System.currentTimeMillis()
                val s = SessionStore.loadState(context, now)
                when (s.phase) {
                    SessionLogic.Phase.BREAK -> {
                        // no room left in the break
                        if (SessionLogic.reviveRoomSec(s, cfg) <= 0) OUTCOME_BREAK_FULL
                        else {
                            SessionStore.adoptParentBaseline(context)
                            // Minutes become seconds, e.g. 15 → 900.
                            val added = SessionLogic.reviveWithGrant(s, cfg, minutes * 60)
                            // Zero seconds added means nothing fit, which is shown as break_full
                            // rather than plain.
                            if (added > 0) {
                                SessionStore.saveState(context, s)
                                OUTCOME_REVIVED
                            } else OUTCOME_BREAK_FULL
                        }
                    }
                    else -> OUTCOME_PLAIN
                }
            }
        } catch (e: Exception) {
            OUTCOME_PLAIN
        }
    }

    /**
     * The child-facing text for a decided approval, or null when the outcome
     * is plain or unknown.
     */
    fun approvedBodyText(context: Context, m: MessagePopup.Message): String? {
        val min = m.minutes ?: 0
        val outcome = try {
            outcomeOf(context, m.id)
        } catch (e: Exception) {
            null
        }
        return when (outcome) {
            OUTCOME_REVIVED ->
                "Được duyệt +${min}′ — xem tiếp ngay nhé!"
            OUTCOME_BREAK_FULL ->
                "Được duyệt +${min}′ vào quỹ hôm nay. Đợt xem vừa rồi đã đầy nên chưa xem tiếp ngay được — số phút này nằm trong quỹ hôm nay nhé."
            else -> null
        }
    }

    // ---- dedupe store --------------------------------------------------

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun seenIds(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_SEEN_IDS, null) ?: return emptyList()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optString(it, "").ifEmpty { null } }
        } catch (e: Exception) {
            // Unparseable stored ids read as empty, so every approved request counts as unseen.
            emptyList()
        }
    }

    private fun isSeen(context: Context, id: String): Boolean = id in seenIds(context)

    /** The decide() verdict recorded for [id] ("revived"/"break_full"/"plain"), or null if unseen. */
    private fun outcomeOf(context: Context, id: String): String? =
        prefs(context).getString(KEY_OUTCOME_PREFIX + id, null)

    private fun markSeen(context: Context, id: String, outcome: String) {
        val ids = seenIds(context).toMutableList()
        // A repeated id keeps its place and is not appended twice.
        if (id !in ids) ids.add(id)
        val ed = prefs(context).edit()
        while (ids.size > MAX_REMEMBERED) {
            // The evicted id's outcome is removed in the same edit, so approvedBodyText returns
            // null for it from then on.
            ed.remove(KEY_OUTCOME_PREFIX + ids.removeAt(0))
        }
        ed.putString(KEY_SEEN_IDS, JSONArray(ids).toString())
        // The current id was appended last, so the trimming above never removes its own outcome.
        ed.putString(KEY_OUTCOME_PREFIX + id, outcome)
        ed.apply()
    }
}
