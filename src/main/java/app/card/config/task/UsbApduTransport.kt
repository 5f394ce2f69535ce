/*
 * Exchanges APDUs over USB bulk endpoints that callers set on the shared instance. wrapApdu builds
 * a length and 00 6F header. transceive writes the given bytes unchanged, then reads 64-byte
 * packets, joining multi-packet replies itself and passing single packets to parseResponse. Each
 * result is a status byte paired with data. No reply, a short packet, a status other than 90 00 or
 * an exception gives (null, null). Without a connection the transfers are skipped, which also ends
 * in (null, null).
 */
package app.card.config.task

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream

class UsbApduTransport (

) {
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null
    var connection: UsbDeviceConnection? = null
    val prefix = byteArrayOf(0x00, 0x6F)

    fun transceive(apdu: ByteArray, timeoutMs: Int): Pair<Byte?, ByteArray?> {
        try {
            // 发送数据
            connection?.bulkTransfer(outEndpoint, apdu, apdu.size, 400)
            // 读取返回数据
            var data = readBulk(64, timeoutMs) ?: ByteArray(0)

            // 如果无响应数据
            if (data.isEmpty()) {
                return parseResponse(null)
            }


            // parseResponse turns any packet under 5 bytes into (null, null).
            if (data.size < 5) {
                return parseResponse(data)
            }

            // 解析后续包数量 data[1]
            var len1 = data[1].toInt()

            // data[1] counts the packets still to come, so 0 means the whole reply is in this
            // packet.
            if (len1 == 0) {
                // 短包返回
                return parseResponse(data)
            } else {
                // 长包返回：首包数据从第 5 字节开始，后续包从第 2 字节开始
                val temp = ByteArrayOutputStream()
                var pkgCnt = 0

                // For data[1] = 2 the loop reads three packets. It keeps bytes 5 to 63 of the
                // first and bytes 2 to 63 of the second. From the last it keeps bytes 2 up to
                // index data[0], so data[0] = 10 keeps indices 2 to 10.
                while (len1 >= 0) {
                    if (pkgCnt == 0) {
                        temp.write(data.copyOfRange(5, 64))
                    } else if (len1 == 0) {
                        // 最后一包按 data[0] 截取有效数据
                        temp.write(data.copyOfRange(2, data[0] - 1 + 2))
                    } else if (len1 > 0) {
                        temp.write(data.copyOfRange(2, 64))
                    }

                    len1--
                    pkgCnt++

                    // 如果还有后续包才再次读
                    if (len1 < 0) {
                        break
                    }
                    data = readBulk(64, timeoutMs) ?: ByteArray(0)
                }
                // Joined replies always carry status 0x70, with no 90 00 check.
                return Pair(0x70.toByte(), temp.toByteArray())
            }
        } catch (ex: Exception) {
            return parseResponse(null)
        }
    }

    // 在 APDU 前加上长度和固定前缀
    fun wrapApdu(apdu: ByteArray): ByteArray {
        // An empty APDU gets no header either.
        if (apdu.isEmpty()) {
            return ByteArray(0)
        }

        // 计算总长度（包头 + APDU）
        val totalLen = apdu.size + prefix.size
        // The length covers the APDU plus 2 prefix bytes: a 5-byte APDU gives 07, so 07 00 6F
        // followed by the APDU; 300 bytes give 302, sent as 01 2E.
        val hex = Integer.toHexString(totalLen)

        val sendPkgLen: ByteArray = if (totalLen < 256) {
            BytesUtils.hexStringToBytes(hex.let { if (it.length < 2) "0$it" else it })
        } else {
            BytesUtils.hexStringToBytes(hex.let { if (it.length < 4) "0$it" else it })
        }

        return sendPkgLen + prefix + apdu
    }

    fun parseResponse(data: ByteArray?): Pair<Byte?, ByteArray?> {
        var ret: Pair<Byte?, ByteArray?> = Pair(null, null)

        if (data == null) {
            return ret
        }

        try {
            // 返回数据最小长度为 5，以防数组越界
            if (data.size < 5) {
                return ret
            }

            // 解析长度 data[0]
            var len = (data[0].toInt() and 0xFF)

            // 解析状态码
            val statusCode = data[2]


            // 检查返回数据错误码是否为 9000
            if (data[3] == 0x90.toByte() && data[4] == 0x00.toByte()) {
                 // With 90 00, data[0] minus 4 is the payload length from index 5, so data[0] = 8
                 // returns indices 5 to 8; a range past the packet end throws and gives (null,
                 // null).
                 len -= 4 // 减去头部 4 字节，剩余为数据长度

                 if (len <= 0) {
                    // 没有要返回的数据，所以只返回 9000
                    ret = Pair(statusCode, byteArrayOf(0x90.toByte(), 0x00.toByte()))
                     return ret
                } else {
                    if (statusCode == 0x70.toByte()) {
                        val end = if (len <= 0) byteArrayOf(0x90.toByte(), 0x00.toByte()) else data.copyOfRange(5, 5 + len)
                         ret = Pair(statusCode, end)
                    } else {
                         ret = Pair(statusCode, data.copyOfRange(5, 5 + len))
                    }
                    return ret
                }
            } else {
                // 返回数据错误
                return ret
            }
        } catch (ex: Exception) {
            // 处理异常
            return ret
        }
    }



    fun readBulk(length: Int, timeoutMs: Int): ByteArray? {
         val buffer = ByteArray(length)
        // A missing connection or a -1 result gives null; any other read returns the whole 64-byte
        // buffer, whatever readBytes is.
        val readBytes = connection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeoutMs) ?: -1
        if (readBytes == -1) return null
        return buffer
    }


    companion object {
        /**
         * One instance per process, created on first use under a lock.
         */
        val instance: UsbApduTransport by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbApduTransport()
        }
    }
}
