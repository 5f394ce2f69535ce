package app.readcard.serial2

import android.content.Context
import app.holder.AppHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.LocalCmd
import com.vallerex.jni.IotUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

object CardReader {
    var fileDescriptor: FileDescriptor? = null  // Serial port file descriptor
    var inputStream: FileInputStream? = null    // Serial port input data stream
    var outputStream: FileOutputStream? = null  // Serial port output data stream
    @Volatile
    var wakeCount: Int = 0         // Wake bytes sent to the board
    var initStatus: Int = 0

    /* Reading card numbers through serial port */
    fun readCardSerial(timeout: Int): String {
        var cardSerial = ""
        // The buffer length is the timeout value, so timeout must be at least 8: two header bytes
        // plus six serial bytes, or the header check or copy below throws.
        val readBuf = ByteArray(timeout)
        val ret = IotUtils.readData(1L, readBuf)

        when (ret) {
            0 -> {  //The reading result returns a successful value of 0
                LogUtils.i("readcard", "串口读取卡号返回数据：" + BytesUtils.bytesToHexString(readBuf))
                val readCard = ByteArray(6)
                //The first two bytes of the returned value must match the serial number check command
                if (readBuf[0] == LocalCmd.CMD_CheckSerialNumber[0] && readBuf[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
                    // Bytes 2 to 7 become the card number, so a match always yields a 12-character
                    // hex string.
                    System.arraycopy(readBuf, 2, readCard, 0, 6)
                    cardSerial = BytesUtils.bytesToHexString(readCard)
                }
            }

            -1 -> {  //The reading result returned a failure of -1, which requires re opening the serial port
                LogUtils.i("readcard", "串口读取卡号返回失败2：")
                val contexts: Context? = MmkvManager.context.get()
                // The reader is reopened only while a context is available. Otherwise the next
                // read fails the same way.
                if (contexts != null) {
                    AppHolder.currentReader?.openReader()
                }
                LogUtils.i("readcard", "串口读取卡号返回失败4：")
            }

            -2 -> { //The read card result returns -2
                LogUtils.i("readcard", "串口读取卡号返回失败3：")
            }

            else -> {
                LogUtils.i("readcard", "串口读取卡号返回失败4：")
            }
        }
        // Empty on any failure or header mismatch.
        return cardSerial
    }
}
