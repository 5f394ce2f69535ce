/*
 * Drives one USB HID card reader. It finds the reader by vendor and product id, asks for USB
 * permission when needed, and opens an HID interface that has an interrupt IN and an interrupt OUT
 * endpoint. After that, a coroutine reads the firmware version and the reader's serial number,
 * saves them, and reports the outcome through the InitListener. The expected call order is
 * initDevice, then findDevice, then getUsbDevice, then getChannle. getChannle is reached at once
 * when permission is already held; otherwise it is not called here, and the permission result
 * arrives as a broadcast. Every read and write helper uses the usbConnection, readEndpoint and
 * writeEndpoint that getChannle sets. Commands are framed as 06 02, a two-byte length, the
 * payload, an XOR checksum and 03, and replies are parsed with the same header.
 */
package com.vallerex.local.usb_xzkj

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import app.holder.AppHolder
import apdu.command.ApduCommands

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the reader state as mutable fields shared by all methods, so one instance serves the whole
 * app.
 */
class UsbHidDeviceXZKJ {
    companion object {
        /*
       * 定义USB设备单例
       * */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDeviceXZKJ() }
        /**
         * Built on first access under a lock, so concurrent first calls still get one instance.
         */
        val instance: UsbHidDeviceXZKJ by lazyInstance

    }

    /*
   * 初始化监听
   * */
    private var initListener: InitListener? = null

    /*
    *  Usb设备管理
    * */
    private var usbManager: UsbManager? = null

    /*
    * Usb 设备
    * */
    private var usbDevice: UsbDevice? = null

    /*
    * Usb 通道
    * */
    var usbConnection: UsbDeviceConnection? = null

    /*
    * Usb 写入端点
    * */
    private var writeEndpoint: UsbEndpoint? = null

    /*
    * Usb 读取端点
    * */
    private var readEndpoint: UsbEndpoint? = null

    /*
    * Usb 连接接口
    * */
    private var usbInterface: UsbInterface? = null


    /**
     * Set by initDevice and used later as the first part of the SNH string built after a
     * successful handshake.
     */
    private var appid: String = ""


    /*
     * 初始化
     * */
    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        context.applicationContext

        this.appid = appid

        this.initListener = initListener

        // The USB broadcast receiver is registered before the search starts.
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }


    /**
     * Action of the PendingIntent passed to requestPermission; the permission reply is broadcast
     * with this action.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"

    /*
    * 获取设备列表
    * */
    fun findDevice(context: Context) {
        try {
            // Cleared at the start of every search; only the handshake coroutine in getChannle
            // sets it back to true, and only when a serial number was read.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }

            val devices = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            //如有特定地读卡设备
            for (device in devices.values) {

                LogUtils.i("readcard", "vendorId: ${device.vendorId}, productId: ${device.productId}")

                // The first device matching both ids is taken and the return skips the "no reader"
                // report; any other matching devices are ignored.
                if (device.vendorId == Constant.USB_XZKJ_VID && device.productId == Constant.USB_XZKJ_PID) {
                    usbDevice = device
                    getUsbDevice(context)
                    return
                }

            }

            // Reached when no attached device matches, including when the device list is empty.
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /*
   * 获取USB设备
   * */
    @SuppressLint("WrongConstant")
    fun getUsbDevice(context: Context) {
        // With permission missing, a request is sent and this method returns without opening
        // anything. With permission held, the channel is opened at once.
        if (usbManager?.hasPermission(usbDevice) == false) {
            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // passed there; older versions get flags 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val pending = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(usbPermissionAction),
                    PendingIntent.FLAG_IMMUTABLE
                )
                usbManager?.requestPermission(usbDevice, pending)
            } else {
                val pending = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(usbPermissionAction),
                    0
                )
                usbManager?.requestPermission(usbDevice, pending)
            }
        } else {
            getChannle(context)
        }
    }


    /*
    * 开启数据通道及获取端点
    * */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        // A device passed in replaces the stored one; with none passed, the device stored by
        // findDevice is used.
        try {
            LogUtils.i("readcard", "getChannle----------->")
            if (usbdevice != null) {
                usbDevice = usbdevice
            }
            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val interfaceCount = usbDevice?.interfaceCount
            // Safe to unwrap because usbDevice was checked for null just above.
            for (i in 0 until interfaceCount!!) {
                usbInterface = usbDevice?.getInterface(i)
                // Interface class 3 is the USB HID class. Each HID interface is tried in turn.
                // When opening or claiming fails, a status code is reported, the connection is
                // closed and the loop moves on.
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                    if (usbInterface != null) {
                        // A null connection skips this interface without any report, and the loop
                        // goes on to the next one.
                        usbConnection = usbManager?.openDevice(usbDevice)
                        if (usbConnection != null) {
                            // Selects this interface on the connection before claiming it.
                            usbConnection!!.setInterface(usbInterface)
                            // The force flag true lets the claim take the interface even if a
                            // kernel driver holds it.
                            if (usbConnection?.claimInterface(usbInterface, true) == true) {
                                val endCount = usbInterface?.getEndpointCount()
                                // Only interrupt endpoints are taken. The null checks keep the
                                // first IN and the first OUT endpoint found, and later matches do
                                // not replace them.
                                for (k in 0 until endCount!!) {
                                    val ep = usbInterface?.getEndpoint(k)
                                    val ept_direction = ep!!.direction
                                    val ept_type = ep.type
                                    //设置读端点
                                    if (readEndpoint == null && ept_direction == UsbConstants.USB_DIR_IN && ept_type == UsbConstants.USB_ENDPOINT_XFER_INT)
                                        readEndpoint = ep
                                    //设置写端点
                                    if (writeEndpoint == null && ept_direction == UsbConstants.USB_DIR_OUT && ept_type == UsbConstants.USB_ENDPOINT_XFER_INT)
                                        writeEndpoint = ep
                                }
                                // Both directions are needed. Without them the connection is
                                // closed, a status is reported, and the next HID interface is
                                // tried.
                                if (readEndpoint != null && writeEndpoint != null) {
                                    LogUtils.i("readcard", "设备初始化成功")
                                    //初始化成功后
                                    GlobalScope.launch {
                                        // Cleared so the retry check below depends only on this
                                        // session's reply.
                                        Constant.firmwareVersion = ""
                                        withContext(Dispatchers.IO) {
                                            // Drains any pending report, waiting up to 150 ms, so
                                            // the read after CMD_2 gets the reply to CMD_2. The
                                            // short delays that follow give the reader time to
                                            // answer.
                                            usbReadOtherMsg()
                                            delay(100)
                                            usbWriteMsg(pushDataFormat(ApduCommands.CMD_2))
                                            delay(20)
                                            //获取固件版本
                                            val firmwareVersion: ByteArray? = usbReadMsg(64)
                                            if (firmwareVersion != null) {
                                                val resultData = getResultDataBytes(firmwareVersion)
                                                if (resultData != null) Constant.firmwareVersion =
                                                    String(
                                                        resultData,
                                                        Charsets.UTF_8
                                                    )
                                            }
                                            // One retry with the same command if the first reply
                                            // gave no usable version.
                                            if (Constant.firmwareVersion.isEmpty()) {
                                                delay(50)
                                                usbWriteMsg(pushDataFormat(ApduCommands.CMD_2))
                                                delay(20)
                                                val firmwareVersion: ByteArray? = usbReadMsg(64)
                                                if (firmwareVersion != null) {
                                                    val resultData = getResultDataBytes(firmwareVersion)
                                                    if (resultData != null) Constant.firmwareVersion =
                                                        String(resultData, Charsets.UTF_8)
                                                }
                                            }
                                            LogUtils.e(
                                                "readcard",
                                                "固件版本: ${Constant.firmwareVersion}"
                                            )

                                            //获取读卡器序列号
                                            usbReadOtherMsg()
                                            delay(100)
                                            usbWriteMsg(pushDataFormat(ApduCommands.CMD_12))
                                            delay(20)
                                            // The serial number comes back as a hex string, or as
                                            // an empty string when the transfer failed.
                                            val hardwareNumber = usbReadNumberMsg(64)
                                            LogUtils.e(
                                                "readcard",
                                                "读卡器序列号: $hardwareNumber"
                                            )

                                            val deviceId = DevicesUtils.getDeviceId(context)
                                            Constant.hardwareNumber = hardwareNumber
                                            // Joined with '&': appid "A1", serial "0102" and
                                            // device id "X" give "A1&0102&X".
                                            Constant.SNH =
                                                "$appid&$hardwareNumber&$deviceId"
                                            SpManager.SNH =
                                                Constant.SNH
                                            SpManager.hardwareNumber =
                                                hardwareNumber

                                            //按语音开关下发对应的指令
                                            delay(50)
                                            // Sends RESET_1 or RESET_0 according to the voice
                                            // setting, after a 50 ms pause.
                                            if (Constant.OPEN_VOICE) {
                                                usbWriteMsg(pushDataFormat(ApduCommands.RESET_1))
                                            } else {
                                                usbWriteMsg(pushDataFormat(ApduCommands.RESET_0))
                                            }
                                        }
                                        // Success depends only on a non-empty serial number; an
                                        // empty firmware version does not change the outcome.
                                        if (Constant.hardwareNumber.isEmpty()) {
                                            Constant.OPEN_USB = false
                                            initListener?.onResponse(StatusCode.ININ_FAILE.code)
                                        } else {
                                            Constant.OPEN_USB = true
                                            initListener?.onResponse(StatusCode.ININ_OK.code)
                                            // resumeReading is called only after a successful init,
                                            // and only while MmkvManager still holds a context.
                                            if (MmkvManager.context.get() != null) {
                                                AppHolder.currentReader?.resumeReading()
                                            }
                                        }
                                    }
                                    // Returning here stops the interface loop once one interface
                                    // is set up.
                                    return
                                } else {
                                    usbConnection?.close()
                                    initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                    LogUtils.e("readcard", "usb通道打开失败")
                                }
                            } else {
                                usbConnection?.close()
                                initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during setup is reported as the system error code.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }

    }


    /**
     * 关闭通道
     */
    fun closeUsb() {
        // Only the interface is released. The connection stays open, the endpoints stay set, and
        // OPEN_USB is left unchanged.
        try {
            if (usbInterface != null) {
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }
    }

    /**
     * Does the same as closeUsb and differs only in the log text.
     */
    fun restartUsb() {
        try {
            if (usbInterface != null) {
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常")
        }

    }


    //----------------------数据读取处理 start--------------------

    /**
     * 结果数据格式化处理
     *
     * @param resultData 设备返回的原始数据
     */
    fun getResultDataBytes(resultData: ByteArray): ByteArray? {
        // Reply layout: bytes 0–1 are 06 02, bytes 2–3 are a big-endian length counting the 2
        // status bytes plus the data, bytes 4–5 are status 00 00, and the data starts at byte 6.
        // Example: 06 02 00 05 00 00 41 42 43 gives length 5 and 3 data bytes. A wrong header or a
        // non-zero status returns null. A length that runs past the buffer or is below 2 throws,
        // and the catch turns that into null as well.
        try {
            if (resultData[0] == 0x06.toByte() && resultData[1] == 0x02.toByte()) {
                val checkByte = resultData.copyOfRange(4, 6)
                if (checkByte[0] == 0.toByte() && checkByte[1] == 0.toByte()) {
                    //state 2字节 + data长度
                    val bytesLen = Integer.parseInt(
                        BytesUtils.bytesToHexString(
                            resultData.copyOfRange(
                                2,
                                4
                            )
                        ), 16
                    )
                    //data
                    return resultData.copyOfRange(6, 6 + (bytesLen - 2))
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "getResultDataBytes获取data数据异常：" + e.message)
        }
        return null
    }

    /**
     * 格式化下发指令数据
     *
     * @param command 要执行的指令，
     */
    fun pushDataFormat(command: ByteArray, data: ByteArray = ByteArray(0)): ByteArray {
        // Command frame: 06 02, two length bytes, command, data, checksum, 03. Example: command AB
        // CD with no data becomes 06 02 00 02 AB CD 66 03, because AB XOR CD is 66.
        var returnData = byteArrayOf(0x06.toByte(), 0x02.toByte())
        //数据长度（2字节） =command+ data.
        val length = command.size + data.size
        val lengthStr = Integer.toHexString(length)

        // The hex length is left-padded to four digits. Length 2 gives "0002", which becomes 00
        // 02, and length 300 gives "12c", which becomes "012c" and then 01 2C.
        val dataLength = if (length < 256) {
            BytesUtils.hexStringToBytes("00" + if (lengthStr.length < 2) "0$lengthStr" else lengthStr)
        } else {
            BytesUtils.hexStringToBytes(if (lengthStr.length < 4) "0$lengthStr" else lengthStr)
        }
        returnData += dataLength
        returnData += command
        if (data.isNotEmpty()) {
            returnData += data
        }
        //校验位
        returnData += if (data.isNotEmpty()) {
            // The checksum covers only the command and data, not the header or length bytes.
            xorChecksum(command + data)
        } else {
            xorChecksum(command)
        }
        //结束位
        returnData += 0x03.toByte()
        return returnData
    }


    //异或校验和计算
    fun xorChecksum(bytes: ByteArray): Byte {
        // An empty input gives 0. Otherwise every byte is XORed in turn, so 01, 02 and 04 give 07.
        if (bytes.isEmpty()) {
            return 0
        }
        var checksum = bytes[0]
        for (i in 1 until bytes.size) {
            checksum = (checksum.toInt() xor bytes[i].toInt()).toByte()
        }
        return checksum
    }


    /**
     * 读取usb设备
     */
    fun usbReadMsg(size: Int): ByteArray? {
        // On any result other than -1, the whole buffer of the requested size is returned, however
        // many bytes actually arrived.
        val recvBuffer = ByteArray(size)
        val bLen = usbConnection?.bulkTransfer(readEndpoint, recvBuffer, recvBuffer.size, 500)
        if (bLen != -1) {
            return recvBuffer
        } else {
            LogUtils.i("readcard", "fun usbReadMsg(size: Int) usb返回数据异常")
            return null
        }
    }

    /**
     * 读取usb设备
     */

    fun usbReadMsg2(size: Int, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // Collects 64-byte reads, each with a 50 ms timeout, until size bytes are filled or 300 ms
        // have passed since startTime. A caller can pass an earlier startTime to share one time
        // budget. Negative read counts are retried without moving forward. Example with size 150:
        // the copies are 64, 64 and then 22 bytes, len ends at 192, and the buffer is returned.
        val recvBuffer = ByteArray(size)
        var len = 0
        var chunkIndex = 0
        while (len < size) {
            val endTime: Long = SystemClock.elapsedRealtime()
            if (endTime - startTime >= 300) {
                break
            } else {
                val chunk = ByteArray(64)
                val count = usbConnection?.bulkTransfer(readEndpoint, chunk, 64, 50)
                if (count != null) {
                    if (count >= 0) {
                        // The last chunk is cut to the space left so the copy stays inside
                        // recvBuffer.
                        if ((size - len) > 64) {
                            System.arraycopy(chunk, 0, recvBuffer, chunkIndex * 64, 64)
                        } else {
                            System.arraycopy(chunk, 0, recvBuffer, chunkIndex * 64, size - len)

                        }
                        len += 64
                        chunkIndex++
                    }
                } else {
                    // With no connection open there is nothing to read.
                    return null
                }

            }
        }
        // Reached with len below size only when the 300 ms budget ran out, so a partial read
        // returns null.
        if (len < size) {
            return null
        }
        return recvBuffer
    }

    /**
     * 读取usb读卡器序列号
     */
    fun usbReadNumberMsg(size: Int): String {
        // Waits up to 1000 ms and returns the parsed payload as hex, or an empty string when the
        // transfer returns -1.
        val recvBuffer = ByteArray(size)
        val bLen = usbConnection?.bulkTransfer(readEndpoint, recvBuffer, recvBuffer.size, 1000)
        if (bLen != -1) {
            return BytesUtils.bytesToHexString(getResultDataBytes(recvBuffer))
        } else {
            LogUtils.i("readcard", "usbReadNumberMsg返回数据异常")
            return ""
        }
    }

    /**
     * 读取usb设备
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        // The data read is thrown away; the call only clears a stale report before the next
        // command is sent.
        val recvBuffer = ByteArray(64)
        usbConnection?.bulkTransfer(readEndpoint, recvBuffer, recvBuffer.size, 150)
    }


    /*
   * 读取usb设备中的UID数据
   * */
    fun usbReadUidMsg(size: Int): ByteArray? {
        // Like usbReadMsg, but it waits up to 1000 ms and returns only the payload, or null when
        // the frame does not parse.
        val recvBuffer = ByteArray(size)
        val bLen = usbConnection?.bulkTransfer(readEndpoint, recvBuffer, recvBuffer.size, 1000)
        if (bLen != -1) {
            return getResultDataBytes(recvBuffer)
        } else {
            LogUtils.i("readcard", "usbReadUidMsg 返回数据异常5：")
            return null
        }
    }

    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // Sends the whole frame with a 400 ms timeout. On success the same array is returned, and
        // on -1 the method returns null.
        val bLen = usbConnection?.bulkTransfer(writeEndpoint, bytes, bytes.size, 400)
        if (bLen != -1) {
            return bytes
        } else {
            LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
            return null
        }
    }


    //----------------------数据读取处理 end--------------------

}
