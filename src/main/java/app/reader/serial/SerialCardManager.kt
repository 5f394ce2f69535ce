/*
 * Wraps a CSHTSerialHelper to exchange framed requests with a device over a serial port. sendApdu
 * builds the frame and hands it to sendFrame, then checks the reply's header and length before
 * returning its payload. sendFrame installs a fresh listener and sends, then blocks on a semaphore
 * until the length announced in the reply header has arrived or the timeout passes. Incoming
 * chunks go to whichever listener is current, so exchanges must not overlap, and the @Synchronized
 * methods serialise them on this instance. queryStatus reuses sendFrame without sending anything
 * and only waits for a frame.
 */
package app.reader.serial

import android_serialport_api.CSHTComBean
import android_serialport_api.CSHTSerialHelper
import android_serialport_api.CSHTSerialPortFinder
import com.vallerex.serial.MessageDef
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.experimental.inv
import kotlin.experimental.xor

/**
 * Sends framed APDUs over the serial port and collects the replies.
 */
class SerialCardManager {
    /**
     * The channel through which received chunks reach the exchange currently waiting in sendFrame.
     */
    interface ReceiverListener {
        fun OnReceiverData(portName: String?, data: ByteArray?)
    }

    /**
     * The first three header bytes of every outgoing frame. sendApdu checks replies against the
     * same 20 00 F0.
     */
    private val framePrefix = byteArrayOf(0x20, 0x00, 0xF0.toByte())
    private var portName: String? = null
    val serialHelper: CSHTSerialHelper
    /**
     * Replaced by each sendFrame call. Chunks that arrive while it is null are dropped by the safe
     * call in onDataReceived.
     */
    private var listener: ReceiverListener? = null

    init {
        MessageDef()
        CSHTSerialPortFinder()
        // The listener is read when data arrives, so late bytes land in the buffer of whichever
        // sendFrame installed it last.
        serialHelper = object : CSHTSerialHelper() {
            override fun onDataReceived(comBean: CSHTComBean) {
                listener?.OnReceiverData(portName, comBean.bRec)
            }
        }
    }

