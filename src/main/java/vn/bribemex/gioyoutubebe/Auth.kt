package vn.bribemex.gioyoutubebe

import android.content.Context

/** Kiểm mật khẩu vào app: mật khẩu cố định của ba mẹ, hoặc mã app hôm nay / hôm qua. */
object Auth {

    fun isValidAppEntry(context: Context, input: String): Boolean =
        Store.verifyFixedPassword(context, input) || DynamicCode.isValidAppCode(input)
}
