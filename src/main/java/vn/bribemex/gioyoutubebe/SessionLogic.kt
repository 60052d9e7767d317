package vn.bribemex.gioyoutubebe

/**
 * Object SessionLogic — luật "phiên xem": mỗi ngày có một số lượt phiên, mỗi phiên có ngân sách giây
 * (phần từ quỹ ngày + phần từ thưởng, kẹp theo trần phiên), hết ngân sách thì nghỉ. Các hàm đều thuần,
 * chỉ đọc/ghi [State] theo [Config] truyền vào.
 */
object SessionLogic {

    enum class Phase { READY, IN_SESSION, BREAK }

    class State {
        var date: String = ""
        var sessionsStarted: Int = 0
        var phase: Phase = Phase.READY
        /** Thời điểm hết nghỉ (ms). 0 = không nghỉ. */
        var breakUntilMs: Long = 0L
        /** Tổng số giây của phiên hiện tại. */
        var budgetSec: Int = 0
        /** Phần giây của phiên lấy từ quỹ ngày. */
        var fundPartSec: Int = 0
        /** Phần giây của phiên lấy từ số dư thưởng. */
        var rewardPartSec: Int = 0
        /** Số giây đã xem trong phiên hiện tại. */
        var usedSec: Int = 0
        /** Mốc bắt đầu vắng mặt (ms); 0 = không vắng. */
        var idleSinceMs: Long = 0L
    }

    /** Các thông số cần để tính phiên. */
    data class Config(
        val sessionsPerDay: Int,
        val minutesPerSession: Int,
        val sessionCapMinutes: Int,
        val breakMinutes: Int,
    )

    /** Sang ngày mới thì xoá toàn bộ trạng thái hôm trước và về READY. */
    fun ensureDay(state: State, today: String) {
        /**
         * Any other date string, including the initial empty one, resets every field of the day.
         */
        if (state.date == today) return
        state.date = today
        state.sessionsStarted = 0
        state.phase = Phase.READY
        state.budgetSec = 0
        state.fundPartSec = 0
        state.rewardPartSec = 0
        state.usedSec = 0
        state.breakUntilMs = 0L
        state.idleSinceMs = 0L
    }

    /** Đã qua breakUntilMs → nghỉ xong, về READY. */
    fun refreshPhase(state: State, nowMs: Long) {
        // Reaching breakUntilMs exactly already ends the break.
        if (state.phase == Phase.BREAK && nowMs >= state.breakUntilMs) {
            state.phase = Phase.READY
            state.breakUntilMs = 0L
        }
    }

    /** Số lượt phiên còn lại hôm nay (không âm). */
    fun sessionsLeft(state: State, config: Config): Int =
        (config.sessionsPerDay - state.sessionsStarted).coerceAtLeast(0)

    /** Không ở trong phiên, hết lượt phiên và hết thưởng. */
    fun allSessionsUsed(state: State, config: Config, rewardBalanceSec: Int): Boolean =
        state.phase != Phase.IN_SESSION && sessionsLeft(state, config) <= 0 && rewardBalanceSec <= 0

    /**
     * Tách ngân sách phiên MỚI thành (phần quỹ, phần thưởng). Phần quỹ chỉ có khi còn lượt phiên và
     * kẹp theo số phút mỗi phiên; phần thưởng lấp phần còn lại tới trần phiên.
     */
    fun compose(state: State, config: Config, fundRemainingSec: Int, rewardBalanceSec: Int): Pair<Int, Int> {
        val cap = config.sessionCapMinutes * 60
        // The fund part needs a remaining session and is the smallest of minutesPerSession*60 and
        // fundRemainingSec, never negative. With a cap of 30, 20 min per session, 900 s of fund
        // and 2000 s of reward, this gives (900, 900).
        val fund = if (sessionsLeft(state, config) > 0)
            (config.minutesPerSession * 60).coerceAtMost(fundRemainingSec).coerceAtLeast(0) else 0
        // The reward part fills only what the fund part leaves under the cap. It is 0 once the
        // fund part reaches the cap.
        val reward = (cap - fund).coerceAtMost(rewardBalanceSec).coerceAtLeast(0)
        return fund to reward
    }

    /** Đang READY (sau khi cập nhật nghỉ) và phiên mới có ít nhất một giây. */
    fun mayStart(state: State, config: Config, nowMs: Long, fundRemainingSec: Int, rewardBalanceSec: Int): Boolean {
        // This mutates state: a finished break is switched back to READY here.
        refreshPhase(state, nowMs)
        if (state.phase != Phase.READY) return false
        val (fund, reward) = compose(state, config, fundRemainingSec, rewardBalanceSec)
        return fund + reward > 0
    }

