/*
 * Turns a Throwable into callback(false, message), logging it and using fixed text when the
 * message is null.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils

class UploadLogFileErrorHandler(private val callback: ((Boolean, String) -> Unit)) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        LogUtils.e(e.message)
        callback.invoke(false, e.message ?: "上传异常")
    }

}
