/*
 * Drives a USB HID card reader through Android's UsbManager: initDevice registers the broadcast,
 * stores appid and listener, then runs findDevice, which matches the reader by
 * Constant.USB_VID/USB_PID. From there getUsbDevice asks for permission or goes straight to
 * getChannle, which claims the first HID interface, picks its interrupt IN and OUT endpoints and
 * starts initDeviceAsync. initDeviceAsync queries firmware and serial number on a coroutine and
 * reports the outcome through InitListener codes. All read and write helpers share the connection
 * and endpoint fields set by getChannle, so they only move data once it has finished. One shared
 * instance is reached through the companion's instance property.
 */
package com.vallerex.local.usb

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
import android.text.TextUtils

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils

import app.holder.AppHolder

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the device, interface, connection and endpoints as mutable fields, so the transfer helpers
 * act on whatever getChannle last set up.
 */
class UsbHidDevice {
    /**
     * Set by findDevice when a VID/PID match is found, or by getChannle when a device is passed
     * in; read by getUsbDevice and getChannle.
     */
    @Volatile
    private var usbDevice: UsbDevice? = null
    /**
     * Action of the broadcast intent the permission request sends its result with.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION" // 授权通行证

    /**
     * Last interface inspected by getChannle's loop; restartUsb and closeUsb release it.
     */
    private var usbInterface: UsbInterface? = null
    private var connection: UsbDeviceConnection? = null
    /**
     * Exposes the connection to other classes; assigning it replaces the handle every transfer
     * helper uses.
     */
    var usbConnection: UsbDeviceConnection?
        get() = connection
        set(connection) {
            this.connection = connection
        }
    /**
     * Both endpoints are only assigned while still null, so endpoints found by an earlier
     * getChannle are kept on later calls.
     */
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    private var context: Context? = null

    /**
     * Gets status codes from the discovery and initialisation paths; set by initDevice, may be
     * null, in which case results are only logged.
     */
    private var initListener: InitListener? = null
    /**
     * Sends the first len bytes as given, with a 400 ms timeout; -1 from bulkTransfer means
     * failure and gives null, otherwise the input array comes back.
     */
    fun usbWriteMsg(bytes: ByteArray, len: Int = bytes.size): ByteArray? {
        val status = connection?.bulkTransfer(
            outEndpoint,
            bytes,
            len,
            400
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb写入数据异常")
            return null
        }
        return bytes
    }

    /**
     * Pads the command into a fixed 64-byte report so the device always receives full-size
     * packets.
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // Bytes past the command stay zero; a command longer than 64 bytes makes arraycopy throw.
        val sendbuf = ByteArray(64)
        System.arraycopy(bytes, 0, sendbuf, 0, bytes.size)
        val status = connection?.bulkTransfer(
            outEndpoint,
            sendbuf,
            sendbuf.size,
            400
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb写入数据异常")
            return null
        }
        return sendbuf
    }

    /**
     * Same 64-byte padding as usbWriteMsg but without logging, for the upgrade protocol.
     */
    fun usbWriteUpgrade(bytes: ByteArray): ByteArray? {
        val sendbuf: ByteArray = ByteArray(64)
        System.arraycopy(bytes, 0, sendbuf, 0, bytes.size)
        val status = connection?.bulkTransfer(
            outEndpoint,
            sendbuf,
            sendbuf.size,
            400
        )
        if (status == -1) {
            return null
        }
        return sendbuf
    }

