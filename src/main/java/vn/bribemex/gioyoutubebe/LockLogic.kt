package vn.bribemex.gioyoutubebe

/**
 * Thuật toán quyết định khoá/bỏ khoá của app cha.
 *
 * Cho một tập các "câu trả lời gần nhất", chọn CÂU TRẢ LỜI MỚI NHẤT trong số CÒN HIỆU LỰC → khoá hay mở.
 * "Câu trả lời mới hơn thắng" — dừng khoá cũng là một câu trả lời ở đây, không ngoại lệ.
 *
 * 1. Không có gì còn hiệu lực     -> NONE
 * 2. Mới nhất là lệnh khoá        -> LOCK_REMOTE (lệnh thường trực) / LOCK_TIMED (lệnh hẹn giờ)
 * 3. Mới nhất là một kiểu mở      -> OPEN (đã mở khoá)
 */
internal object LockLogic {

    enum class Decision { NONE, LOCK_REMOTE, LOCK_TIMED, OPEN }

    enum class Kind { REMOTE_LOCK, TIMED_LOCK, WEB_UNLOCK, LOCAL_UNLOCK, UNLOCK_TODAY }

    /**
     * Một câu trả lời gần nhất. setAtMs = epoch ms lúc nó xảy ra. untilMs = giờ hết hạn
     * (lệnh hẹn giờ). flagActive = còn khoá/giữ-mở thường trực (chỉ dùng để xét HIỆU LỰC
     * khi không có untilMs; kind đã nói loại).
     */
    data class Candidate(
        val kind: Kind,
        val setAtMs: Long,
        val untilMs: Long = 0L,
        val flagActive: Boolean = false,
    )

    /** Còn hiệu lực? Lệnh hẹn giờ: giờ hết hạn chưa tới. Thường trực: cờ còn bật. */
    fun isLive(c: Candidate, nowMs: Long): Boolean =
        if (c.untilMs > 0L) c.untilMs > nowMs else c.flagActive

    private fun isLock(kind: Kind) =
        kind == Kind.REMOTE_LOCK || kind == Kind.TIMED_LOCK

    // Các tiêu chí sau setAtMs chỉ dùng khi hoà thời điểm: khi hoà thì lệnh khoá thắng lệnh mở.

    /** Hạng dùng khi hoà: REMOTE_LOCK < TIMED_LOCK < các kiểu mở; hạng nhỏ hơn thắng. */
    private fun ladderRank(kind: Kind) = when (kind) {
        // Ranks only matter when setAtMs ties. A new Kind must be added here and in the decision
        // mapping below.
        Kind.REMOTE_LOCK -> 0
        Kind.TIMED_LOCK -> 1
        Kind.WEB_UNLOCK, Kind.LOCAL_UNLOCK, Kind.UNLOCK_TODAY -> 2
    }

    fun decide(candidates: List<Candidate>, nowMs: Long): Result {
        // Timed entries (untilMs > 0) ignore flagActive; an entry whose untilMs equals nowMs
        // already counts as expired.
        val live = candidates.filter { isLive(it, nowMs) }
        // winner is null only for NONE; every other decision carries the candidate that produced
        // it.
        if (live.isEmpty()) return Result(Decision.NONE, null)
        // The !! cannot fail because live is non-empty here. The keys apply in order: newest
        // setAtMs, then lock over unlock, then lower ladderRank, then later untilMs. For example,
        // a TIMED_LOCK and a WEB_UNLOCK both at setAtMs 5000 give LOCK_TIMED.
        val winner = live.maxWithOrNull(
            compareBy<Candidate> { it.setAtMs }                 // mới nhất thắng
                .thenBy { if (isLock(it.kind)) 1 else 0 }       // hoà → khoá thắng mở
                .thenBy { -ladderRank(it.kind) }                // hoà tiếp → hạng thấp hơn thắng
                .thenBy { it.untilMs },                         // hoà tiếp → hạn xa hơn thắng
        )!!
        val decision = when (winner.kind) {
            Kind.REMOTE_LOCK -> Decision.LOCK_REMOTE
            Kind.TIMED_LOCK -> Decision.LOCK_TIMED
            Kind.WEB_UNLOCK, Kind.LOCAL_UNLOCK, Kind.UNLOCK_TODAY -> Decision.OPEN
        }
        return Result(decision, winner)
    }

    data class Result(val decision: Decision, val winner: Candidate?)
}
