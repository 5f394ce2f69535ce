/*
 * Drives a USB card reader through Android's USB host API as one process-wide instance. initDevice
 * stores the vendor and product IDs and a listener, registers a broadcast receiver and calls
 * findDevice. findDevice scans attached devices for a match, and getUsbDevice either requests
 * permission or calls getChannle, which opens the device, claims an interface, picks its IN and
 * OUT endpoints, runs two identity queries and reports a StatusCode. The connection and endpoint
 * fields are shared state that the read and write methods use, so transfers only work after
 * getChannle has succeeded. Two request paths exist: writeApdu with readAPDU, joined in
 * sendAPDUWithReturn, wraps an APDU and reassembles a chunked reply, while write with readSAM,
 * joined in sendAndReadSAM, moves raw packets and checks their framing through CardProtocol.
 */
package com.vallerex.local.sam.usb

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
import card.reader.sam.usb.CardProtocol
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import kotlin.LazyThreadSafetyMode
import kotlin.text.Charsets

/**
 * Holds one open connection at a time; the read methods fall back to null or a zero-filled array
 * while the connection is still null.
 */
class SamUsbDevice {

    // 静态内部类
    companion object {

        // 延迟单例
        private val instanceLazy:Lazy<SamUsbDevice> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED ){
            SamUsbDevice()
        }

