/*
 * Passes each log line from the passport library on to LogUtils.i, keeping its tag.
 */
package app.nfc.reader

import com.vallerex.talvadex.interfaces.LogCatCallback
import com.vallerex.utils.LogUtils

/**
 * 护照库的日志输出到 SDK 日志。
 */
class LogCallback : LogCatCallback {
    override fun logCat(tag: String, msg: String) {
        LogUtils.i(tag, msg)
    }
}