    /** Bắt đầu phiên mới, sang IN_SESSION. Trả về ngân sách vừa dựng. */
    fun start(state: State, config: Config, fundRemainingSec: Int, rewardBalanceSec: Int): Int {
        // Phase and budget are not checked here, so a zero budget still enters IN_SESSION.
        val (fund, reward) = compose(state, config, fundRemainingSec, rewardBalanceSec)
        state.fundPartSec = fund
        state.rewardPartSec = reward
        state.budgetSec = fund + reward
        state.usedSec = 0
        state.idleSinceMs = 0L
        // Chỉ phiên có phần quỹ mới tính là một lượt.
        if (fund > 0) state.sessionsStarted++
        state.phase = Phase.IN_SESSION
        return state.budgetSec
    }

    /** Cộng giây được cấp vào PHẦN QUỸ của phiên đang chạy, kẹp theo trần phiên. Trả số giây cộng thật. */
    fun extendWithGrant(state: State, config: Config, grantSec: Int): Int {
        if (grantSec <= 0 || state.phase != Phase.IN_SESSION) return 0
        val cap = config.sessionCapMinutes * 60
        // room is never negative. With a cap of 1800 s and a budget of 1500 s, a 600 s grant adds
        // only 300.
        val room = (cap - state.budgetSec).coerceAtLeast(0)
        val add = grantSec.coerceAtMost(room).coerceAtLeast(0)
        state.fundPartSec += add
        state.budgetSec += add
        return add
    }

    /** Cộng giây thưởng vào PHẦN THƯỞNG của phiên đang chạy, kẹp theo trần phiên. Trả số giây cộng thật. */
    fun extendWithReward(state: State, config: Config, rewardSec: Int): Int {
        if (rewardSec <= 0 || state.phase != Phase.IN_SESSION) return 0
        val cap = config.sessionCapMinutes * 60
        val room = (cap - state.budgetSec).coerceAtLeast(0)
        val add = rewardSec.coerceAtMost(room).coerceAtLeast(0)
        state.rewardPartSec += add
        state.budgetSec += add
        return add
    }

    /** Chỗ trống để nối lại phiên: chỉ khi đang nghỉ vì đã xem hết ngân sách, tới trần phiên. */
    fun reviveRoomSec(state: State, config: Config): Int =
        if (state.phase != Phase.BREAK) 0
        else if (state.usedSec < state.budgetSec) 0
        else (config.sessionCapMinutes * 60 - state.budgetSec).coerceAtLeast(0)

    /**
     * Dùng thưởng để nối lại phiên đang nghỉ: cộng vào phần thưởng, kẹp theo [reviveRoomSec], rồi quay
     * lại IN_SESSION. Trả số giây cộng thật (0 = không nối được).
     */
    fun reviveWithReward(
        state: State, config: Config, rewardSec: Int,
    ): Int {
        if (rewardSec <= 0) return 0
        val room = reviveRoomSec(state, config)
        if (room <= 0) return 0
        val extra = rewardSec.coerceAtMost(room)
        state.rewardPartSec += extra
        state.budgetSec += extra
        if (state.phase == Phase.BREAK) {
            state.phase = Phase.IN_SESSION
            state.breakUntilMs = 0L
            state.idleSinceMs = 0L
        }
        return extra
    }

    /**
     * Dùng phút ba mẹ duyệt để nối lại phiên đang nghỉ: cộng vào phần quỹ, kẹp theo [reviveRoomSec], rồi
     * quay lại IN_SESSION. Trả số giây cộng thật (0 = không nối được).
     */
    fun reviveWithGrant(state: State, config: Config, grantSec: Int): Int {
        if (grantSec <= 0) return 0
        val room = reviveRoomSec(state, config)
        if (room <= 0) return 0
        val extra = grantSec.coerceAtMost(room)
        state.fundPartSec += extra
        state.budgetSec += extra
        state.phase = Phase.IN_SESSION
        state.breakUntilMs = 0L
        state.idleSinceMs = 0L
        return extra
    }

    /** Cộng giây đã xem, chỉ khi đang trong phiên. */
    fun addWatched(state: State, seconds: Int) {
        if (seconds <= 0) return
        // Seconds watched outside a session are dropped.
        if (state.phase == Phase.IN_SESSION) state.usedSec += seconds
    }

    /** Số giây còn lại của phiên đang chạy; 0 khi không ở trong phiên. */
    fun sessionRemainingSec(state: State): Int =
        if (state.phase == Phase.IN_SESSION)
            (state.budgetSec - state.usedSec).coerceAtLeast(0) else 0

    /**
     * Chia [seconds] vừa xem thành (phần trừ vào quỹ, phần trừ vào thưởng) theo vị trí đã xem trong
     * phiên: phần quỹ được dùng trước, rồi tới phần thưởng. Ngoài phiên thì tính hết vào quỹ.
     */
    fun drainSplit(state: State, seconds: Int): Pair<Int, Int> {
        if (seconds <= 0) return 0 to 0
        if (state.phase != Phase.IN_SESSION) return seconds to 0
        // The fund part is consumed first. With fund 600, reward 300, used 500 and 200 new
        // seconds, the split is (100, 100). Seconds past both parts fall into neither.
        val fundDrain = minOf(seconds, (state.fundPartSec - state.usedSec).coerceAtLeast(0))
        val rewardRoom = (state.rewardPartSec - (state.usedSec - state.fundPartSec).coerceAtLeast(0)).coerceAtLeast(0)
        val rewardDrain = minOf(seconds - fundDrain, rewardRoom)
        return fundDrain to rewardDrain
    }

