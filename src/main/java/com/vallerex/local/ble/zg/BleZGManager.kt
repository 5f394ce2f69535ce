/*
 * BleZGManager sends card commands over the shared ChannelInstance channel and rebuilds framed
 * replies from the bytes it reads back. sendAPDUWithReturn wraps the command with
 * CardProtocol.wrapAltApdu. sendData then drains stale input, clears the shared receiveBuffer and
 * writes the message. receiveCCData then polls the channel until a frame splits out or the timeout
 * passes. In APDU mode it joins payload chunks from several frames until their size reaches the
 * declared total. receiveBuffer lives in the companion, so bytes left over from one frame are kept
 * for the next receiveCCData call until sendData clears them.
 */
package com.vallerex.local.ble.zg

import android.os.SystemClock
import card.reader.sam.usb.CardProtocol
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream

class BleZGManager {
    companion object {
        /**
         * Single shared instance, created on first access under a lock so concurrent first calls
         * still get one object.
         */
        val init: BleZGManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { BleZGManager() }

        var logTag: String = ""
        /**
         * Holds bytes read from the channel that have not yet formed a whole frame. A frame's
         * trailing extra bytes are written back here.
         */
        private val receiveBuffer = ByteArrayOutputStream()
    }


    /**
     * Any exception from the channel disconnect is reported as false instead of being thrown.
     */
    fun disConnectBtDevice(): Boolean {
        try {
            ChannelInstance.disConnectBtDevice()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Removes only a trailing 0x90 0x00 status word. For example, [0x01, 0x90, 0x00] becomes
     * [0x01], and [0x90, 0x00] becomes empty. Any other ending returns the same array unchanged.
     */
    fun stripStatusWord(data: ByteArray): ByteArray {
        if (data.size >= 2 && data[data.size - 2] == 0x90.toByte() && data[data.size - 1] == 0x00.toByte()) {
            if (data.size == 2) return byteArrayOf()
            return data.copyOfRange(0, data.size - 2)
        }
        return data
    }

    /**
     * Byte 0 is read as the total length and byte 1 as this chunk's length, both unsigned, so 0xFF
     * counts as 255. For [0x05, 0x03, a, b, c], the result is [a, b, c]. Input too short for the
     * stated chunk length throws inside copyOfRange and yields null.
     */
    fun readApduData(data: ByteArray, isDelStatusCode: Boolean): ByteArray? {
        try {
            val allLen = data[0].toUByte().toInt()
            val dataLen = data[1].toUByte().toInt()

            LogUtils.e("readcard", "1--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")
            val s = data.copyOfRange(2, dataLen + 2)

            LogUtils.w("readcard", "${BytesUtils.bytesToHexString(s)}")
            return if (isDelStatusCode) stripStatusWord(s) else s
        } catch (e: Exception) {
            return null
        }
    }

    fun isConnected(): Boolean {
        return ChannelInstance.isConnected()
    }

    //接收数据默认长度 256
    fun receiveCCData(
        len: Int = 256,
        timeout: Int = 1000,
        isAPDU: Boolean = true,
        statusCode: ByteArray = byteArrayOf(),
        isDelStatusCode: Boolean = true
    ): ByteArray? {
        // Returns only the second element of the accepted pair. It returns null on timeout, on a
        // status mismatch, or on any exception.
        try {
            val startTime = SystemClock.elapsedRealtime()
            var result: Pair<ByteArray, ByteArray>? = null
            val readBuf = ByteArray(2048)
            var readLenPerTime: Int
            val responseOutputStream = ByteArrayOutputStream()
            var isFullData = false

            // A do-while runs at least one pass even when timeout is zero.
            do {
                if ((ChannelInstance.channel.available()) > 0) {
                    // 在这边加入读取的时间
                    LogUtils.i(
                        logTag,
                        "available() > 0耗时 = ${SystemClock.elapsedRealtime() - startTime}"
                    )
                    readLenPerTime = ChannelInstance.channel.read(readBuf, 0, 2048)

                    LogUtils.i(logTag, "readLenPerTime = $readLenPerTime")
                    if (readLenPerTime > 0) {
                        receiveBuffer.write(readBuf, 0, readLenPerTime)
                    }
                }
                // Parsing also runs when nothing new arrived, so bytes left by an earlier call can
                // complete a frame.
                if (receiveBuffer.size() > 0) {
                    val data = receiveBuffer.toByteArray()
                    val onePackage = CardProtocol.splitResponse(data)
                    if (onePackage != null) {
                        // frame length: 7 header bytes plus the big-endian length in bytes 5..6
                        val onePackageLen =
                            7 + ((data[5].toInt() and 0xff) shl 8) + (data[6].toInt() and 0xff)
                        // Moves any bytes past this frame to the start of the buffer. For example,
                        // with 12 bytes buffered and length bytes 0x00 0x03, the frame is 10 bytes
                        // and 2 bytes stay.
                        receiveBuffer.reset()
                        if (data.size > onePackageLen) {
                            receiveBuffer.write(
                                data,
                                onePackageLen,
                                data.size - onePackageLen
                            )
                        }


                        // An empty status (the default) takes the board's frame whatever its status.
                        if (statusCode.isEmpty() || onePackage.first.contentEquals(statusCode)) {
                            if (!isAPDU) {
                                result = onePackage
                                LogUtils.i(
                                    logTag,
                                    "SAM receiveData: ${BytesUtils.bytesToHexString(result.second)}"
                                )
                            } else {

                                // The first payload byte of each frame gives the expected APDU
                                // total, so the latest frame's value is the one compared below.
                                val dataLen = onePackage.second[0].toUByte().toInt()

                                val apdu = readApduData(onePackage.second, false)
                                if (apdu != null) {
                                    responseOutputStream.write(apdu)
                                }

                                // Inside a do-while, continue jumps to the timeout check, so
                                // further frames keep being collected. For example, a total of 32
                                // with 20 bytes received so far waits for more.
                                if (responseOutputStream.size() < dataLen) {
                                    continue
                                }
                                result = if (isDelStatusCode) {
                                    val originalData = responseOutputStream.toByteArray()
                                    val data = stripStatusWord(originalData)
                                    // The pair carries the requested statusCode, not the frame's
                                    // own status; only the data part is returned.
                                    Pair(statusCode, data)
                                } else {
                                    val originalData = responseOutputStream.toByteArray()
                                    Pair(statusCode, originalData)
                                }
                                LogUtils.i(
                                    logTag,
                                    "APDU receiveData: ${BytesUtils.bytesToHexString(result.second)}"
                                )
                            }
                            isFullData = true
                        }
                        // The loop ends after any complete frame. A frame whose status does not
                        // match leaves result null.
                        break
                    } else {
                        // Waits 3 ms only when buffered bytes do not yet form a frame.
                        Thread.sleep(3)
                    }
                }
            } while ((SystemClock.elapsedRealtime() - startTime) < timeout)

            if (result == null || !isFullData) {
                return null
            }
            return result.second
        } catch (e: Exception) {
            return null
        }
    }

    //其他发送的命令，收取返回时也需要处理函数
    fun sendAPDUWithReturn(
        data: ByteArray,
        len: Int = 256,
        timeout: Int = 500,
        isDelStatusCode: Boolean = true,
        statusCode: ByteArray = byteArrayOf(),
    ): ByteArray {
        // Sends before receiving so that sendData's buffer reset comes first. A failed receive
        // becomes an empty array.
        sendCCAPDUData(data, true)
        val result = receiveCCData(len, timeout, true, statusCode, isDelStatusCode)
        return result ?: byteArrayOf()
    }

    fun sendCCAPDUData(data: ByteArray, isAPDU: Boolean = false): Int {
        var message: ByteArray
        // Both branches pass the same bytes to wrapAltApdu; the APDU branch first copies the data.
        if (isAPDU) {
            message = byteArrayOf() + data
            message = CardProtocol.wrapAltApdu(message)
        } else {
            message = CardProtocol.wrapAltApdu(data)
        }

        val result = sendData(message)
        LogUtils.i(logTag, "${BytesUtils.bytesToHexString(message)}   ,result=${result}")
        return result
    }

    fun sendData(data: ByteArray, size: Int = data.size): Int {
        // Unread bytes still waiting on the channel are read and discarded, so a later
        // receiveCCData does not mistake an old reply for the new one.
        var len: Int = ChannelInstance.channel.available()
        val startTime = SystemClock.elapsedRealtime()
        var readBuf: ByteArray?


        // drain any stale bytes (for at most 1000 ms) before writing
        if (len > 0) {
            do {
                readBuf = ByteArray(len)
                ChannelInstance.channel.read(readBuf, 0, len)
                len = ChannelInstance.channel.available()

                LogUtils.i(logTag, "${BytesUtils.bytesToHexString(readBuf)}")
            } while ((len > 0) && (SystemClock.elapsedRealtime() - startTime < 1000))
        }
        // Cleared even when nothing was drained, dropping leftover partial frames from earlier
        // calls.
        receiveBuffer.reset()
        // Returns the channel's write result unchanged.
        return ChannelInstance.channel.write(data, size)
    }
}
