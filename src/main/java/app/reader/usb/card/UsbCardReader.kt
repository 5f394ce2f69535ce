package app.reader.usb.card

import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsbCardReader {
    /**
     * 	读Mifare 1的某块数据
     *  @param data ByteArray(密钥（8位）+要读的块号（1位））
     */
    suspend fun readM1Card(data: ByteArray, listener: ReadCardListener) {
        notifyState(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
        withContext(Dispatchers.IO) {
            if (data.size != 9) {
                notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // Sends 0x21 with the first and last input bytes. The first try goes out without
            // authenticating.
            val cmdSB = byteArrayOf(0x21, data.first(), data.last())
            UsbHidDevice.getInstance().usbWriteMsg(cmdSB)
            var returnSb = UsbHidDevice.getInstance().usbReadMsg(64)
            // A reply counts as success only when byte 0 echoes the command code and byte 1 is
            // 0x00. On any other reply, authenticate with the 8-byte key and retry exactly once.
            if (returnSb == null || returnSb[0] != 0x21.toByte() || returnSb[1] != (0x00).toByte()) {
                val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                if (verifyRet) {
                    UsbHidDevice.getInstance().usbWriteMsg(cmdSB)
                    returnSb = UsbHidDevice.getInstance().usbReadMsg(64)
                    if (returnSb == null || returnSb[0] != 0x21.toByte() || returnSb[1] != (0x00).toByte()) {
                        notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@withContext
                    }
                } else {
                    // When authentication fails, this method returns without sending its own
                    // failure notification.
                    return@withContext
                }
            }
            // Block data is reply bytes 2..17, 16 bytes in all. The 64-byte read leaves room for
            // this.
            val m1Data = returnSb.copyOfRange(2, 18)
            val message = BytesUtils.bytesToHexString(m1Data)
            notifyState(StatusCode.M1_READ_SUCCESS.code, message)
            // The listener is posted through handler, not called on the IO thread.
            handler.post {
                listener.onResultM1Data(m1Data)
            }
        }
    }

    /***
     * M1更改密码
     */
    suspend fun changeM1Password(data: ByteArray) {
        notifyState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
        withContext(Dispatchers.IO) {
            if (data.size != 14) {
                notifyState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            // Command is 0x23 plus input bytes 0–1 and 8–13, so 1+2+6 = 9 bytes for a 14-byte
            // input. Bytes 2–7 reach the reader only through authenticateKey.
            val cmdSB = byteArrayOf(0x23) + data.copyOfRange(0, 2)
            val writeCmdSb = cmdSB + data.copyOfRange(8, data.size)
            UsbHidDevice.getInstance().usbWriteMsg(writeCmdSb)
            val returnSb = UsbHidDevice.getInstance().usbReadMsg(64)
            if (returnSb == null || returnSb[0] != 0x23.toByte() || returnSb[1] != (0x00).toByte()) {
                val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                if (verifyRet) {
                    UsbHidDevice.getInstance().usbWriteMsg(writeCmdSb)
                    val readSb = UsbHidDevice.getInstance().usbReadMsg(64)
                    if (readSb == null || readSb[0] != 0x23.toByte() || readSb[1] != (0x00).toByte()) {
                        notifyState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, "改密失败")
                        return@withContext
                    }
                } else {
                    return@withContext
                }
            }
            notifyState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
            notifyState(StatusCode.READCARD_SUCCESS.code, "改密成功")
        }
    }

    /***
     * M1卡写入数据
     */
    suspend fun writeM1Card(data: ByteArray) {
        notifyState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
        withContext(Dispatchers.IO) {
            // Size 10..25 gives an 8-byte key, one header byte and a payload of 1..16 bytes. Any
            // other size is rejected with LOCAL_DATA_ERROR.
            if (data.size in 10..25) {
                // Sends 0x22, data[0], data[8] and then the payload. A 25-byte input gives a
                // 19-byte command.
                val cmdSB = byteArrayOf(0x22, data[0], data[8]) + data.copyOfRange(9, data.size)
                UsbHidDevice.getInstance().usbWriteMsg(cmdSB)
                val returnSb = UsbHidDevice.getInstance().usbReadMsg(64)
                if (returnSb == null || returnSb[0] != 0x22.toByte() || returnSb[1] != (0x00).toByte()) {
                    val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                    if (verifyRet) {
                        UsbHidDevice.getInstance().usbWriteMsg(cmdSB)
                        val readSb = UsbHidDevice.getInstance().usbReadMsg(64)
                        if (readSb == null || readSb[0] != 0x22.toByte() || readSb[1] != (0x00).toByte()) {
                            notifyState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                            notifyState(StatusCode.READCARD_FAILE.code, "写卡失败")
                            return@withContext
                        }
                    } else {
                        return@withContext
                    }
                }
                notifyState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                notifyState(StatusCode.READCARD_SUCCESS.code, "写卡成功")
            } else {
                notifyState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
            }
        }
    }
}
