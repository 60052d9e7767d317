package vn.bribemex.gioyoutubebe

import android.content.Context

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Quản lý trạng thái giờ xem YouTube trong ngày (lưu bằng SharedPreferences).
 */
object Store {

    /** Giới hạn mặc định nếu người dùng chưa đặt: 60 phút/ngày. */
    const val DEFAULT_LIMIT_MINUTES = 60

    private const val PREFS = "gio_youtube_be"
    private const val KEY_DATE = "usage_date"          // yyyy-MM-dd của dữ liệu đang lưu
    private const val KEY_USED_SECONDS = "used_seconds" // số giây đã dùng trong ngày
    private const val KEY_REWARD_USED_SECONDS = "reward_used_seconds" // số giây đồng hồ THƯỞNG-used
    private const val KEY_BONUS_MINUTES = "bonus_minutes" // phút thưởng thêm trong ngày
    private const val KEY_DEDUCT_MINUTES = "deduct_minutes" // phút bị trừ trong ngày
    private const val KEY_LIMIT_MINUTES = "limit_minutes"
    private const val KEY_UNLOCKED_TODAY = "unlocked_today"
    private const val KEY_WARNED = "warned"
    private const val KEY_GATE_PASSED = "gate_passed"   // phiên mở app hiện trang yêu cầu
    private const val KEY_SERVICE_ENABLED = "service_enabled" // bật/tắt dịch vụ giám sát
    private const val KEY_SELECTED_TARGETS = "selected_targets" // Set<String> app package bị giới hạn

    // --- Web giám sát (Parent dashboard) ---
    private const val KEY_REMOTE_LOCKED_DATE = "remote_locked_date" // yyyy-MM-dd web khoá hôm đó
    private const val KEY_LOCAL_UNLOCK_UNTIL_MS = "local_unlock_until_ms" // mở khoá tạm hiện tại

    // Pool tổng hợp (combined) từ các thiết bị khác + tiền thưởng phụ huynh cấp.
    private const val KEY_POOL_DATE = "pool_usage_date"
    private const val KEY_POOL_USED_SECONDS = "pool_used_seconds"
    private const val KEY_EXTRA_FLOOR_DATE = "extra_floor_date"
    private const val KEY_EXTRA_FLOOR_MINUTES = "extra_floor_minutes"
    // Phút trừ do phụ huynh đặt.
    private const val KEY_DEDUCT_FLOOR_DATE = "deduct_floor_date"
    private const val KEY_DEDUCT_FLOOR_MINUTES = "deduct_floor_minutes"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ngày hôm nay theo định dạng yyyy-MM-dd (theo múi giờ máy). */
    fun todayString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Nếu sang ngày mới thì tự reset bộ đếm về 0. Gọi ở đầu mọi thao tác chính. */
    @Synchronized
    fun ensureToday(context: Context) {
        val p = prefs(context)
        val today = todayString()
        // Only the per-day counters and flags are reset here. The limit, gate, targets and the
        // date-tagged pool, floor and remote-lock values are left as they are, because those
        // already check their own date.
        if (p.getString(KEY_DATE, null) != today) {
            p.edit()
                .putString(KEY_DATE, today)
                .putInt(KEY_USED_SECONDS, 0)
                .putInt(KEY_REWARD_USED_SECONDS, 0)
                .putInt(KEY_BONUS_MINUTES, 0)
                .putInt(KEY_DEDUCT_MINUTES, 0)
                .putBoolean(KEY_UNLOCKED_TODAY, false)
                .putBoolean(KEY_WARNED, false)
                .apply()
        }
    }

