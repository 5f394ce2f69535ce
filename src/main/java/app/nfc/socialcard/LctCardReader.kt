/*
 * Sends one fixed read APDU to an ISO-DEP card, checks the trailing status word against
 * NFcCmd.CMD_Footer and classifies the card from two response bytes. The outcome goes to the
 * listener, while the Boolean return tells the caller only whether the response had the expected
 * shape.
 */
package app.nfc.socialcard

import android.nfc.tech.IsoDep
import app.nfc.m1.NfcApduTransceiver
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils

object LctCardReader {
    
    // LCT 读卡命令
    val readCommand = byteArrayOf(0x00.toByte(), 0xB0.toByte(), 0x85.toByte(), 0x00.toByte(), 0x00.toByte())

    fun readLctCard(isoDep: IsoDep, readCardListener: ReadCardListener): Boolean {
        // 使用 readCommand (0xB085 方式)
        val response = NfcApduTransceiver.transceive(isoDep, readCommand)

        // At least 16 bytes are needed so that copyOfRange(8, 16) stays in bounds; a null or
        // shorter response falls through to false.
        if (response != null && response.size >= 16) {
            val length = response.size
            // 结尾判断：校验 CMD_Footer 状态字
            if (response[length - 2] == NFcCmd.CMD_Footer[0] && response[length - 1] == NFcCmd.CMD_Footer[1]) {
                // 取响应第 8-15 字节 (8字节)
                val uid = BytesUtils.bytesToHexString(response.copyOfRange(8, 16))
                val type = BytesUtils.bytesToHexString(response.copyOfRange(10, 12))
                
                // Exact codes are tested before the "66" prefix, so "6604" maps to student and
                // "6605" to old rather than normal; "6601" maps to normal and "7701" to failure.
                val statusCode = when {
                    type == "6604" -> StatusCode.CARD_LCT_STUDENT
                    type == "6605" -> StatusCode.CARD_LCT_OLD
                    type.startsWith("66") -> StatusCode.CARD_LCT_NORMAL
                    else -> StatusCode.READCARD_FAILE
                }
                
                if (statusCode != StatusCode.READCARD_FAILE) {
                    readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    readCardListener.onReadICCardSuccess(uid, statusCode.code)
                } else {
                    readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
                // Returns true once the footer matched, even when the type was unknown and failure
                // was reported.
                return true
            }
        }
        return false
    }
}