    // 返回指定长度的 ByteArray
    fun usbReadMsg(datalen: Int): ByteArray? {
        // The buffer is returned whole even if fewer bytes arrived, so unread positions stay zero;
        // only -1 gives null.
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            500
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb返回数据异常1：")
            return null
        }
        return readbuf
    }

    //读取寻卡返回数据
    fun usbReadFindCardMsg(datalen: Int): ByteArray? {
        // Success is judged only by comparing byte 0 with the first byte of CMD_AutoScan_ID_OK; a
        // reply with another first byte gives null.
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            500
        )

        return if (readbuf[0]  == LocalCmd.CMD_AutoScan_ID_OK[0]) {
            LogUtils.i("readcard", "usb寻卡成功：")
            readbuf
        } else {
            null
        }

    }

    //    处理升级协议的数据
    @Throws(InterruptedException::class)
    fun usbReadUpgrade(datalen: Int, retry: Int = 0): ByteArray? {
        // Uses a short 90 ms timeout and reads the reply as text: "ok" at the start returns the
        // buffer, "no" returns null.
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            90
        )
        if (readbuf[0] == 'o'.toByte() && readbuf[1] == 'k'.toByte()) {
            return readbuf
        } else {
            if (readbuf[0] == 'n'.toByte() && readbuf[1] == 'o'.toByte()) {
                return null
            } else{
                // Only a failed transfer with neither prefix is retried: up to 10 retries 10 ms
                // apart, so at most 11 reads; any other reply gives null.
                if (status == -1) {
                    if (retry < 10) {
                        Thread.sleep(10)
                        return usbReadUpgrade(datalen, retry + 1)
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            }
        }

    }


    /**
     * 返回序列化号
     */
    fun usbReadNumberMsg(datalen: Int): String {
        // The reply must start with the first two bytes of CMD_CheckSerialNumber; the six bytes
        // after them become a 12-character hex serial, and any failure yields an empty string
        // rather than null.
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            1000
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb返回数据异常4：")
            return ""
        }
        if (readbuf[0] == LocalCmd.CMD_CheckSerialNumber[0] && readbuf[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
            val bytes = ByteArray(6)
            System.arraycopy(readbuf, 2, bytes, 0, bytes.size)
            return BytesUtils.bytesToHexString(bytes)
        }
        return ""
    }

    fun usbReadFirstMsg(datalen: Int): ByteArray? {
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            1000
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb返回数据异常5：")
            return null
        }
        return readbuf
    }

    // iso 指定读取字节的长度
    fun usbReadUidMsg(datalen: Int): ByteArray? {
        // Accepts replies starting with either the Cmd_UidFE_OK or the Cmd_Uid_OK two-byte header
        // and returns the whole buffer; anything else is null.
        val readbuf = ByteArray(datalen)
        val status = connection?.bulkTransfer(
            inEndpoint,
            readbuf,
            datalen,
            1000
        )
        if (status == -1) {
            LogUtils.i("readcard", "usb返回数据异常5：")
            return null
        }
        if (readbuf[0] == LocalCmd.Cmd_UidFE_OK[0] && readbuf[1] == LocalCmd.Cmd_UidFE_OK[1]) {
            return readbuf
        }
        return if (readbuf[0] == LocalCmd.Cmd_Uid_OK[0] && readbuf[1] == LocalCmd.Cmd_Uid_OK[1]) {
            readbuf
        } else {
            null
        }
    }

    /**
     * 获取设备
     */
    fun getUsbDevice(context: Context) {
    // The permission request is asynchronous, so when it is sent getChannle is not called here and
    // requtStatus stays 0; the channel has to be opened once the permission result arrives.
    var permissionIntent: PendingIntent?
        var requtStatus = 0
        // With usbManager null the comparison with false fails, so the code goes to the else
        // branch and calls getChannle.
        if (usbManager?.hasPermission(usbDevice) == false) {
            LogUtils.e("readcard", "没有USB使用权限，申请使用权限 -----> ")
            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // passed there and no flags below.
            permissionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(usbPermissionAction),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(usbPermissionAction),
                    0
                )
            }
            usbManager?.requestPermission(usbDevice, permissionIntent)
        } else {
            requtStatus = 1
        }
        if (requtStatus != 0) {
            getChannle(context)
        }
    }
    @Volatile
    private var isGetChannleing = false

    // Set while getChannle searches again after a failed open, so that search runs once
    private var isFindingAgain = false

    /**
     *@Description: 获取数据流
     */
    @Suppress("DEPRECATION")
    @Synchronized
    fun getChannle(
        context: Context,
        usbdevice: UsbDevice? = null
    ) {

        // The applicationContext is kept so the stored context does not hold an Activity;
        // initDeviceAsync later reads it for the device id.
        try {
            this.context = context.applicationContext
            LogUtils.i(
                "readcard",
                "getChannle----------->isGetChannleing:$isGetChannleing"
            )
            if (isGetChannleing) {
            return
            }
            LogUtils.i(
                "readcard",
                "getChannle----------->"
            )
            // A device passed in replaces the stored one; with null the device from findDevice is
            // used.
            usbdevice?.let {
            usbDevice=usbdevice
            }
            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i(
                    "readcard",
                    "getChannle----------->mUsbDevice == null"
                )
                return
            }
            // Set only after the null-device check, so the early return above leaves the flag
            // unchanged; the finally block clears it on every path after this.
            isGetChannleing = true
            if (usbDevice != null) {
                var hasFindHID = false
                // Stops at the first interface whose class is USB_CLASS_HID; if none matches,
                // usbInterface is left on the last interface and hasFindHID stays false.
                for (i in 0 until usbDevice!!.getInterfaceCount()) {
                    usbInterface = usbDevice!!.getInterface(i)
                    if (usbInterface != null && usbInterface!!.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                        hasFindHID = true
                        break
                    }
                }
                if (!hasFindHID || usbInterface == null) {
                    initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                    LogUtils.e(
                        "readcard",
                        "getChannle----------->没有找到 HID USB 设备"
                    )
                    return
                }
                connection = usbManager?.openDevice(usbDevice)
                if (connection == null) {
                    // The flag is cleared so the findDevice call below can reach getChannle again
                    // within this same call, once: a device that doesn't open then is left.
                    isGetChannleing = false
                    initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                    LogUtils.e(
                        "readcard",
                        "getChannle----------->openDevice USB设备失败"
                    )

                    // Releases the interface on the previous connection before searching again.
                    restartUsb()
                    closeUsb()
                    LogUtils.e(
                        "readcard",
                        "getChannle----------->主动释放USB,重新寻找设备"
                    )
                    if (!isFindingAgain) {
                        isFindingAgain = true
                        findDevice(context)
                        isFindingAgain = false
                    }
                    return
                }
                // The setInterface result is only logged; failure here does not stop the setup.
                val setinterface = connection!!.setInterface(usbInterface)
                LogUtils.e(
                    "readcard",
                    "getChannle----------->setInterface $setinterface"
                )
                // force = true claims the interface even if a kernel driver holds it; failure
                // reports USB_NOINTERFACE_CODE.
                if (!connection!!.claimInterface(usbInterface, true)) {
                    initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                    LogUtils.e(
                        "readcard",
                        "没有找到 USB 设备接口"
                    )
                    return
                }
                // Only interrupt-type endpoints are taken, the first IN and the first OUT;
                // bulkTransfer is then used on these endpoints by every helper.
                for (index in 0 until usbInterface!!.endpointCount) {
                    val endpoint = usbInterface!!.getEndpoint(index)
                    val direction = endpoint.direction
                    val type = endpoint.type

                    if (inEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        inEndpoint = endpoint
                    }

                    if (outEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        outEndpoint = endpoint
                    }
                }
                // Runs on the calling thread only up to launching the coroutine, so the finally
                // block clears isGetChannleing before the device queries run.
                initDeviceAsync()
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e(
                "readcard",
                "获取数据流异常" + e.message
            )

        }finally {
            isGetChannleing = false
            LogUtils.i("readcard", "getChannle-----------> End")
        }

    }

    /**
     * 执行耗时初始化操作（后台线程）
     */

    fun initDeviceAsync() {
        //判断端点是否为空
        if (inEndpoint == null || outEndpoint == null) {
            // Reports USB_NOCHANNLE_CODE when getChannle found no interrupt IN or OUT endpoint.
            initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
            LogUtils.e("readcard", "usb通道打开失败")
            isGetChannleing = false
            return
        } else {
            LogUtils.i("readcard", "设备初始化成功")
            // The device dialogue runs on Dispatchers.IO because each bulkTransfer blocks for up
            // to its timeout; the result check after withContext runs only when that block has
            // finished.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    //获取固件版本
                    delay(100L)
                    usbWriteMsg(LocalCmd.CMD_FirmwareVersion)
                    var result = usbReadMsg(64)
                    result?.let {
                        // The reply is turned to hex and characters 4 to 7 are kept, meaning reply
                        // bytes 2 and 3; for example a hex reply starting "AB12030A" gives "030A".
                        Constant.firmwareVersion =
                            BytesUtils.bytesToHexString(result).substring(4, 8)
                    }
                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")

                    //获取硬件设备
                    delay(100L)
                    usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                    var delayTime = 10L
                    delay(delayTime)
                    var qtimes = 0
                    // First read after 10 ms; if empty, up to 10 more write-wait 30 ms-read rounds
                    // follow, with 10 ms between failed rounds.
                    var number = usbReadNumberMsg(64)
                    if (TextUtils.isEmpty(number)) {
                        delay(delayTime)
                        while (qtimes < 10 && TextUtils.isEmpty(number)) {
                            usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            number = usbReadNumberMsg(64)
                            qtimes++
                            if (TextUtils.isEmpty(number) && qtimes < 10) {
                                delay(delayTime)
                            }
                        }
                    }

                    // A serial starting with eight F or eight 0 hex digits is replaced: a random
                    // serial is written and read back, up to 11 times since i runs from 0 to 10;
                    // an empty serial skips this loop.
                    var randomNumber = TurnsUtils.randomDeviceSn()
                    var i = 0
                    while (i <= 10 && (number.startsWith("FFFFFFFF") || number.startsWith("00000000"))) {
                        i++
                        LogUtils.e("readcard", "读卡序列号: $number")
                        usbWriteMsg(LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(randomNumber))
                        delay(30)
                        usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                        delay(30L)
                        number = usbReadNumberMsg(64)
                    }

                    // A second retry loop like the first, with 50 ms pauses, in case the
                    // write-back above left the serial unreadable.
                    qtimes = 0
                    if (TextUtils.isEmpty(number)) {
                        delay(50)
                        while (qtimes < 10 && TextUtils.isEmpty(number)) {
                            usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            number = usbReadNumberMsg(64)
                            qtimes++
                            if (TextUtils.isEmpty(number) && qtimes < 10) {
                                delay(50)
                            }
                        }
                    }


                    LogUtils.e("readcard", "读卡序列号: $number")
                    val deviceId = DevicesUtils.getDeviceId(context!!)
                    // hardwareNumber is set even when empty; the check below uses that to choose
                    // failure or success.
                    Constant.hardwareNumber = number
                    //SN=appid&硬件编号&设备id
                    Constant.SNH = "$appid&$number&$deviceId"
                    SpManager.SNH = Constant.SNH// 存储SNH
                    SpManager.hardwareNumber = number
                }
                // An empty serial after all retries means OPEN_USB stays false and ININ_FAILE is
                // reported; otherwise reading resumes only when MmkvManager has a context.
                if (Constant.hardwareNumber.isEmpty()) {
                    Constant.OPEN_USB = false
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                } else {
                    Constant.OPEN_USB = true
                    initListener?.onResponse(StatusCode.ININ_OK.code)
                    if (MmkvManager.context.get() != null) {
                        AppHolder.currentReader?.resumeReading()
                    }
                }
            }
        }
    }

    /**
     *@Description: 获取HID设备
     */
    fun findDevice(context: Context) {
        // OPEN_USB is cleared first, so the reader counts as closed until a later initDeviceAsync
        // succeeds.
        try {
            this.context = context.applicationContext
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Stored so getUsbDevice and getChannle use the same manager for permission checks and
            // openDevice.
            this.usbManager = usbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val deviceHashMap: HashMap<String, UsbDevice>? = usbManager.deviceList
            if (deviceHashMap == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            } else {
                //获取指定USB设备
                for (usbDeviceItem in deviceHashMap.values) {
                    LogUtils.i(
                        "readcard",
                        "vendorId: " + usbDeviceItem.vendorId + ", productId: " + usbDeviceItem.productId
                    )
                    // The first device whose VID and PID both match is used; any other matching
                    // devices are ignored.
                    if (usbDeviceItem.vendorId == Constant.USB_VID && usbDeviceItem.productId == Constant.USB_PID) {
                        usbDevice = usbDeviceItem
                        getUsbDevice(context)
                        return
                    }
                }
                // Reached only when no listed device matches, reporting USB_NOREADCARD_CODE.
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "没有读卡设备")
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 判断USB读卡器是否存在
     */
    fun hasDevice(context: Context, vendorId: Int, productId: Int): Boolean {
        // Checks presence without opening anything; any exception is swallowed and gives false,
        // but usbManager is still replaced as in findDevice.
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            this.usbManager = usbManager
            if (usbManager == null) {
                LogUtils.e("readcard", "no usb service.....")
                return false
            }
            val deviceHashMap: HashMap<String, UsbDevice>? = usbManager.deviceList
            if (deviceHashMap == null) {
                LogUtils.e("readcard", "devices == null")
                return false
            } else {
                //获取指定USB设备
                for (usbDeviceItem in deviceHashMap.values) {
                    LogUtils.i(
                        "readcard",
                        "vendorId: " + usbDeviceItem.vendorId + ", productId: " + usbDeviceItem.productId
                    )
                    if (usbDeviceItem.vendorId == vendorId && usbDeviceItem.productId == productId) {
                        return true
                    }
                }

            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Entry point: listener and appid are stored before discovery so every status code from
     * findDevice onward reaches the listener.
     */
    fun initDevice(
        context: Context,
        appid: String,
        initListener: InitListener?
    ) {
        this.context = context.applicationContext
        this.appid = appid
        this.initListener = initListener
        //注册广播
        BoardCastUtils.registUsbBoard(context)
        //开始搜索设备
        findDevice(context)
    }

    private var usbManager: UsbManager? = null

    private var appid: String = ""

    /**
     * 关闭读卡
     */
    fun restartUsb() {
        // Clears OPEN_USB and releases the claimed interface; the connection itself and the
        // endpoint fields stay as they are.
        try {
            Constant.OPEN_USB = false
            val usbInterface = this.usbInterface
            val mDeviceConnection = this.connection
            if (usbInterface != null && mDeviceConnection != null) {
                //释放之前申请的接口
                mDeviceConnection.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常" + e.message)
        }
    }

    //关闭连接
    fun closeUsb() {
        // Does the same release as restartUsb; getChannle calls both one after the other when
        // openDevice fails.
        try {
            Constant.OPEN_USB = false

            val usbInterface = this.usbInterface
            val mDeviceConnection = this.connection
            if (usbInterface != null && mDeviceConnection != null) {
                //释放之前申请的接口
                mDeviceConnection.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i(
                "readcard", "closeUsb异常" + e.message
            )

        }
    }

    /**
     *@Description: 发送APDU命令
     */
    @Synchronized
    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1000): ByteArray? {
        // Synchronized so one command's write and its reply read are not interleaved with another
        // caller's; the trailing status word is kept because isDelStatusCode is false.
        val sendresult = sendAPDU(apdu)
        if (sendresult == null) {
            return null
        }
        return readAPDUData(outTime, false)

    }

    /**
     *@Description: 读取APDU数据
     */
    @Suppress("DEPRECATION")
    fun readAPDUData(
        timeOut: Int = 1000, isDelStatusCode: Boolean = true,
        headerBytes: ByteArray = byteArrayOf(0x52, 0x00)
    ): ByteArray? {
        // Each 64-byte packet holds two header bytes, the total response length in byte 2 and this
        // packet's data length in byte 3, then data from byte 4.
        try {
            val readbuf = ByteArray(64)
            var totalLength = 0
            val outputStream = ByteArrayOutputStream()
            val startTime = SystemClock.elapsedRealtime()
            // Reads until the collected data reaches the total or the time since start reaches
            // timeOut; the time limit is checked only after a packet with the expected header, and
            // a packet with any other header gives null.
            do {
                val status =
                    connection?.bulkTransfer(inEndpoint, readbuf, readbuf.size, timeOut) ?: -1
                if (status == -1) {
                    LogUtils.i("readcard", "usb读取APDU数据失败")
                    return null
                } else {
                    if (readbuf[0] == headerBytes[0] && readbuf[1] == headerBytes[1]) {
                        // Bytes are signed in Kotlin, so negative values get 256 added: 0xC8 reads
                        // as -56 and becomes 200.
                        totalLength = readbuf[2].toInt().let {
                            if (it >= 0) {
                                it
                            } else {
                                it + 256
                            }
                        }
                        var dataLength = readbuf[3].toInt().let {
                            if (it >= 0) {
                                it
                            } else {
                                it + 256
                            }
                        }
                        // Example: total 70 in packets carrying 60 then 10 data bytes ends after
                        // the second packet with 70 bytes collected.
                        outputStream.write(readbuf.copyOfRange(4, 4 + dataLength))
                        if (outputStream.size() >= totalLength) {
                            break
                        }
                        if (SystemClock.elapsedRealtime() - startTime >= timeOut) {
                            //超时了直接返回
                            break
                        }
                    } else {
                        return null
                    }
                }
            } while (true)
            // When asked, a trailing 0x90 0x00 (the ISO 7816 success status word) is cut off;
            // responses with any other ending are returned whole.
            return if (isDelStatusCode && outputStream.size() >= 2 && outputStream.toByteArray()[outputStream.size() - 2] == 0x90.toByte() && outputStream.toByteArray()[outputStream.size() - 1] == 0x00.toByte()) {
                outputStream.toByteArray()
                    .copyOfRange(0, outputStream.toByteArray().size - 2)
            } else {
                outputStream.toByteArray()
            }
        } catch (exception: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常" + exception.message)


            return null
        }
    }

    /**
     *@Description: 发送APDU命令
     */
    fun sendAPDU(bytes: ByteArray): ByteArray? {
        // Frames the command as 0x52, a length field, then the command bytes, and sends the frame
        // in one transfer without 64-byte padding.
        val head = byteArrayOf(
            0x52
        )
        val hexValue = bytes.size
        val hexValueString = hexValue.toString(16)
        // The length is written as hex text padded to 2 digits below 256, otherwise to 4: 5 gives
        // "05", 300 gives "12c" padded to "012c".
        val lengths = if (bytes.size < 256) {
            BytesUtils.hexStringToBytes(if (hexValueString.length < 2) "0$hexValueString" else hexValueString)
        } else {
            BytesUtils.hexStringToBytes(if (hexValueString.length < 4) "0$hexValueString" else hexValueString)
        }
        val data = head + lengths + bytes

        val sendresult: ByteArray?
        val status = connection?.bulkTransfer(outEndpoint, data, data.size, 400)
        if (status == -1) {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        } else {
            sendresult = data
        }
        return sendresult
    }

    /**
     *@Description: 读取并丢弃本地数据
     */
    fun usbReadOtherMsg() {
        // Does one 150 ms read and throws the result away, so a reply left over from an earlier
        // command is not taken as the next one's answer.
        LogUtils.i("readcard", "本地数据重置")
        val readbuf = ByteArray(64)
        val status = connection?.bulkTransfer(inEndpoint, readbuf, readbuf.size, 150)
    }

    /**
     * 返回指定长度的 ByteArray
     */
    fun usbReadMsg2(datalen: Int, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // Collects 60-byte slices from 64-byte packets within 300 ms from startTime, each read
        // waiting up to 50 ms; a failed read is retried while time remains, and no connection
        // gives null at once.
        val readbuf = ByteArray(datalen)
        var totalLength = 0
        while (totalLength < datalen && SystemClock.elapsedRealtime() - startTime < 300) {
            val packet = ByteArray(64)
            val status =
                connection?.bulkTransfer(inEndpoint, packet, 64, 50) ?: return null
            if (status < 0) {
                continue
            }
            // The offset advances 60 per packet and the final slice is cut to fit: for datalen 130
            // the copies go to 0, 60 and 120 with lengths 60, 60 and 10.
            val remaining = datalen - totalLength
            if (remaining > 60) {
                System.arraycopy(packet, 0, readbuf, (totalLength / 60) * 60, 60);
            } else {
                System.arraycopy(packet, 0, readbuf, (totalLength / 60) * 60, remaining);
            }
            totalLength += 60
        }

        // If the 300 ms run out before enough packets arrived, the partial data is dropped and
        // null returned.
        if (totalLength < datalen) {
            return null
        }
        return readbuf
    }


    /**
     * The lazy delegate with SYNCHRONIZED mode builds the instance once, on first access, even
     * when several threads reach it at the same time.
     */
    companion object {
        private val usb: UsbHidDevice by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDevice() }

        val instance: UsbHidDevice
            get() = usb
    }
}
