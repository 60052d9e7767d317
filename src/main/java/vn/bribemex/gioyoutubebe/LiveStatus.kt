/*
 * Holds a process-wide snapshot of the current block state, which publish() overwrites as a whole
 * and clear() resets to "not blocked". Each field is @Volatile, so a thread always sees a field's
 * latest value. However, publish() writes the fields one at a time, so a reader running during a
 * publish may see old and new fields mixed. Only quizMode has a public setter, and publish()
 * leaves it alone.
 */
package vn.bribemex.gioyoutubebe

/**
 * Snapshot trạng thái khoá mới nhất — ghi bằng publish(), xoá bằng clear().
 */
object LiveStatus {
    @Volatile var blockedNow: Boolean = false;        private set
    @Volatile var blockReason: DeviceStatus.Reason? = null; private set  // chỉ có khi blockedNow
    @Volatile var sessionPhase: String? = null;       private set
    @Volatile var breakUntilMs: Long? = null;         private set  // chỉ có khi sessionPhase == "break"
    @Volatile var currentPackage: String? = null;     private set
    @Volatile var timedUntilMs: Long? = null;         private set
    @Volatile var lockUntilMs: Long? = null;          private set
    /**
     * Unlike the other fields, this can be set from outside, and publish() never touches it. Only
     * clear() resets it.
     */
    @Volatile var quizMode: String? = null
    @Volatile var unlockUntilMs: Long? = null;        private set
    @Volatile var sessionUntilMs: Long? = null;       private set
    @Volatile var sessionBudgetSec: Int? = null;      private set
    @Volatile var sessionFundSec: Int? = null;        private set
    @Volatile var sessionRewardSec: Int? = null;      private set

    /**
     * The parameters after breakUntilMs default to null. A call that leaves them out clears those
     * fields instead of keeping their old values.
     */
    fun publish(blockedNow: Boolean, blockReason: DeviceStatus.Reason?, sessionPhase: String?,
                breakUntilMs: Long?, currentPackage: String? = null, timedUntilMs: Long? = null,
                lockUntilMs: Long? = null, unlockUntilMs: Long? = null,
                sessionUntilMs: Long? = null, sessionBudgetSec: Int? = null,
                sessionFundSec: Int? = null, sessionRewardSec: Int? = null) {
        this.blockedNow = blockedNow
        // When not blocked, the reason is dropped. For example, publish(false, someReason, ...)
        // stores null.
        this.blockReason = if (blockedNow) blockReason else null
        this.sessionPhase = sessionPhase
        // The break end is kept only when the phase is exactly "break". For example, phase "play"
        // with 5000 stores null.
        this.breakUntilMs = if (sessionPhase == "break") breakUntilMs else null
        this.currentPackage = currentPackage
        this.timedUntilMs = timedUntilMs
        this.lockUntilMs = lockUntilMs
        this.unlockUntilMs = unlockUntilMs
        this.sessionUntilMs = sessionUntilMs
        this.sessionBudgetSec = sessionBudgetSec
        this.sessionFundSec = sessionFundSec
        this.sessionRewardSec = sessionRewardSec
    }

    /**
     * Xoá toàn bộ snapshot về mặc định "không bị khoá".
     */
    fun clear() {
        blockedNow = false; blockReason = null; sessionPhase = null
        breakUntilMs = null; currentPackage = null; timedUntilMs = null; lockUntilMs = null
        unlockUntilMs = null; quizMode = null; sessionUntilMs = null; sessionBudgetSec = null
        sessionFundSec = null; sessionRewardSec = null
    }
}
