/*
 * Turns a Throwable into callback(false, its message or fallback text).
 */
package com.vallerex.net

internal class HttpManagerSendPostRequestErrorHandler constructor(private val callback: (Boolean, String) -> Unit):
    (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        callback.invoke(false,p1.message ?: "请求异常")
    }

}
