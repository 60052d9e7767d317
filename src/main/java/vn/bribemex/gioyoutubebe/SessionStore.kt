package vn.bribemex.gioyoutubebe

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Kho trạng thái RIÊNG cho hệ ngắt giờ (tách biệt Store/prefs của hệ liên tục).
 * Toàn bộ truy cập trạng thái đi qua khoá STATE_LOCK: trừ, cấp phiên, lưu là
 * một đơn vị nguyên tử.
 */
object SessionStore {

    private const val PREFS = "ytime_session"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val STATE_LOCK = Any()

    /** Mọi cập nhật liên quan trạng thái phiên đi vào đây. */
    fun <T> withStateLock(block: () -> T): T = synchronized(STATE_LOCK) { block() }

    /** Lưu JSON cấu hình "phiên" đang áp dụng; null/rỗng thì xoá. */
    fun saveConfigJson(context: Context, rawJson: String?) {
        val editor = prefs(context).edit()
        // A blank string removes the config, the same as null.
        if (rawJson.isNullOrBlank()) editor.remove(KEY_CONFIG_JSON)
        else editor.putString(KEY_CONFIG_JSON, rawJson)
        editor.apply()
    }

    /** Cấu hình phiên đang áp dụng; null = tắt/chưa cấu hình → vận hành liên tục. */
    fun activeConfig(context: Context): SessionLogic.Config? {
        val raw = prefs(context).getString(KEY_CONFIG_JSON, null) ?: return null
        // Malformed JSON is treated as "not configured".
        val o = try { JSONObject(raw) } catch (_: Exception) { return null }
        if (!o.optBoolean("enabled", false)) return null
        val n = o.optInt("sessions_per_day", 0)
        val minutes = o.optInt("minutes_per_session", 0)
        // Any out-of-range count or length disables sessions (null), so the app runs in continuous
        // mode.
        if (n !in 1..24 || minutes !in 1..600) return null
        // Trần phiên: ngoài khoảng hợp lệ thì mặc định gấp đôi số phút mỗi phiên.
        val capRaw = o.optInt("session_cap_minutes", 0)
        // The cap is never below minutes_per_session. E.g. cap 45 with 60 minutes gives 60; cap
        // missing with 30 minutes gives 60.
        val cap = if (capRaw in 1..1440) maxOf(capRaw, minutes) else minutes * 2
        val breakMinutes = run {
            val x = o.optInt("break_minutes", 30)
            // 0 is a valid break; values outside 0..720 fall back to 30.
            if (x in 0..720) x else 30
        }
        return SessionLogic.Config(n, minutes, cap, breakMinutes)
    }

    /** Nạp trạng thái phiên; ensureDay làm mới khi sang ngày. */
    fun loadState(context: Context, nowMs: Long): SessionLogic.State = synchronized(STATE_LOCK) {
        val p = prefs(context)
        val s = SessionLogic.State().apply {
            date = p.getString(KEY_DATE, "") ?: ""
            sessionsStarted = p.getInt(KEY_STARTED, 0)
            // An unknown stored phase name falls back to READY.
            phase = try {
                SessionLogic.Phase.valueOf(
                    p.getString(KEY_PHASE, SessionLogic.Phase.READY.name) ?: SessionLogic.Phase.READY.name
                )
            } catch (_: Exception) { SessionLogic.Phase.READY }
            budgetSec = p.getInt(KEY_BUDGET_SEC, 0)
            fundPartSec = p.getInt(KEY_FUND_PART_SEC, 0)
            rewardPartSec = p.getInt(KEY_REWARD_PART_SEC, 0)
            usedSec = p.getInt(KEY_USED_SEC, 0)
            breakUntilMs = p.getLong(KEY_BREAK_UNTIL_MS, 0L)
            idleSinceMs = p.getLong(KEY_IDLE_SINCE_MS, 0L)
        }
        // Day rollover runs before the phase refresh, so the phase is computed on the renewed
        // state.
        SessionLogic.ensureDay(s, Store.todayString())
        SessionLogic.refreshPhase(s, nowMs)
        return s
    }

    /**
     * All fields go in one editor and one apply, so they are written together.
     */
    fun saveState(context: Context, state: SessionLogic.State) = synchronized(STATE_LOCK) {
        prefs(context).edit()
            .putString(KEY_DATE, state.date)
            .putInt(KEY_STARTED, state.sessionsStarted)
            .putString(KEY_PHASE, state.phase.name)
            .putInt(KEY_BUDGET_SEC, state.budgetSec)
            .putInt(KEY_FUND_PART_SEC, state.fundPartSec)
            .putInt(KEY_REWARD_PART_SEC, state.rewardPartSec)
            .putInt(KEY_USED_SEC, state.usedSec)
            .putLong(KEY_BREAK_UNTIL_MS, state.breakUntilMs)
            .putLong(KEY_IDLE_SINCE_MS, state.idleSinceMs)
            .apply()
    }

    /**
     * Tra cứu UX: còn được xem chứ? Không cấu hình phiên → có. Đang phiên còn
     * dư → có. Đang nghỉ → không. Sẵn sàng → có nếu còn phiên hoặc còn quỹ
     * thưởng; hết cả hai → không.
     */
    fun mayWatchNow(context: Context): Boolean {
        val cfg = activeConfig(context) ?: return true
        // This state is read but never saved here, so any change made while loading is not
        // persisted.
        val s = loadState(context, System.currentTimeMillis())
        return when (s.phase) {
            SessionLogic.Phase.IN_SESSION -> SessionLogic.sessionRemainingSec(s) > 0
            SessionLogic.Phase.BREAK -> false
            SessionLogic.Phase.READY ->
                SessionLogic.sessionsLeft(s, cfg) > 0 ||
                    Store.rewardBalanceSeconds(context) > 0
        }
    }