    /**
     * Returns null when the port is closed, on a timeout, on a malformed reply or on any
     * exception. With stripStatusWord false, the last two payload bytes are kept.
     */
    @Synchronized
    fun sendApdu(apdu: ByteArray, outTime: Int = 300, stripStatusWord: Boolean = true): ByteArray? {
        if (!serialHelper.isOpen) {
            return null
        }
        try {
            // Frame: 20 00 F0 | length | apdu | inverted XOR of all bytes after the first | 03
            val hex = Integer.toHexString(apdu.size)
            // The length byte is apdu.size in hex, zero-padded to two digits: a 5-byte APDU gives
            // "05", then 0x05. A single length byte therefore only fits APDUs of up to 255 bytes.
            val len = BytesUtils.hexStringToBytes(if (apdu.size < 16) "0$hex" else hex)
            var sendBuff = framePrefix + len + apdu
            // The checksum skips the leading 0x20 and covers 00, F0, the length and the APDU. For
            // APDU 00 A4, the bytes 00 F0 02 00 A4 XOR to 0x56, which inverts to 0xA9.
            val copyOfRange = sendBuff.copyOfRange(1, sendBuff.size)
            var bCheck: Byte = 0
            if (copyOfRange.isEmpty()) {
                bCheck = bCheck.inv()
            } else {
                for (s in copyOfRange) {
                    bCheck = bCheck.xor(s)
                }
                bCheck = bCheck.inv()
            }
            // Checksum then 0x03 close the frame, so a frame is apdu.size + 6 bytes.
            sendBuff = sendBuff + bCheck + 3.toByte()
            LogUtils.e("发送数据：" + BytesUtils.bytesToHexString(sendBuff))
            val result1 = sendFrame(sendBuff, outTime)
            if (result1 != null) {
                // A reply must start with 20 00 F0 and be exactly its length byte plus 6 bytes
                // long. For length 0x04, the reply is 10 bytes and its payload is bytes 4 to 7.
                if (result1.size >= 7) {
                    if (result1[0] == 0x20.toByte()) {
                        if (result1[1] == 0.toByte()) {
                            if (result1[2] == 0xf0.toByte()) {
                                val nLen = (result1[3].toInt()) and 0xff
                                if (result1.size == nLen + 6) {
                                    // With stripStatusWord set, a trailing 90 00 status word is cut off the returned data
                                    if (stripStatusWord) {
                                        // A payload of only the status word 90 00 yields an
                                        // empty array.
                                        if (nLen == 2 && result1[4] == 0x90.toByte() && result1[5] == 0.toByte()) {
                                            return byteArrayOf()
                                        }
                                        // Indices size-4 and size-3 are the last two payload
                                        // bytes, just before the checksum and trailer. On 90 00,
                                        // the range 4 until 2 + nLen drops them: with nLen 6 it
                                        // keeps bytes 4 to 7.
                                        if (result1[result1.size - 4] == 0x90.toByte() && result1[result1.size - 3] == 0.toByte()) {
                                            return result1.copyOfRange(4, 2 + nLen)
                                        }
                                    }
                                    // Otherwise all nLen payload bytes are returned, status word
                                    // included.
                                    return result1.copyOfRange(4, 2 + nLen + 2)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * sendApdu, sent again up to twice more while no well-formed reply comes back.
     */
    fun sendApduWithRetry(apdu: ByteArray, outTime: Int = 300): ByteArray? {
        // The return inside repeat leaves the whole function on the first non-null reply, so three
        // attempts at most. An empty array from a bare 90 00 counts as success.
        repeat(2) { sendApdu(apdu, outTime)?.let { return it } }
        return sendApdu(apdu, outTime)
    }

    /**
     * With sendBuff null, nothing is written and the call only waits. It returns null if fewer
     * bytes than the announced total arrived. If no header was parsed, recLen stays 0 and whatever
     * was collected, possibly nothing, is returned.
     */
    @Synchronized
    fun sendFrame(sendBuff: ByteArray?, outTime: Int): ByteArray? {
        if (!serialHelper.isOpen) {
            return null
        }
        val baos = ByteArrayOutputStream()
        val semaphore = Semaphore(0)
        // A one-element array so the anonymous listener can update the expected total.
        val recLen = intArrayOf(0)
        listener = object : ReceiverListener {
            override fun OnReceiverData(portName: String?, data: ByteArray?) {
                if (data != null) {
                    try {
                        LogUtils.i("接收数据：" + BytesUtils.bytesToHexString(data))
                        baos.write(data)
                        // The total is parsed once, from the fourth byte, after 7 bytes are
                        // buffered and only if they start with 20 00. For example, 20 00 F0 04
                        // gives 10.
                        if (baos.size() >= 7 && recLen[0] == 0) {
                            val rev = baos.toByteArray()
                            if (rev[0] == 0x20.toByte() && rev[1] == 0.toByte()) {
                                recLen[0] = (rev[3].toInt()) and 0xff
                                recLen[0] += 6
                            }
                            LogUtils.i("待接收数据总长度：" + recLen[0])
                        }
                        LogUtils.i("已接收长度：" + baos.size())
                        if (recLen[0] > 0 && baos.size() >= recLen[0]) {
                            semaphore.release()
                        }
                    } catch (e: Exception) {
                        // A write or parse failure also wakes the caller, which then decides by
                        // comparing sizes.
                        semaphore.release()
                    }
                }
            }
        }
        if (sendBuff != null) {
            LogUtils.d(
                "CKSerialManager",
                "串口\"" + serialHelper.port + "\"发送数据：" + BytesUtils.bytesToHexString(sendBuff)
            )
            serialHelper.send(sendBuff)
        }
        try {
            // The tryAcquire result is ignored, and a timeout shows up in the size check below.
            semaphore.tryAcquire(outTime.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        if (baos.size() < recLen[0]) {
            return null
        }
        return baos.toByteArray()
    }

    fun closePort() {
        if (serialHelper.isOpen) {
            LogUtils.d("CKSerialManager", "先关闭串口---> " + serialHelper.port)
            serialHelper.close()
        }
    }

    /**
     * Waits for a frame without sending. It accepts only 20 00 00 with a length byte of 8 or 10
     * and a total of 14 or 16 bytes, and returns the whole raw frame, header and trailer included.
     */
    @Synchronized
    fun queryStatus(outTime: Int): ByteArray? {
        if (!serialHelper.isOpen) {
            return null
        }
        try {
            val result = sendFrame(null, outTime)
            if (result != null) {
                if (result.size >= 7) {
                    if (result[0] == 0x20.toByte()) {
                        if (result[1] == 0.toByte()) {
                            if (result[2] == 0.toByte()) {
                                if (result[3].toInt() == 0x8 || result[3].toInt() == 0xa) {
                                    if (result.size == (result[3].toInt()) + 6) {
                                        return result
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
