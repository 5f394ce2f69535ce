@file:JvmName("ResultSocketDataKt")

package com.vallerex.bean

import com.vallerex.cache.SpManager

fun isBusy(msg: String): Boolean {
    return msg.contains("繁忙") || msg.contains("sam返回失败")
}

fun isTokenExpired(msg: String): Boolean {
    val expired = msg.contains("token已过期")

    // Blanks the stored token on every matching call, not only the first.
    if(expired) {
        SpManager.token = ""
    }
    return expired
}

fun isOutTime(msg: String): Boolean {
    return msg.contains("超时")
}

/*
 * The same checks called on the message itself, e.g. msg.isBusy(). The JVM names differ from the
 * functions above, whose signatures they would otherwise share.
 */
@JvmName("isBusyMsg")
fun String.isBusy(): Boolean = isBusy(this)

@JvmName("isTokenExpiredMsg")
fun String.isTokenExpired(): Boolean = isTokenExpired(this)

@JvmName("isOutTimeMsg")
fun String.isOutTime(): Boolean = isOutTime(this)