    /**
     * Nhịp đo: phút cộng mới của bố → extendWithGrant; XP mới → thưởng. Mốc
     * nền tính theo từng NGÀY: lần chạy đầu / sang ngày mới chỉ ghi mốc
     * rồi thoát. Mốc được cập nhật theo mức thật mỗi khi có thay đổi.
     */
    fun routeNewEvents(context: Context, state: SessionLogic.State,
                       config: SessionLogic.Config) = synchronized(STATE_LOCK) {
        val today = Store.todayString()
        val currentParent = Store.parentExtraMinutes(context)
        // If the quiz total cannot be read, this tick routes nothing and keeps the baselines, so the
        // next tick measures both totals from them.
        val currentQuiz = try { QuizStore.earnedTodayMinutes(context) } catch (_: Exception) { return@synchronized }
        val p = prefs(context)
        // Baselines are kept per day. On the first run, or the first tick of a new day, the
        // current totals are only recorded and nothing is granted, so minutes earned earlier that
        // day are not counted as new.
        if (p.getString(KEY_BASELINE_DATE, null) != today) {
            p.edit()
                .putString(KEY_BASELINE_DATE, today)
                .putInt(KEY_PARENT_BASELINE_MIN, currentParent)
                .putInt(KEY_QUIZ_BASELINE_MIN, currentQuiz)
                .apply()
            return@synchronized
        }
        // A missing baseline defaults to the current value, which gives a delta of zero.
        val parentBase = p.getInt(KEY_PARENT_BASELINE_MIN, currentParent)
        val quizBase = p.getInt(KEY_QUIZ_BASELINE_MIN, currentQuiz)

        if (currentParent > parentBase) {
            SessionLogic.extendWithGrant(state, config, (currentParent - parentBase) * 60)
        }
        // XP mới: trước hết thử hồi phục phiên bằng thưởng; không hồi được gì
        // thì cộng thêm vào phiên dưới dạng thưởng.
        if (currentQuiz > quizBase) {
            // Minutes become seconds, e.g. 5 new minutes → 300.
            val deltaSec = (currentQuiz - quizBase) * 60
            // Only when reviveWithReward reports nothing (<= 0) is the same delta added to the
            // session as a reward, so one XP delta is never applied twice.
            val revived = SessionLogic.reviveWithReward(state, config, deltaSec)
            if (revived <= 0) SessionLogic.extendWithReward(state, config, deltaSec)
        }

        // Baselines follow the real totals, downward too, so a later rise is measured from the
        // lower value.
        if (currentParent != parentBase || currentQuiz != quizBase) {
            p.edit()
                .putInt(KEY_PARENT_BASELINE_MIN, currentParent)
                .putInt(KEY_QUIZ_BASELINE_MIN, currentQuiz)
                .apply()
        }
    }

    /**
     * Lấy tổng phút ba mẹ cộng hiện tại làm mốc nền, để phút đã dùng nối lại phiên không bị
     * routeNewEvents cộng thêm lần nữa.
     */
    fun adoptParentBaseline(context: Context) = synchronized(STATE_LOCK) {
        prefs(context).edit().putInt(KEY_PARENT_BASELINE_MIN, Store.parentExtraMinutes(context)).apply()
    }

    /** Gỡ sạch kho "phiên": cấu hình + trạng thái phiên + mốc nền. */
    fun clear(context: Context) = synchronized(STATE_LOCK) { prefs(context).edit().clear().apply() }

    /**
     * Bỏ sổ phiên + mốc nền để ngày mới tự tính lại. Không động tới cấu hình
     * JSON của phiên.
     */
    fun resetDayLocal(context: Context) = synchronized(STATE_LOCK) {
        // KEY_CONFIG_JSON is not removed, so the session config survives.
        prefs(context).edit()
            .remove(KEY_DATE)
            .remove(KEY_STARTED)
            .remove(KEY_PHASE)
            .remove(KEY_BUDGET_SEC)
            .remove(KEY_FUND_PART_SEC)
            .remove(KEY_REWARD_PART_SEC)
            .remove(KEY_USED_SEC)
            .remove(KEY_BREAK_UNTIL_MS)
            .remove(KEY_IDLE_SINCE_MS)
            .remove(KEY_PARENT_BASELINE_MIN)
            .remove(KEY_QUIZ_BASELINE_MIN)
            .remove(KEY_BASELINE_DATE)
            .apply()
    }

    private const val KEY_CONFIG_JSON = "session_config_json"
    private const val KEY_DATE = "date"
    private const val KEY_STARTED = "sessions_started"
    private const val KEY_PHASE = "phase"
    private const val KEY_BUDGET_SEC = "budget_sec"
    private const val KEY_FUND_PART_SEC = "fund_part_sec"
    private const val KEY_REWARD_PART_SEC = "reward_part_sec"
    private const val KEY_USED_SEC = "used_sec"
    private const val KEY_BREAK_UNTIL_MS = "break_until_ms"
    private const val KEY_IDLE_SINCE_MS = "idle_since_ms"
    private const val KEY_PARENT_BASELINE_MIN = "parent_baseline_min"
    private const val KEY_QUIZ_BASELINE_MIN = "quiz_baseline_min"
    private const val KEY_BASELINE_DATE = "baseline_date"
}
