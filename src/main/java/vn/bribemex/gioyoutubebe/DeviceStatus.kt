package vn.bribemex.gioyoutubebe

object DeviceStatus {

    enum class SessionBlock { BREAK, SESSIONS_DONE }

    /**
     * Resolve the single reason a reel is blocked, as reported in the device status.
     * Priority is remote > timed_lock > quiet > session-phase > daily-limit.
     * Returns null when none of these applies.
     */
    fun resolveBlockReason(
        remoteLocked: Boolean,
        sessionBlock: SessionBlock?,
        dailyExhausted: Boolean,
        timedLocked: Boolean = false,
        quietBlocked: Boolean = false,
    ): Reason? = when {
        // Branch order is the priority. For example, a remote lock together with an exhausted
        // daily limit reports REMOTE, not LIMIT.
        remoteLocked -> Reason.REMOTE
        timedLocked -> Reason.TIMED_LOCK
        quietBlocked -> Reason.QUIET
        sessionBlock == SessionBlock.BREAK -> Reason.BREAK
        sessionBlock == SessionBlock.SESSIONS_DONE -> Reason.SESSIONS_DONE
        // The daily limit shows only when no lock, quiet period or session block applies. A null
        // sessionBlock falls through to here.
        dailyExhausted -> Reason.LIMIT
        else -> null
    }

    /**
     * Reported session phase ("ready"/"in_session"/"break"/"done") for the status push.
     * Engine off or no phase → null. "done" overrides once all sessions are used.
     */
    fun resolveSessionPhase(engineOn: Boolean, phase: SessionLogic.Phase?, allSessionsUsed: Boolean): String? = when {
        // When the engine is off, the result is null even if all sessions are used.
        !engineOn || phase == null -> null
        // This check comes before the phase mapping, so "done" wins even while the phase is
        // IN_SESSION or BREAK.
        allSessionsUsed -> "done"
        else -> when (phase) {
            SessionLogic.Phase.READY -> "ready"
            SessionLogic.Phase.IN_SESSION -> "in_session"
            SessionLogic.Phase.BREAK -> "break"
        }
    }

    /**
     * The wire string is what the status push carries in "block_reason", so renaming a constant is
     * safe but changing its string is not.
     */
    enum class Reason(val wire: String) {
        LIMIT("limit"),
        REMOTE("remote"),
        BREAK("break"),
        SESSIONS_DONE("sessions_done"),
        TIMED_LOCK("timed_lock"),
        QUIET("quiet"),
    }

    data class Snapshot(
        val monitoring: Boolean,
        val remoteLocked: Boolean,
        val unlockedToday: Boolean,
        val blockedNow: Boolean,
        val blockReason: Reason?,
        val breakUntilMs: Long?,
        val sessionPhase: String?,
        val usedMinToday: Int,
        val limitMinToday: Int,
        val appVersion: String,
        val currentPackage: String? = null,
        val currentAppName: String? = null,
        // Timed self-lock end (epoch ms).
        val timedUntilMs: Long? = null,
        // Lock / unlock window ends (epoch ms).
        val lockUntilMs: Long? = null,
        val unlockUntilMs: Long? = null,
        // Quiz-unlock mode in effect.
        val quizMode: String? = null,
        // Free-browse window end (epoch ms).
        val sessionUntilMs: Long? = null,
        // Free-browse window length (seconds).
        val sessionBudgetSec: Int? = null,
        // Two-layer allowance: the base fund and the reward layer, each with its used amount.
        val fundLimitMin: Int? = null,
        val fundUsedMin: Int? = null,
        val rewardEarnedMin: Int? = null,
        val rewardUsedMin: Int? = null,
        // Seconds used in the current session, per layer.
        val sessionFundSec: Int? = null,
        val sessionRewardSec: Int? = null,
        // Whether the lock screen is set up on this device.
        val lockScreenReady: Boolean = false,
    ) {
        /**
         * linkedMapOf keeps insertion order, so keys go out in the order listed here. Null fields
         * stay in the map as explicit null entries instead of being dropped.
         */
        fun toWireMap(): Map<String, Any?> = linkedMapOf(
            "monitoring" to monitoring,
            "remote_locked" to remoteLocked,
            "unlocked_today" to unlockedToday,
            "blocked_now" to blockedNow,
            "block_reason" to blockReason?.wire,
            "break_until_ms" to breakUntilMs,
            "session_phase" to sessionPhase,
            "used_min_today" to usedMinToday,
            "limit_min_today" to limitMinToday,
            "app_version" to appVersion,
            "current_package" to currentPackage,
            "current_app_name" to currentAppName,
            "timed_until_ms" to timedUntilMs,
            "lock_until_ms" to lockUntilMs,
            "unlock_until_ms" to unlockUntilMs,
            "quiz_mode" to quizMode,
            "session_until_ms" to sessionUntilMs,
            "session_budget_sec" to sessionBudgetSec,
            "fund_limit_min" to fundLimitMin,
            "fund_used_min" to fundUsedMin,
            "reward_earned_min" to rewardEarnedMin,
            "reward_used_min" to rewardUsedMin,
            "session_fund_sec" to sessionFundSec,
            "session_reward_sec" to sessionRewardSec,
            "lock_screen_ready" to lockScreenReady,
        )
    }
}