    /** Phần thưởng của phiên đang chạy chưa được xem tới; 0 khi không ở trong phiên. */
    fun sessionRewardUnspentSec(state: State): Int {
        if (state.phase != Phase.IN_SESSION) return 0
        // Reward seconds count as used only once usedSec passes fundPartSec.
        val rewardUsed = (state.usedSec - state.fundPartSec).coerceAtLeast(0)
        return (state.rewardPartSec - rewardUsed).coerceAtLeast(0)
    }

    /** Hết ngân sách lúc đang xem → sang nghỉ, tính từ [nowMs]. Không động lượt phiên. */
    fun endExhausted(state: State, config: Config, nowMs: Long) {
        if (state.phase != Phase.IN_SESSION) return
        state.phase = Phase.BREAK
        // The Long literal keeps the multiplication from overflowing Int.
        state.breakUntilMs = nowMs + config.breakMinutes * 60_000L
        state.idleSinceMs = 0L
    }

    /** Kết quả khi quay lại sau lúc vắng. */
    enum class ReturnOutcome { RESUMED, RESTARTED, ENDED }

    private fun endWithoutBreak(state: State) {
        state.phase = Phase.READY
        state.breakUntilMs = 0L
        state.idleSinceMs = 0L
    }

    /** Dựng lại ngân sách phiên, trả lại lượt nếu phiên cũ đã tính lượt. Trả true nếu phiên mới có giây. */
    private fun restartBudget(state: State, config: Config, fundRemainingSec: Int, rewardBalanceSec: Int): Boolean {
        // The old session is refunded before compose, so sessionsLeft counts it as available
        // again.
        if (state.fundPartSec > 0 && state.sessionsStarted > 0) state.sessionsStarted--
        val (fund, reward) = compose(state, config, fundRemainingSec, rewardBalanceSec)
        state.fundPartSec = fund
        state.rewardPartSec = reward
        state.budgetSec = fund + reward
        state.usedSec = 0
        state.idleSinceMs = 0L
        if (fund > 0) state.sessionsStarted++
        state.phase = Phase.IN_SESSION
        return state.budgetSec > 0
    }

    /**
     * Quay lại sau khi vắng trong phiên:
     *  - vắng dưới nửa thời gian nghỉ: phiên tiếp tục;
     *  - vắng quá thời gian nghỉ: kết thúc phiên, không nghỉ;
     *  - ở giữa: nếu mới xem chưa tới một phần ba ngân sách thì dựng lại phiên (không được thì kết thúc),
     *    còn không thì phiên tiếp tục.
     */
    fun settleAbsence(
        state: State, config: Config, nowMs: Long, fundRemainingSec: Int, rewardBalanceSec: Int,
    ): ReturnOutcome {
        if (state.phase != Phase.IN_SESSION) return ReturnOutcome.RESUMED
        val idleSince = state.idleSinceMs
        if (idleSince <= 0L) return ReturnOutcome.RESUMED
        val away = nowMs - idleSince
        val breakMs = config.breakMinutes * 60_000L
        // The idle mark is cleared whatever the outcome.
        state.idleSinceMs = 0L
        // With a 10 min break, an absence under 5 min resumes and one over 10 min ends. Anything
        // in between goes to the one-third check.
        if (away < breakMs / 2) return ReturnOutcome.RESUMED
        if (away > breakMs) return endWithoutBreak(state).let { ReturnOutcome.ENDED }
        // A budget of 1200 s with 400 s used counts as live. A zero budget is always live.
        val live = state.usedSec * 3 >= state.budgetSec
        return if (live) ReturnOutcome.RESUMED
        else if (restartBudget(state, config, fundRemainingSec, rewardBalanceSec))
            ReturnOutcome.RESTARTED else endWithoutBreak(state).let { ReturnOutcome.ENDED }
    }

    /** Vắng trong phiên quá thời gian nghỉ thì kết thúc phiên (không nghỉ). Trả true nếu đã kết thúc. */
    fun expireIfLongAbsent(state: State, config: Config, nowMs: Long): Boolean {
        if (state.phase != Phase.IN_SESSION) return false
        val idleSince = state.idleSinceMs
        if (idleSince <= 0L) return false
        // An absence of exactly breakMs is not expired, the same boundary settleAbsence uses.
        if (nowMs - idleSince <= config.breakMinutes * 60_000L) return false
        endWithoutBreak(state)
        return true
    }
}