        /**
         * Returns the same instance on each access, so device state set by one caller is seen by
         * all callers.
         */
        val init:SamUsbDevice get() = instanceLazy.value
    }

    /**
     * Set by findDevice when a device with matching vendor and product IDs is found, or by
     * getChannle when a device is passed in.
     */
    var usbDevice: UsbDevice?=null
    var usbManager: UsbManager?=null
    /**
     * Receives every result code from findDevice and getChannle; until initDevice sets it, results
     * are only logged.
     */
    private var initListener: InitListener?=null
    /**
     * The connection and endpoints are written in getChannle and read by the transfer methods,
     * possibly on other threads, hence volatile.
     */
    @Volatile
    private var connection: UsbDeviceConnection? = null // USB连接对象
    @Volatile
    private var inEndpoint: UsbEndpoint? = null // USB输入端口对象
    @Volatile
    private var outEndpoint: UsbEndpoint? = null // USB输出端口对象
    @Volatile
    var usbInterface: UsbInterface? = null
        private set

    /**
     * The system broadcasts the permission answer with this action, so a receiver has to listen
     * for the same string.
     */
    private val permissionAction = "com.android.example.USB_PERMISSION" //PendingIntent广播
    /**
     * Defaults used until initDevice supplies other IDs; findDevice compares each attached device
     * against this pair.
     */
    private var vendorId = Constant.SAM_USB_VID
    private var productId = Constant.SAM_USB_PID

    /**
     * With permission already granted the channel is opened at once; otherwise only a permission
     * request is issued and nothing is opened here.
     */
    fun getUsbDevice(context: Context) {
        var hasPermission = true

        // If usbManager is null the comparison yields null, not false, so the code goes straight
        // to getChannle.
        if(usbManager?.hasPermission(usbDevice) == false){
            hasPermission = false

            // From API level S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // passed there and no flags on older levels.
            val intent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context, 0, Intent(permissionAction),
                    PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(context, 0, Intent(permissionAction),
                    0)
            }

            // The answer comes later as a broadcast carrying permissionAction; this method does
            // not wait for it.
            usbManager?.requestPermission(usbDevice, intent)
        }
        if (hasPermission) {
            getChannle(context)
        }
    }
    // 释放USB接口并关闭连接
    fun close() {
        try {
            if (usbInterface != null && connection != null) {
                connection!!.releaseInterface(usbInterface)
            }
            if (connection != null) {
                connection!!.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // USB设备查找连接
    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: HashMap<String?, UsbDevice>? =
                usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            LogUtils.e("readcard", "SAM_USB_VID=1024,SAM_USB_PID=50010")
            // The first device whose vendor and product IDs both match is used and the rest are
            // not examined; if none match, USB_NOREADCARD_CODE is reported.
            for(device in devices.values){
                LogUtils.e(
                    "readcard", "vendorId="
                            + device.vendorId + ",productId="
                            + device.productId
                )
                if (device.vendorId == vendorId && device.productId == productId) {
                    usbDevice = device
                    getUsbDevice(context)
                    return
                }
            }
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            // Catches exceptions from the lookup and from the permission request in getUsbDevice;
            // getChannle handles its own.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }
    // 打开USB设备并获取通讯端点
    fun getChannle(
        context: Context,
        usbdevice: UsbDevice? = null
    ) {
        // A device passed as an argument replaces the stored one; with none, the device chosen by
        // findDevice is used.
        try {
            LogUtils.i("readcard", "getChannle----------->")
            if (usbdevice != null) {
                this.usbDevice = usbdevice
            }
            if (usbDevice ==null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val startTime: Long = SystemClock.elapsedRealtime()
            val interfaceCount: Int? = usbDevice?.interfaceCount
            LogUtils.e("readcard", "interfaceCount=$interfaceCount")
            if (interfaceCount!! <= 0) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->interfaceCount <= 0")
                return
            }
            // Interfaces are tried in order, and the first one that can be claimed and has both an
            // IN and an OUT endpoint ends the method with ININ_OK. A failed claim or a missing
            // endpoint reports an error code and the scan moves on, so the listener can receive
            // several codes from one call.
            for (i in 0 until interfaceCount) {
                usbInterface = usbDevice?.getInterface(i)
                val interfaceClass: Int? = usbInterface?.interfaceClass
                LogUtils.e("readcard", "interfaceClass=$interfaceClass")
                if (usbInterface == null) {
                    initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "getChannle----------->mUsbInterface == null")
                    return
                }
                // The local copy allows a smart cast, which the mutable volatile field does not
                // permit.
                val usbInterface = usbInterface
                if (usbInterface != null) {
                    // The device is opened afresh for each interface tried.
                    connection = usbManager?.openDevice(usbDevice)
                    LogUtils.i(
                        "readcard",
                        "openUSBDevice耗时:" + (SystemClock.elapsedRealtime() - startTime) + "ms"
                    )
                    val connection = connection
                    if (connection != null) {
                        connection.setInterface(this.usbInterface)
                        // Passing true lets Android detach a kernel driver bound to the interface
                        // so this connection can claim it.
                        if (connection.claimInterface(usbInterface, true)) {
                            val endpointCount: Int = usbInterface.endpointCount
                            LogUtils.e("readcard", "endpointCount=$endpointCount")
                            // If several endpoints share a direction, the last one listed is kept.
                            for (index in 0 until endpointCount) {
                                val ep: UsbEndpoint = usbInterface.getEndpoint(index)
                                val endpointDirection = ep.direction //判断设备的通讯模式
                                val endpoint_type = ep.type
                                if (endpointDirection == UsbConstants.USB_DIR_IN) {
                                    LogUtils.e(
                                        "readcard",
                                        "endpointDirection=USB_DIR_IN"
                                    )
                                    inEndpoint = ep
                                } else if (endpointDirection == UsbConstants.USB_DIR_OUT) {
                                    LogUtils.e(
                                        "readcard",
                                        "endpointDirection=USB_DIR_OUT"
                                    )
                                    outEndpoint = ep
                                }
                            }
                            if (null == inEndpoint || null == outEndpoint) {
                                initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                LogUtils.e("readcard", "usb通道打开失败")
                            } else {
                                LogUtils.i("readcard", "设备初始化成功")
                                // These process-wide flags are set before the identity queries, so
                                // they hold even when those queries fail.
                                Constant.SNH = DevicesUtils.getDeviceId(context)
                                Constant.OPEN_USB = true

                                try {
                                    // Both queries go through the raw write and readSAM path. A
                                    // reply is accepted only with at least 10 bytes and 0x90 at
                                    // byte 9; the text runs from byte 10 up to, but not including,
                                    // the last byte, so a 16-byte reply yields bytes 10 to 14,
                                    // five characters.
                                    var arr: ByteArray
                                    arr = CardProtocol
                                        .wrapAltApdu(byteArrayOf(0xA0.toByte(), 0x17.toByte()))
                                    arr = sendAndReadSAM(arr, 64, 100)

                                    if (arr.size >= 10 && arr[9] == 0x90.toByte()) {
                                        arr = arr.copyOfRange(10, arr.size - 1)
                                        Constant.firmwareVersion = String(arr, Charsets.UTF_8)
                                    } else {
                                        LogUtils.e("固件版本号读取失败:" + BytesUtils.bytesToHexString(arr))
                                    }
                                    LogUtils.e("固件版本号:" + Constant.firmwareVersion)
                                    arr = CardProtocol
                                        .wrapAltApdu(byteArrayOf(0xA0.toByte(), 0x18.toByte()))
                                    arr = sendAndReadSAM(arr, 64, 100)
                                    if (arr.size >= 10 && arr[9] == 0x90.toByte()) {
                                        arr = arr.copyOfRange(10, arr.size - 1)
                                        Constant.deviceName = String(arr, Charsets.UTF_8).trim()
                                    } else {
                                        LogUtils.e("读设备型号名称失败:" + BytesUtils.bytesToHexString(arr))
                                    }
                                    LogUtils.e("设备型号名称:" + Constant.deviceName)
                                } catch (e: Exception) {
                                }
                                // Reported even when the identity queries failed or threw, because
                                // their exceptions are caught and ignored.
                                initListener?.onResponse(StatusCode.ININ_OK.code)
                                return
                            }
                        } else {
                            // The connection opened for this interface is closed before the next
                            // interface is tried.
                            connection.close()
                            initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                            LogUtils.e("readcard", "没有找到 USB 设备接口")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while opening the channel stops the scan and is reported as
            // USB_SYSYTEMREEOE_CODE.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    // 读取APDU, 传入超时的最大时间, 返回读取的数据
    fun readAPDU(
        timeOut: Int,
        boolDelStatusCode: Boolean
    ): ByteArray? {
        // Each bulk read waits at most a third of timeOut, so a silent device gets about three
        // attempts before the overall deadline; a failed read before the deadline simply loops.
        try {
            val arrData = ByteArray(3000)
            val os = ByteArrayOutputStream()
            val startTime: Long = SystemClock.elapsedRealtime()
            do {
                // usb读取数据
                val readlength: Int =
                    connection?.bulkTransfer(inEndpoint, arrData, arrData.size, timeOut / 3) ?: -1
                if (readlength > 0 || SystemClock.elapsedRealtime() - startTime >= timeOut) {
                    // 读取到数据 或 超时, 退出
                    if (readlength <= 0) {
                        LogUtils.i("readcard", "usb读取APDU数据失败, readlength: $readlength")
                        return null
                    }
                    val frame = arrData.copyOfRange(0, readlength)
                    LogUtils.w("readcard", "1--->读取APDU数据 " + BytesUtils.bytesToHexString(frame))

                    // 仅处理usb标准数据包格式
                    if (!CardProtocol.isValidFrame(frame)) {
                        return null
                    }

                    // 数据异常
                    if (frame[9] != 0x90.toByte()) {
                        LogUtils.i(
                            "readcard", "usb读取APDU数据错误状态码：" + BytesUtils.bytesToHexString(
                                frame.copyOfRange(7, 7 + 3)
                            )
                        )
                        return null
                    }

                    // Bytes 5 and 6 hold a big-endian length, and datalen adds 7 then subtracts 1.
                    // By the length-plus-7 rule readSAM uses for a whole packet, the payload runs
                    // from byte 10 and leaves out the last byte. For bytes 5-6 = 00 0A the packet
                    // is 17 bytes, datalen is 16 and the payload is bytes 10 to 15. Shifting and
                    // masking to 0xFFFF keeps a high byte such as 0x81 as 0x8100 despite sign
                    // extension.
                    val headerLen = 10 // usb头信息长度

                    // 有效数据结束位置
                    val datalen: Int = ((frame[5].toInt() shl 8) and 0xFFFF) + (frame[6]
                        .toInt() and 0xFF) + 7 - 1

                    // 去掉usb头, 获取有效数据
                    val payload = frame.copyOfRange(headerLen, datalen)
                    // Both length bytes are masked to 0..255, so allLen cannot exceed 255.
                    val allLen: Int = payload[0].toInt() and 0xFF // apdu数据总长度
                    val dataLen: Int = payload[1].toInt() and 0xFF // 当前数据长度
                    LogUtils.e(
                        "readcard", """
     2--->读取APDU数据 allLen: $allLen, dataLen: $dataLen 
     """.trimIndent()
                    )
                    // The chunk starts after the two length bytes; a dataLen of 4 takes payload
                    // bytes 2 to 5.
                    val chunk = payload.copyOfRange(2, 2 + dataLen)
                    LogUtils.w("readcard", "3--->读取APDU数据 " + BytesUtils.bytesToHexString(chunk))
                    os.write(chunk)
                    // Chunks are appended until allLen bytes are collected. On timeout, whatever
                    // was gathered so far is returned; timeOut 0, as for bulkTransfer, sets none.
                    if (os.size() < allLen && (timeOut == 0 || SystemClock.elapsedRealtime() - startTime < timeOut)) {
                        // 数据未读取完, 获取剩下的数据
                        continue
                    } else {
                        break
                    }
                }
            } while (true)
            // With boolDelStatusCode set, a trailing 90 00 is removed, so 01 02 03 90 00 becomes
            // 01 02 03; any other ending, or fewer than two bytes, is returned unchanged.
            if (boolDelStatusCode) {
                if (os.size() >= 2) {
                    val tmp = os.toByteArray()
                    // os中前面跟正常数据，最后2位是状态码
                    if (tmp[tmp.size - 2] == 0x90.toByte() && tmp[tmp.size - 1] == 0x00.toByte()) {
                        // 去掉状态码
                        val resp = ByteArray(tmp.size - 2)
                        for (i in resp.indices) {
                            resp[i] = tmp[i]
                        }
                        return resp
                    }
                } else {
                    return os.toByteArray()
                }
            }
            return os.toByteArray()
        } catch (e: Exception) {
            // Exceptions, such as a payload shorter than its length bytes claim, are logged and
            // the method returns null.
            LogUtils.i("readcard", "usb读取APDU数据异常" + e.message)
        }
        return null
    }

    // 写入APDU, 需要构建Usb数据包, 传入Apdu的命令
    fun writeApdu(apdu: ByteArray): ByteArray? {
        // The APDU is sent after a fixed two-byte prefix inside CardProtocol's alternate wrapping,
        // with a 400 ms write timeout.
        var arrData =
            CardProtocol.wrapAltApdu(byteArrayOf(0x52.toByte(), 0x00.toByte()) + apdu)

        val writelength: Int? = connection?.bulkTransfer(outEndpoint, arrData, arrData.size, 400)
        // On success the whole wrapped packet is returned, not a byte count.
        if (writelength != -1) {
            return arrData
        } else {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        }
    }


    //公开调用接口即初始化接口
    fun initDevice(context: Context, vid: Int, pid: Int, initListener: InitListener?) {
        context.applicationContext
        // The listener and IDs are stored before findDevice runs, so its first result already
        // reaches the new listener.
        this.initListener = initListener
        vendorId = vid
        productId = pid
        BoardCastUtils.registUsbBoard(context) //注册广播
        findDevice(context) //这个需要通知到外部获取到的结果
    }

    fun initDevice(context: Context, initListener: InitListener?) {
        // This overload resets the IDs to the Constant defaults, replacing any pair given in an
        // earlier call.
        vendorId = Constant.SAM_USB_VID;
        productId = Constant.SAM_USB_PID;
        initDevice(context, vendorId, productId, initListener);
    }


    /**
     * 读数据，若读到数据则返回，否则超时后再返回
     *
     * @param size 读取数据的长度
     */
    fun readSAM(size: Int, timeout: Int = 1000, startTime: Long=SystemClock.elapsedRealtime()):ByteArray {
        // startTime defaults to the moment of the call, so timeout bounds the whole read; passing
        // an earlier time shortens it. A packet is returned only when it passes
        // CardProtocol.isValidFrame; any failure returns a zero-filled array of size bytes, so a
        // caller cannot detect failure from the length.
        try {
            val arrData = ByteArray(size)
            val os = ByteArrayOutputStream()
            // needLen stays 0 until a chunk beginning with a header arrives, so a first chunk
            // without a header ends the loop at once.
            var needLen = 0
            do {
                val readlength = connection?.bulkTransfer(
                    inEndpoint,
                    arrData,
                    size,
                    timeout / 3
                )?:-1
                // A failed read before the deadline is retried without further checks.
                if (readlength <= 0 && SystemClock.elapsedRealtime() - startTime < timeout) {
                    continue
                }
                if (readlength <= 0) {
                    LogUtils.i("readcard", "读取SAM数据失败, readlength: $readlength")
                    return ByteArray(size)
                }
                // A chunk longer than 7 bytes that starts with either header sets needLen to its
                // big-endian length at bytes 5-6 plus 7, so 00 0A gives 17; bytes 5-6 are read
                // from arrData, which holds this chunk.
                val arrTmp = arrData.copyOfRange(0, readlength)
                // 是否为标准usb标准格式, 是则先判断数据长度
                if (readlength > 7 && (CardProtocol.hasHeader(arrTmp) || CardProtocol
                        .hasAltHeader(arrTmp))
                ) {
                    // 获取完整数据包长度
                    needLen = ((arrData[5].toInt() shl 8) and 0xFFFF) + (arrData[6].toInt() and 0xFF) + 7
                }

                // Chunks accumulate until needLen bytes are collected or the deadline passes.
                os.write(arrTmp)
                if (os.size() >= needLen || SystemClock.elapsedRealtime() - startTime >= timeout) {
                    break
                }
                // 数据未读取完, 获取剩下的数据
            } while (true)

            // Exactly needLen bytes are kept as they are, any bytes beyond needLen are cut off,
            // and fewer bytes count as an incomplete packet, which becomes a zero-filled array
            // below.
            var result: ByteArray? = if (os.size() == needLen) {
                val data = os.toByteArray()
                if (CardProtocol.isValidFrame(data)) data else null
            } else if (os.size() > needLen) {
                val data = os.toByteArray().copyOfRange(0, needLen)
                if (CardProtocol.isValidFrame(data)) data else null
            } else {
                null
            }
            os.reset()
            os.close()
            return result ?: ByteArray(size)
        } catch (e: java.lang.Exception) {
            LogUtils.e("readcard", "readSAM DATA error : " + e.message)
        }
        return ByteArray(size)
    }

    /**
     * 读取USB数据，超时后没读到数据则返回指定长度的空数组
     *
     * @param size
     * @param timeout 超时时间
     * @return
     */
    fun readUSBData(size: Int, timeout: Int = 500): ByteArray {
        // A single read using the full timeout and no framing check; on data it returns only the
        // bytes read, otherwise the zero-filled array of size bytes.
        var resultBts = ByteArray(size)
        try {
            val buffer = ByteArray(size)
            val len: Int = connection?.bulkTransfer(inEndpoint, buffer, size, timeout) ?: -1

            if (len > 0) {
                resultBts = buffer.copyOfRange(0, len)
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e("readcard", "readUSBData error: " + e.message)
        }
        return resultBts
    }

    /**
     * 发送并接收信息
     *
     * @param apdu
     * @param outTime 超时时间
     * @param isDelStatusCode  是否删除状态码
     */
    @Synchronized
    fun sendAPDUWithReturn(
        apdu: ByteArray,
        outTime: Int = 1000,
        isDelStatusCode: Boolean = false
    ): ByteArray? {
        // The method is synchronized on the instance, so two callers cannot interleave their write
        // and read here, though sendAndReadSAM takes no such lock. A failed write returns null
        // without reading.
        val sentPacket: ByteArray? = writeApdu(apdu)
        if (sentPacket == null) {
            return null
        }

        return readAPDU(outTime, isDelStatusCode)
    }

    /**
     * Sends the bytes raw and reads one framed reply through readSAM. A failed write gives an
     * empty array, while a failed read gives zeros of the read size, which is at least 64, so a
     * size of 10 reads into a 64-byte buffer. waitTime blocks the calling thread before the read.
     */
    fun sendAndReadSAM(bytes: ByteArray, size: Int, timeout: Int, waitTime: Long=0): ByteArray {
        if (write(bytes, 0, bytes.size)<0) {
            return ByteArray(0)
        }
        if (waitTime > 0) {
            Thread.sleep(waitTime)
        }
        return readSAM(size.coerceAtLeast(64), timeout)
    }

    fun write(data: ByteArray): Int {
        return write(data, 0, data.size)
    }

    fun write(data: ByteArray, size: Int): Int {
        return write(data, 0, size)
    }

    fun write(data: ByteArray, offset:Int, size: Int): Int {
        var data = data
        var count = -1
        if (offset > 0) {
            data = data.copyOfRange(offset, size)
        }

        // Without an OUT endpoint nothing is sent and -1 is returned; each write may wait up to
        // 1000 ms.
        outEndpoint?.let {
            count = connection?.bulkTransfer(it, data, data.size, 1000)?:-1
            if (count == -1) {
                LogUtils.i("readcard", "USB write error: $count   data: ${BytesUtils.bytesToHexString(data)}")
            } else {
                LogUtils.i("readcard", "USB write count: $count   data: ${BytesUtils.bytesToHexString(data)}")


                // A bulk transfer ends on a packet shorter than the maximum packet size, and data
                // that exactly fills 64-byte packets has no such packet, so a zero-length packet
                // marks the end.
                if (data.size % 64 == 0) {
                    // 数据长度为64的整数倍时发送零长度包结束传输
                    connection?.bulkTransfer(outEndpoint, ByteArray(0), 0, 1000)
                }
            }
        }

        return count
    }
}
