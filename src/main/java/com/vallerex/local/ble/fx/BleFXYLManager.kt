/*
 * Sends framed commands to a card reader over the channel held by ChannelInstance and reassembles
 * its replies. sendCCAPDUData wraps raw bytes with CardProtocol.wrapAltApdu and passes them to
 * sendData, which drains stale bytes from the channel and clears the receive buffer. receiveCCData
 * then polls the channel, gathers bytes in that buffer, cuts complete frames with
 * CardProtocol.splitResponse and, for APDU replies, joins data segments until the announced length
 * is reached. sendAPDUWithReturn chains a send and a receive. The receive buffer lives in the
 * companion, so all instances share it, and any send clears whatever an unfinished receive has
 * buffered.
 */
package com.vallerex.local.ble.fx

import android.os.SystemClock
import card.reader.sam.usb.CardProtocol
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import kotlin.LazyThreadSafetyMode

class BleFXYLManager {
    companion object {
        /**
         * Process-wide instance, built on first access under a lock.
         */
        val init by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BleFXYLManager() }
        /**
         * Holds bytes read from the channel that do not yet form a complete frame, plus any bytes
         * left over after a frame is cut off.
         */
        private val receiveBuffer = ByteArrayOutputStream()
        var logTag = ""
    }

    /**
     * Returns false instead of throwing when the channel's disconnect raises an exception.
     */
    fun disConnectBtDevice(): Boolean {
        return try {
            ChannelInstance.disConnectBtDevice()
            true
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Removes a trailing 90 00 status word, for example [01, 90, 00] becomes [01] and [90, 00]
     * becomes empty. Arrays shorter than two bytes, or ending in anything else, come back
     * unchanged.
     */
    fun stripStatusWord (bs: ByteArray): ByteArray {
        var result = bs
        // 检查数组长度是否足够
        if (result.size >= 2) {
            // 检查倒数第二个和最后一个字节是否为 90 00
            if (result[result.size-2] == 0x90.toByte() && result[result.size-1] == 0x00.toByte()) {
                if (result.size == 2) {
                    return ByteArray(0)
                }
                // 如果满足条件，则去掉这两个字节
                result = result.copyOfRange(0, result.size-2)
            }
        }
        return result
    }



    /**
     * Reads a segment whose first byte is a total length and whose second is that segment's data
     * length, both unsigned. For example [05, 03, AA, BB, CC] yields [AA, BB, CC]. A segment
     * shorter than it claims makes copyOfRange throw, and the method returns null.
     */
    fun parseApduResponse(bs: ByteArray, isDelStatusCode: Boolean):ByteArray? {
        try{
            // Bytes are signed in Kotlin, so 256 is added to bring values like 0xF0 back into the
            // 0 to 255 range.
            var allLen = bs[0].toInt()
            if (allLen < 0) {
                allLen += 256
            }
            var dataLen = bs[1].toInt()
            if (dataLen < 0) {
                dataLen += 256
            }
            LogUtils.e("readcard", "1--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ");
            val apduData = bs.copyOfRange(2, dataLen+2)
            LogUtils.w("readcard", "${BytesUtils.bytesToHexString(apduData)}");

            return if (isDelStatusCode){
                stripStatusWord(apduData)
            }else{
                apduData
            }
        }catch (e:Exception){
            return null
        }
    }

    fun isConnected():Boolean{
        return ChannelInstance.isConnected()
    }

    /**
     * 接收数据
     * @param len 最大长度
     * @param timeout 超时
     * @param isAPDU 是否是APDU指令
     * @param statusCode 状态码，最后合包的状态码以此为准
     * @param isDelStatusCode 是否删除状态码
     * @return 失败为null
     */
    fun receiveCCData(
        len: Int = 256,
        timeout: Int = 1000,
        isAPDU: Boolean = true,
        statusCode: ByteArray = byteArrayOf(),
        isDelStatusCode: Boolean = true
    ): ByteArray? {
        try {
            // Every pass of the loop is measured against this start time, so the timeout covers
            // the whole reply, including multi-frame APDUs.
            val readStartTime = SystemClock.elapsedRealtime()
            val readBuffer = ByteArray(2048)
            val apduLoopByteArray= ByteArrayOutputStream()
            var isSuccess = false
            var parseResultBytes: Pair<ByteArray, ByteArray>? = null
            do {
                // Only reads when bytes are waiting, so the loop keeps polling instead of blocking
                // on read.
                if (ChannelInstance.channel.available() > 0) {
                    LogUtils.i(
                        logTag,
                        "available() > 0耗时 = ${SystemClock.elapsedRealtime() - readStartTime}"
                    )

                    //读取硬件收到的数据并插入缓冲区
                    val readLenPerTime = ChannelInstance.channel.read(
                        readBuffer,
                        0,
                        readBuffer.size
                    )
                    LogUtils.i(logTag, "readLenPerTime = $readLenPerTime")
                    if (readLenPerTime > 0) {
                        receiveBuffer.write(
                            readBuffer,
                            0,
                            readLenPerTime
                        )
                    }
                }

                // The whole buffer is copied and reparsed on each pass, because a frame may have
                // arrived across several reads.
                if (receiveBuffer.size() > 0) {
                    val data = receiveBuffer.toByteArray()
                    parseResultBytes = CardProtocol.splitResponse(data)
                    // The frame length is taken from bytes 5 and 6 as a big-endian count plus a
                    // 7-byte header. For example 00 0A gives 17 bytes, and anything after them is
                    // written back for the next frame.
                    if(parseResultBytes != null) {
                        //计算出刚才处理数据的长度
                        val lenthPerData = ((data[5].toInt() and 0xFF) shl 8) +
                                (data[6].toInt() and 0xFF) + 7
                        //将其他多余数据放回数据缓冲区
                        receiveBuffer.reset()

                        if (lenthPerData < data.size) {
                            receiveBuffer.write(
                                data,
                                lenthPerData,
                                data.size - lenthPerData
                            )
                        }

                        //响应成功
                        // An empty status (the default) takes the board's frame whatever its status.
                        if (statusCode.isEmpty() || parseResultBytes.first.contentEquals(statusCode)) {
                            // An APDU reply may span several frames, each carrying one segment
                            // that parseApduResponse unpacks.
                            if (isAPDU){
                                // The expected total is read again from the first byte of each
                                // frame's payload and compared with all bytes joined so far. For
                                // example a total of 32 with 16-byte segments needs two frames.
                                var allLen = parseResultBytes.second[0].toInt()
                                if (allLen < 0) {
                                    allLen += 256
                                }
                                val result = parseApduResponse(parseResultBytes.second, false)
                                // A segment that fails to parse adds nothing, but its frame has
                                // still been removed from the buffer.
                                if (result!=null){
                                    apduLoopByteArray.write(result)
                                }

                                //直到APDU和其软件状态码返回完毕才算成功
                                if (apduLoopByteArray.size() < allLen) {
                                    // In a do-while, continue jumps to the timeout check, so more
                                    // frames are awaited until time runs out.
                                    continue
                                }

                                isSuccess = true
                                // The first element is replaced with the requested status, and
                                // only the second element is ever returned.
                                parseResultBytes = Pair(
                                    statusCode,
                                    if (isDelStatusCode) {
                                        stripStatusWord(apduLoopByteArray.toByteArray())
                                    } else {
                                        apduLoopByteArray.toByteArray()
                                    }
                                )


                                LogUtils.i(
                                    logTag,
                                    "APDU receiveData: ${(BytesUtils.bytesToHexString(parseResultBytes.second))}"
                                )
                            }else{
                                isSuccess = true
                                parseResultBytes = Pair(
                                    statusCode,
                                    parseResultBytes.second
                                )
                                LogUtils.i(
                                    logTag,
                                    "SAM receiveData: ${(BytesUtils.bytesToHexString(parseResultBytes.second))}"
                                )
                            }

                        }
                        // Any frame that is fully handled, or whose status does not match, ends
                        // the loop. A mismatch leaves isSuccess false, so the result is null.
                        break
                    }
                    // Sleeps briefly only while bytes are buffered but no complete frame has been
                    // found yet.
                    Thread.sleep(3)
                }
            } while ((SystemClock.elapsedRealtime() - readStartTime) < timeout)

            // Exceptions from the channel or parser are caught below and also yield null.
            return if (parseResultBytes != null && isSuccess) {
                parseResultBytes.second
            } else {
                null
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * 发送APDU指令并获取返回
     * @param data 主指令
     * @param len 最大长度
     * @param timeout 超时
     * @param isDelStatusCode 是否删除状态码
     * @param statusCode 状态码
     * @return 失败返回空数组
     */
    fun sendAPDUWithReturn(
        data: ByteArray,
        len: Int = 256,
        timeout: Int = 500,
        isDelStatusCode: Boolean = true,
        statusCode: ByteArray = byteArrayOf()
    ): ByteArray {
        //发送APDU指令
        sendCCAPDUData(data,true)

        //读取返回数据
        val receiveContent = receiveCCData(len, timeout, true,statusCode, isDelStatusCode)
        //失败时返回空数组
        return receiveContent ?: byteArrayOf()
    }

    /**
     * 发送数据
     * @param data 原始数据（内部自动调用装包协议）
     * @param isAPDU 是否是APDU指令发送
     */
    fun sendCCAPDUData(data: ByteArray, isAPDU : Boolean = false): Int {
        // Both branches hand the same bytes to wrapAltApdu, because prepending an empty array only
        // copies data, so isAPDU does not change the framed output.
        val allData = if (isAPDU) {
            CardProtocol.wrapAltApdu( byteArrayOf() + data)
        } else {
            //普通发送直接交由此方法装包
            CardProtocol.wrapAltApdu(data)
        }
        // The return value is whatever the channel's write reports.
        val result = sendData(allData)
        LogUtils.i(logTag, "${BytesUtils.bytesToHexString(allData)}   ,result=$result")

        return result
    }

    /**
     * 发送数据
     * @param data 已经装包好的数据
     */
    fun sendData(data: ByteArray, size : Int = data.size): Int {
        //清空底层废数据
        var availableLen = ChannelInstance.channel.available()
        val startTime = SystemClock.elapsedRealtime()
        // Discards leftover bytes from earlier exchanges for at most one second and logs them. The
        // receive buffer is then cleared, so the next receiveCCData parses only the reply to this
        // send.
        if (availableLen > 0) {
            do {
                val buffer = ByteArray(availableLen)
                ChannelInstance.channel.read(buffer, 0, availableLen)
                availableLen = ChannelInstance.channel.available()

                LogUtils.i(logTag, "${BytesUtils.bytesToHexString(buffer)}")
            } while (availableLen > 0 && SystemClock.elapsedRealtime() - startTime < 1000)
        }
        //清空自缓冲区
        receiveBuffer.reset()

        // Writes only the first size bytes of data, which by default is all of it.
        return ChannelInstance.channel.write(data, size)
    }

}
