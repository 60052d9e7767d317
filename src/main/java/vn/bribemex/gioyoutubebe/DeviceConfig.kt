package vn.bribemex.gioyoutubebe

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Cấu hình cấp THIẾT BỊ:
 *  - parseTimeValueToMs: parse thời điểm (ISO-8601 có offset, hoặc số giây/ms) → epoch ms
 *  - isTimedActive: phiên theo thời gian còn hiệu lực?
 *  - quiet window: cửa sổ không dùng được, lọc theo thứ + phút trong ngày
 *  - dateOverrideLimit: giới hạn theo ngày cụ thể
 *  - resolveLimitMinutes: override ngày > lịch theo thứ > giới hạn gốc của thiết bị > mặc định
 *
 * Pure logic, không phụ thuộc Android (trừ formatClock cho việc hiển thị).
 */
object DeviceConfig {

    // Họ ISO-8601 có offset: RFC3339 thuần, cả có/không fraction-of-second.
    private val ISO_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",   // 2026-07-01T08:00:00.000+07:00
        "yyyy-MM-dd'T'HH:mm:ssXXX",       // 2026-07-01T08:00:00+07:00
        "yyyy-MM-dd'T'HH:mmXXX",          // 2026-07-01T08:00+07:00
    )

    /**
     * Thời điểm → epoch ms. Trả 0 nếu rỗng/sai format. Dạng chuỗi số thuần:
     * tự phân biệt giây/ms theo độ dài (≤ 10 chữ số là giây). Dạng ISO-8601 có
     * offset; 'Z' ở cuối được đổi thành "+00:00" trước khi parse.
     */
    fun parseTimeValueToMs(raw: String?): Long {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return 0L
        if (v.all { it.isDigit() }) {
            val n = v.toLongOrNull() ?: return 0L
            return if (v.length <= 10) n * 1_000L else n
        }
        val norm = if (v.endsWith("Z")) v.dropLast(1) + "+00:00" else v
        for (p in ISO_PATTERNS) {
            try {
                return SimpleDateFormat(p, Locale.US)
                    .apply { isLenient = false }
                    .parse(norm)?.time ?: continue
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    fun isTimedActive(untilMs: Long, nowMs: Long): Boolean = untilMs > nowMs

    /**
     * Cửa sổ không dùng được; phút tính từ nửa đêm.
     * from == to = no-op; from > to = qua đêm (vd 22:00-07:00).
     */
    data class QuietWindow(val name: String, val fromMinute: Int, val toMinute: Int, val days: Set<Int>)

    /** "HH:MM" → số phút từ nửa đêm, hoặc null nếu sai dạng. */
    fun parseClockToMinutes(raw: String?): Int? {
        val parts = raw?.trim().orEmpty().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * Cửa sổ quiet đang hiệu lực tại (thứ ISO, phút trong ngày), hoặc null. Cửa sổ qua
     * đêm: các phút <toMinute-sau-nửa-đêm khớp thứ HÔM TRƯỚC.
     */
    fun activeQuietWindow(windows: List<QuietWindow>, isoWeekday: Int, minuteOfDay: Int): QuietWindow? {
        val yesterday = if (isoWeekday == 1) 7 else isoWeekday - 1
        for (w in windows) {
            if (w.fromMinute == w.toMinute) continue
            val hit = if (w.fromMinute < w.toMinute) {
                w.days.contains(isoWeekday) && minuteOfDay >= w.fromMinute && minuteOfDay < w.toMinute
            } else {
                (w.days.contains(isoWeekday) && minuteOfDay >= w.fromMinute) ||
                (w.days.contains(yesterday) && minuteOfDay < w.toMinute)
            }
            if (hit) return w
        }
        return null
    }

    /** Phút còn lại của cửa sổ từ thời điểm (giả sử đang trong đó) → lúc kết thúc. */
    fun quietMinutesRemaining(window: QuietWindow, minuteOfDay: Int): Int =
        if (window.fromMinute < window.toMinute) window.toMinute - minuteOfDay
        else if (minuteOfDay >= window.fromMinute) 1440 - minuteOfDay + window.toMinute
        else window.toMinute - minuteOfDay

    /**
     * Giới hạn (phút) đặt riêng cho khoá ngày `today`: trả số phút cắt về
     * [0, 1440], hoặc null nếu key thiếu hay giá trị không phải số.
     */
    fun dateOverrideLimit(overrides: Map<String, String>, today: String): Int? {
        val raw = overrides[today] ?: return null
        return raw.trim().toIntOrNull()?.coerceIn(0, 1440)
    }

    /** Ưu tiên: override ngày > lịch thứ > giới hạn gốc của thiết bị > mặc định. */
    fun resolveLimitMinutes(
        dateOverride: Int?,
        deviceScheduleToday: Int?,
        deviceBaseLimit: Int?,
        legacyFallback: Int,
    ): Int = dateOverride ?: deviceScheduleToday ?: deviceBaseLimit ?: legacyFallback

    /** Epoch ms → "HH:mm" theo giờ máy. */
    fun formatClock(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(ms)
}