    fun isoWeekdayToday(): Int {
        val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) // SUNDAY=1 … SATURDAY=7
        // Calendar numbers Sunday as 1, so Sunday gives (1+5)%7+1 = 7 and Monday (2) gives 0+1 =
        // 1, matching the 1..7 keys of the schedule JSON.
        return (dow + 5) % 7 + 1 // Mon=1 … Sun=7
    }

    /** Hạn mức theo lịch tuần từ web (phút), hoặc null nếu không áp dụng. Theo child. */
    private fun scheduledLimitMinutes(context: Context): Int? {
        if (!RemoteStore.isPaired(context)) return null
        val cid = RemoteStore.childId(context)
        if (cid.isNullOrEmpty()) return null
        val s = RemoteStore.limitScheduleJson(context) ?: return null
        // Any malformed JSON is treated as "not applicable" instead of failing the limit lookup.
        return try {
            val obj = JSONObject(s)
            val key = isoWeekdayToday().toString()
            // A missing or null key for today means no limit from this source. optInt's default of
            // -1 and values outside 1..1440 (the minutes in a day) also give null.
            if (!obj.has(key) || obj.isNull(key)) null
            else obj.optInt(key, -1).takeIf { it in 1..1440 }
        } catch (e: Exception) { null }
    }

    /** Hạn mức theo LỊCH THIẾT BỊ (đơn vị phút, khoá 1=Mon..7=Sun). */
    private fun deviceScheduledLimitMinutes(context: Context): Int? {
        if (!RemoteStore.hasDeviceConfig(context)) return null
        val s = RemoteStore.deviceLimitScheduleJson(context) ?: return null
        return try {
            val obj = JSONObject(s)
            val key = isoWeekdayToday().toString()
            // Same rule as the child schedule: only 1..1440 is accepted, and anything else falls
            // through as null.
            if (!obj.has(key) || obj.isNull(key)) null
            else obj.optInt(key, -1).takeIf { it in 1..1440 }
        } catch (e: Exception) { null }
    }

    /** Hạn mức override theo NGÀY của thiết bị cho hôm nay (phút), hoặc null. */
    private fun deviceDateOverrideMinutes(context: Context): Int? {
        if (!RemoteStore.hasDeviceConfig(context)) return null
        val s = RemoteStore.dateOverridesJson(context) ?: return null
        return try {
            val obj = JSONObject(s)
            val map = HashMap<String, String>()
            val keys = obj.keys()
            // Every value is read as a string; a non-string value becomes its text form.
            while (keys.hasNext()) { val k = keys.next(); map[k] = obj.optString(k, "") }
            DeviceConfig.dateOverrideLimit(map, todayString())
        } catch (e: Exception) { null }
    }

    /** Giới hạn hiệu lực hôm nay (phút), tổng hợp qua DeviceConfig.resolveLimitMinutes. */
    fun limitMinutes(context: Context): Int =
        DeviceConfig.resolveLimitMinutes(
            deviceDateOverrideMinutes(context),
            deviceScheduledLimitMinutes(context),
            if (RemoteStore.hasDeviceConfig(context)) RemoteStore.deviceLimitMinutes(context) else null,
            scheduledLimitMinutes(context) ?: baseLimitMinutes(context)
        )

    /** Giới hạn cơ bản lưu trên máy (phút). */
    fun baseLimitMinutes(context: Context): Int {
        ensureToday(context)
        return prefs(context).getInt(KEY_LIMIT_MINUTES, DEFAULT_LIMIT_MINUTES)
    }

    fun setLimitMinutes(context: Context, minutes: Int) {
        ensureToday(context)
        // Stored limit is at least 1 minute; zero or negative input becomes 1.
        prefs(context).edit().putInt(KEY_LIMIT_MINUTES, minutes.coerceAtLeast(1)).apply()
    }

    /** Số giây đã dùng trong ngày. */
    fun usedSeconds(context: Context): Int {
        ensureToday(context)
        return prefs(context).getInt(KEY_USED_SECONDS, 0)
    }

    /** Cộng thêm [seconds] vào bộ đếm đã dùng. */
    fun addUsedSeconds(context: Context, seconds: Int) {
        // Zero or negative amounts are ignored, so the counter never decreases through this call.
        if (seconds <= 0) return
        ensureToday(context)
        val p = prefs(context)
        p.edit().putInt(KEY_USED_SECONDS, p.getInt(KEY_USED_SECONDS, 0) + seconds).apply()
    }

    /** Phút thưởng thêm ĐÃ CẤP trong ngày. */
    fun bonusMinutes(context: Context): Int {
        ensureToday(context)
        return prefs(context).getInt(KEY_BONUS_MINUTES, 0)
    }

    /** Cộng thêm [minutes] phút thưởng. */
    fun addBonusMinutes(context: Context, minutes: Int) {
        ensureToday(context)
        val p = prefs(context)
        p.edit().putInt(KEY_BONUS_MINUTES, p.getInt(KEY_BONUS_MINUTES, 0) + minutes).apply()
    }

    /** Đã mở khoá YouTube hôm nay chưa. */
    fun unlockedToday(context: Context): Boolean {
        ensureToday(context)
        return prefs(context).getBoolean(KEY_UNLOCKED_TODAY, false)
    }

    fun setUnlockedToday(context: Context) {
        setUnlockedToday(context, true)
    }

    fun setUnlockedToday(context: Context, unlocked: Boolean) {
        ensureToday(context)
        prefs(context).edit().putBoolean(KEY_UNLOCKED_TODAY, unlocked).apply()
    }

    /** Đã hiện cảnh báo "sắp hết giờ" hôm nay chưa. */
    fun warned(context: Context): Boolean {
        ensureToday(context)
        return prefs(context).getBoolean(KEY_WARNED, false)
    }

    fun setWarned(context: Context) {
        ensureToday(context)
        prefs(context).edit().putBoolean(KEY_WARNED, true).apply()
    }

    /** Đã hoàn thành trang yêu cầu cho phiên mở app này chưa. */
    fun gatePassed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GATE_PASSED, false)

    fun setGatePassed(context: Context, passed: Boolean) {
        prefs(context).edit().putBoolean(KEY_GATE_PASSED, passed).apply()
    }

    /** Dịch vụ giám sát có được bật hay không (mặc định TẮT). */
    fun isServiceEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SERVICE_ENABLED, false)

    fun setServiceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SERVICE_ENABLED, enabled).apply()
    }

    /** Bộ app package bị giới hạn cho riêng THIẾT BỊ NÀY; chưa chọn thì dùng danh sách mặc định của MonitorService. */
    fun targetPackages(context: Context): Set<String> {
        val saved = prefs(context).getStringSet(KEY_SELECTED_TARGETS, null)
        // An empty saved set also falls back to the defaults, so saving an empty set cannot mean
        // "limit nothing".
        if (saved.isNullOrEmpty()) return MonitorService.TARGET_PACKAGES
        return saved.toSet()
    }

    fun setTargetPackages(context: Context, packages: Set<String>) {
        prefs(context).edit().putStringSet(KEY_SELECTED_TARGETS, packages.toSet()).apply()
    }

    // ─── Mật khẩu CỐ ĐỊNH (lưu dạng hash SHA-256) ───
    private const val KEY_FIXED_PASSWORD_HASH = "fixed_password_hash"

    fun hasFixedPassword(context: Context): Boolean {
        val h = prefs(context).getString(KEY_FIXED_PASSWORD_HASH, null)
        return !h.isNullOrEmpty()
    }

    fun setFixedPassword(context: Context, password: String) {
        // The password is trimmed before hashing; verify must trim input the same way or
        // comparisons will fail.
        prefs(context).edit().putString(KEY_FIXED_PASSWORD_HASH, sha256(password.trim())).apply()
    }

    /** Kiểm mật khẩu cố định: trả true nếu đáp ứng. Không có mật khẩu -> false. */
    fun verifyFixedPassword(context: Context, input: String): Boolean {
        val hash = prefs(context).getString(KEY_FIXED_PASSWORD_HASH, null) ?: return false
        val v = input.trim()
        // Blank input after trimming is always rejected.
        if (v.isEmpty()) return false
        return hash == sha256(v)
    }

    fun clearFixedPassword(context: Context) {
        prefs(context).edit().remove(KEY_FIXED_PASSWORD_HASH).apply()
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ─── Lệnh khoá/mở từ web giám sát ───

    /** Web đang khoá hôm nay không. */
    fun remoteLockedToday(context: Context): Boolean {
        ensureToday(context)
        // The lock is tied to the day it was set and stops matching after midnight without being
        // cleared.
        return prefs(context).getString(KEY_REMOTE_LOCKED_DATE, null) == todayString()
    }

    /** Thời điểm (epoch ms) tới lúc hết mở khoá tạm. */
    fun localUnlockUntilMs(context: Context): Long =
        prefs(context).getLong(KEY_LOCAL_UNLOCK_UNTIL_MS, 0L)

    fun setLocalUnlockUntil(context: Context, untilMs: Long) {
        prefs(context).edit().putLong(KEY_LOCAL_UNLOCK_UNTIL_MS, untilMs).apply()
    }

    /** Ghi trạng thái khoá từ web (true = khoá hôm nay, false = xoá). */
    fun setRemoteLocked(context: Context, locked: Boolean) {
        ensureToday(context)
        val e = prefs(context).edit()
        if (locked) e.putString(KEY_REMOTE_LOCKED_DATE, todayString())
        else e.remove(KEY_REMOTE_LOCKED_DATE)
        e.apply()
    }

    // ─── Pool tổng hợp (combined) từ các máy khác + tiền thưởng phụ huynh ───

    /** Lưu số giây đã xem tổng hợp (combined) của hôm nay; chỉ tăng trong ngày. */
    @Synchronized
    fun setPoolUsedSeconds(context: Context, date: String, seconds: Int) {
        if (date != todayString() || seconds < 0) return
        val p = prefs(context)
        // A pool value stored for an earlier date counts as 0, so the first value received on a
        // new day is always accepted.
        val cur = if (p.getString(KEY_POOL_DATE, null) == date) p.getInt(KEY_POOL_USED_SECONDS, 0) else 0
        // Only raises the stored value: an equal or smaller total for the same day is ignored, so
        // a stale or out-of-order update cannot lower combined usage.
        if (seconds > cur) { // monotone: chỉ tăng sàn trong ngày
            p.edit().putString(KEY_POOL_DATE, date).putInt(KEY_POOL_USED_SECONDS, seconds).apply()
        }
    }

    /** Xoá cache pool và sàn thưởng phụ huynh. */
    fun clearPoolCache(context: Context) {
        prefs(context).edit()
            .remove(KEY_POOL_DATE).remove(KEY_POOL_USED_SECONDS)
            .remove(KEY_EXTRA_FLOOR_DATE).remove(KEY_EXTRA_FLOOR_MINUTES)
            .apply()
    }

    /** Số giây đã dùng hôm nay = max(cục bộ, pool) nếu pool là của hôm nay, ngược lại cục bộ. */
    fun effectiveUsedSeconds(context: Context): Int {
        ensureToday(context)
        val local = usedSeconds(context)
        val p = prefs(context)
        // Pool usage counts only when it is tagged with today's date.
        return if (p.getString(KEY_POOL_DATE, null) == todayString())
            maxOf(local, p.getInt(KEY_POOL_USED_SECONDS, 0)) else local
    }

    /** Lưu tổng phút thưởng phụ huynh cấp cho hôm nay. */
    fun setExtraFloor(context: Context, date: String, totalMinutes: Int) {
        // Stale dates and negative totals are dropped. Unlike the pool, a same-day value here
        // replaces the old one even if it is smaller.
        if (date != todayString() || totalMinutes < 0) return
        prefs(context).edit()
            .putString(KEY_EXTRA_FLOOR_DATE, date)
            .putInt(KEY_EXTRA_FLOOR_MINUTES, totalMinutes)
            .apply()
    }

    /** Hôm nay đã nhận giá trị thưởng phụ huynh (dù =0) chưa. */
    fun hasExtraFloorForToday(context: Context): Boolean {
        ensureToday(context)
        return prefs(context).getString(KEY_EXTRA_FLOOR_DATE, null) == todayString()
    }

    /** Phút thưởng phụ huynh hiệu lực = max(cục bộ, sàn) nếu sàn là của hôm nay, ngược lại cục bộ. */
    fun parentExtraMinutes(context: Context): Int {
        ensureToday(context)
        val local = bonusMinutes(context)
        val p = prefs(context)
        return if (p.getString(KEY_EXTRA_FLOOR_DATE, null) == todayString())
            maxOf(local, p.getInt(KEY_EXTRA_FLOOR_MINUTES, 0)) else local
    }

    /** Phút thưởng hôm nay = thưởng phụ huynh + phút thưởng quiz. */
    fun effectiveBonusMinutes(context: Context): Int {
        var quizExtra = 0
        try {
            // Any failure reading quiz minutes counts as 0 extra minutes instead of propagating.
            quizExtra = QuizStore.earnedTodayMinutes(context)
        } catch (e: Exception) {
        }
        return parentExtraMinutes(context) + quizExtra
    }

    // ─── Phút trừ do phụ huynh đặt ───

    /** Lưu tổng phút trừ phụ huynh đặt cho hôm nay. */
    fun setDeductionFloor(context: Context, date: String, totalMinutes: Int) {
        if (date != todayString() || totalMinutes < 0) return
        prefs(context).edit()
            .putString(KEY_DEDUCT_FLOOR_DATE, date)
            .putInt(KEY_DEDUCT_FLOOR_MINUTES, totalMinutes)
            .apply()
    }

    /** Hôm nay đã nhận giá trị phút trừ (dù =0) chưa. */
    fun hasDeductionFloorForToday(context: Context): Boolean {
        ensureToday(context)
        return prefs(context).getString(KEY_DEDUCT_FLOOR_DATE, null) == todayString()
    }

    /** Phút bị trừ hiệu lực = max(cục bộ, sàn) nếu sàn là của hôm nay, ngược lại cục bộ. */
    fun deductionToday(context: Context): Int {
        ensureToday(context)
        val p = prefs(context)
        val local = p.getInt(KEY_DEDUCT_MINUTES, 0)
        return if (p.getString(KEY_DEDUCT_FLOOR_DATE, null) == todayString())
            maxOf(local, p.getInt(KEY_DEDUCT_FLOOR_MINUTES, 0)) else local
    }

    /** Trừ thêm [minutes] phút (cục bộ), không vượt quá giới hạn + thưởng phụ huynh. */
    fun addDeduction(context: Context, minutes: Int) {
        if (minutes <= 0) return
        ensureToday(context)
        // Stored local deduction builds on deductionToday, which already includes the parent
        // floor. For example, limit 60, parent extra 10, floor 20, adding 15 stores min(70, 35) =
        // 35.
        val cap = limitMinutes(context) + parentExtraMinutes(context)
        val next = minOf(cap, deductionToday(context) + minutes)
        prefs(context).edit().putInt(KEY_DEDUCT_MINUTES, next).apply()
    }

    /** Tổng giây được phép hôm nay = max(0, giới hạn + thưởng phụ huynh − trừ) + thưởng quiz, đổi ra giây. */
    fun totalAllowedSeconds(context: Context): Int = fundCeilingSeconds(context) + rewardEarnedSeconds(context)

    /** Còn lại = tổng được phép − đã dùng (có thể âm). */
    fun remainingSeconds(context: Context): Int = totalAllowedSeconds(context) - effectiveUsedSeconds(context)

    // ═══ HAI ĐỒNG HỒ: THƯỞNG (reward, quiz) riêng FUND (YouTube). ═══

    /** Trần FUND hôm nay = max(0, giới hạn + thưởng phụ huynh − trừ), đổi ra giây. */
    fun fundCeilingSeconds(context: Context): Int =
        maxOf(0, limitMinutes(context) + parentExtraMinutes(context) - deductionToday(context)) * 60

    /** Giây THƯỞNG kiếm được hôm nay từ quiz (0 nếu không đọc được). */
    fun rewardEarnedSeconds(context: Context): Int {
        var quizExtra = 0
        try {
            quizExtra = QuizStore.earnedTodayMinutes(context)
        } catch (e: Exception) {
        }
        return quizExtra * 60
    }

    fun rewardUsedSeconds(context: Context): Int {
        ensureToday(context)
        return prefs(context).getInt(KEY_REWARD_USED_SECONDS, 0)
    }

    fun addRewardUsedSeconds(context: Context, seconds: Int) {
        if (seconds <= 0) return
        ensureToday(context)
        val p = prefs(context)
        p.edit().putInt(KEY_REWARD_USED_SECONDS, p.getInt(KEY_REWARD_USED_SECONDS, 0) + seconds).apply()
    }

    /**
     * Clamped at 0 when reward time used exceeds what was earned.
     */
    fun rewardBalanceSeconds(context: Context): Int =
        (rewardEarnedSeconds(context) - rewardUsedSeconds(context)).coerceAtLeast(0)

    /** Giây FUND đã dùng = effectiveUsed − rewardUsed (clamp ≥0). */
    fun fundUsedSeconds(context: Context): Int =
        (effectiveUsedSeconds(context) - rewardUsedSeconds(context)).coerceAtLeast(0)

    fun fundRemainingSeconds(context: Context): Int =
        (fundCeilingSeconds(context) - fundUsedSeconds(context)).coerceAtLeast(0)

    /** Đặt lại bộ đếm hôm nay về 0 và xoá các khoá, sàn và cache pool. */
    fun resetDayLocal(context: Context) {
        ensureToday(context)
        prefs(context).edit()
            .putInt(KEY_USED_SECONDS, 0)
            .putInt(KEY_REWARD_USED_SECONDS, 0)
            .putInt(KEY_BONUS_MINUTES, 0)
            .putInt(KEY_DEDUCT_MINUTES, 0)
            .putBoolean(KEY_UNLOCKED_TODAY, false)
            .putBoolean(KEY_WARNED, false)
            .remove(KEY_REMOTE_LOCKED_DATE)
            .remove(KEY_LOCAL_UNLOCK_UNTIL_MS)
            .remove(KEY_EXTRA_FLOOR_DATE).remove(KEY_EXTRA_FLOOR_MINUTES)
            .remove(KEY_DEDUCT_FLOOR_DATE).remove(KEY_DEDUCT_FLOOR_MINUTES)
            .apply()
        // Removes the pool date and seconds. The parent extra floor keys were already removed
        // above.
        clearPoolCache(context)
    }
}
