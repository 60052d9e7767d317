package vn.bribemex.gioyoutubebe

/**
 * Quy tắc thử lại việc gửi báo cáo trạng thái, tách riêng để không phụ thuộc
 * SharedPreferences/Context.
 */
object StatusReportRetry {
    /** Khoảng lùi giữa hai lần thử: 15 phút. */
    const val RETRY_AFTER_MS: Long = 15 * 60 * 1000L

    /**
     * Có nên thử gửi lần này không? [latchStampMs] <= 0 (chưa có mốc) hoặc đã qua
     * ít nhất RETRY_AFTER_MS kể từ mốc.
     *
     * With RETRY_AFTER_MS = 900,000 ms, stamp 1,000,000 and now 1,900,000 gives exactly 900,000,
     * so the check passes at the boundary.
     */
    fun shouldAttempt(latchStampMs: Long, nowMs: Long): Boolean =
        latchStampMs <= 0L || nowMs - latchStampMs >= RETRY_AFTER_MS
}
