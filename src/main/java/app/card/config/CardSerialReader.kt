/*
 * Frames APDUs for the serial card reader, sends them through this instance's SerialManager and
 * splits each reply frame into a type byte and a payload. sendApdu chains wrapApdu, sendRaw and
 * parseResponse. holder keeps a single lazily built instance, which CardReadTask uses.
 */
package app.card.config

import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class CardSerialReader {
    private val serialManager = SerialManager()

    // 包装：[0xAA, LEN, 0x16, APDU]，LEN = APDU 长度 + 1。
    // LEN < 256 时用 1 字节；≥ 256 时用 2 字节 (大端)。
    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) return byteArrayOf()
        val head = byteArrayOf(0xAA.toByte())
        val payloadLen = apduByteArray.size + 1
        var payloadHex = Integer.toHexString(payloadLen)
        // Example: a 5-byte APDU gives LEN 6, padded to 06, so the frame is AA 06 16 followed by
        // the APDU. A 300-byte APDU gives 301, hex 12d, padded to 012d, so the length bytes are 01
        // 2D.
        val lengthBytes = if (payloadLen < 256) {
            if (payloadHex.length < 2) payloadHex = "0$payloadHex"
            BytesUtils.hexStringToBytes(payloadHex)
        } else {
            if (payloadHex.length < 4) payloadHex = "0$payloadHex"
            BytesUtils.hexStringToBytes(payloadHex)
        }
        return head + lengthBytes + 0x16 + apduByteArray
    }

    fun sendRaw(bytes: ByteArray, timeout: Int): ByteArray {
        return try {
            // Any exception from the exchange is logged and turned into an empty array, which
            // parseResponse then maps to (null, null).
            serialManager.sendWithReturn(bytes, timeout)
        } catch (e: Exception) {
            LogUtils.i("readcard", "sendWithReturn异常： ${e.message}")
            byteArrayOf()
        }
    }

    fun sendApdu(bytes: ByteArray, timeout: Int = 100): Pair<Byte?, ByteArray?> {
        val resp = sendRaw(wrapApdu(bytes), timeout)
        return parseResponse(resp)
    }

    fun getSerialManager() = serialManager

    // 校验码算法（MRZ）：权重 7,3,1 循环，'<' 字符跳过。
    fun checkDigit(source: String): Int {
        var result = -1
        try {
            val len = source.length
            val intArray = intArrayOf(7, 3, 1)
            val str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            var sum = 0
            // The weight follows the character's position, so a skipped '<' still uses up a
            // weight. Example: AB1 gives 10*7 + 11*3 + 1*1 = 104, so the check digit is 4.
            for (i in 0 until len) {
                if (source[i] != '<') {
                    sum += str.indexOf(source[i]) * intArray[i % 3]
                }
            }
            result = sum % 10
        } catch (_: Exception) {
        }
        return result
    }

    // 解析响应：返回 [0xAA LL TT DATA] -> Pair(TT, DATA)，无数据时返回 (TT, [0x90, 0x00])。
    fun parseResponse(bs: ByteArray?): Pair<Byte?, ByteArray?> {
        if (bs == null) return null to null
        try {
            if (bs.size >= 3 && bs[0] == 0xAA.toByte()) {
                val lenRaw = bs[1]
                // msg 总长度，含头 3 字节
                val declaredTotal = if (lenRaw < 0) lenRaw + 256 else lenRaw.toInt()
                val type = bs[2]
                val payloadLen = declaredTotal - 3
                return if (payloadLen <= 0) {
                    type to byteArrayOf(0x90.toByte(), 0x00.toByte())
                } else {
                    // A declared length larger than the array makes copyOfRange throw. The catch
                    // logs it, and (null, null) is returned, as it is for frames not starting with
                    // 0xAA.
                    type to bs.copyOfRange(3, 3 + payloadLen)
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return null to null
    }

    object holder {
        /**
         * SYNCHRONIZED lazy init builds the reader, and with it its SerialManager, once even under
         * concurrent first access.
         */
        val reader: CardSerialReader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CardSerialReader() }
    }
}
