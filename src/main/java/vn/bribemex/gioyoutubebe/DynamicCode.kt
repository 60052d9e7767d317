package vn.bribemex.gioyoutubebe

import java.util.Calendar

/**
 * Tạo & kiểm tra mật khẩu theo NGÀY.
 *
 * Mã = YY + MM + DD (mỗi phần 2 chữ số). "Mã YouTube" hiện giống hệt mã app.
 *
 * Chấp nhận cả mã hôm nay lẫn hôm qua.
 */
object DynamicCode {

    private fun two(n: Int) = "%02d".format(n)

    /** Mã app cho một ngày cụ thể, ví dụ ngày 24/06/2026 -> "260624". */
    fun appCode(cal: Calendar): String {
        val yy = two(cal.get(Calendar.YEAR) % 100)
        val mm = two(cal.get(Calendar.MONTH) + 1)
        val dd = two(cal.get(Calendar.DAY_OF_MONTH))
        return yy + mm + dd
    }

    /** Mã YouTube cho một ngày cụ thể; trùng với mã app. */
    fun youtubeCode(cal: Calendar): String {
        val yy = two(cal.get(Calendar.YEAR) % 100)
        val mm = two(cal.get(Calendar.MONTH) + 1)
        val dd = two(cal.get(Calendar.DAY_OF_MONTH))
        return yy + mm + dd
    }

    private fun yesterday(cal: Calendar): Calendar {
        val y = cal.clone() as Calendar
        y.add(Calendar.DAY_OF_MONTH, -1)
        return y
    }

    /** Mật khẩu mở app hợp lệ (khớp mã app hôm nay hoặc hôm qua)? */
    fun isValidAppCode(input: String, now: Calendar): Boolean {
        val v = input.trim()
        if (v.isEmpty()) return false
        return v == appCode(now) || v == appCode(yesterday(now))
    }

    /** Mã YouTube hợp lệ (khớp mã hôm nay hoặc hôm qua)? */
    fun isValidYoutubeCode(input: String, now: Calendar): Boolean {
        val v = input.trim()
        if (v.isEmpty()) return false
        return v == youtubeCode(now) || v == youtubeCode(yesterday(now))
    }

    fun isValidAppCode(input: String): Boolean = isValidAppCode(input, Calendar.getInstance())
    fun isValidYoutubeCode(input: String): Boolean = isValidYoutubeCode(input, Calendar.getInstance())
}
