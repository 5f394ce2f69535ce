/*
 * Finds one USB HID card reader by vendor and product id, gets permission for it, claims an HID
 * interface that has interrupt IN and OUT endpoints, and then exchanges framed command packets
 * with it. initDevice stores the app id and listener and calls findDevice, which calls
 * getUsbDevice, which opens the channel through getChannle only when permission is already held.
 * The manager, device, connection and endpoint fields are shared by every later read and write, so
 * getChannle must succeed before any transfer. Constant.OPEN_USB is cleared when a search starts
 * and set only once channel setup finishes, and each outcome reaches the caller as a StatusCode
 * through the InitListener.
 */
package com.vallerex.local.usb_dk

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
import app.card.config.CardConfig
import app.holder.AppHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

class UsbHidDevicedk {
    companion object {
        /**
         * A single lazily created instance, built under a lock, so every caller shares the same
         * connection and endpoint fields.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbHidDevicedk()
        }

    }

    // PendingIntent
    private val permissionAction = "com.android.example.USB_PERMISSION"

    // usb管理器
    private var usbManager: UsbManager? = null

    // usb设备
    private var usbDevice: UsbDevice? = null

    // usb数据连接
    var usbConnection: UsbDeviceConnection? = null

    // usb读数据通道
    var mInUsbEndpoint: UsbEndpoint? = null

    // usb读写数据写通道
    var mOutUsbEndpoint: UsbEndpoint? = null

    // 读卡器接口
    private var usbInterface: UsbInterface? = null
    /**
     * Set by initDevice. While it is null, every status report is silently skipped.
     */
    private var initListener: InitListener?=null

    /**
     * Joined with the device id to build the SNH value in getChannle.
     */
    private var appid: String = ""



    //检查并申请USB权限，已有权限时直接打开通道
    fun getUsbDevice(context: Context) {
        var hasUsbPermission=false
        // When permission is missing, a request is sent and this method returns without opening
        // the channel, so getChannle has to be called again later. A null usbManager falls through
        // to the else branch.
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            val permissionIntent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 on, a PendingIntent must state its mutability, so the
                    // immutable flag is passed there; older versions pass no flags.
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(permissionAction),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getBroadcast(context, 0, Intent(permissionAction), 0)
                }
            usbManager?.requestPermission(usbDevice, permissionIntent)
        }else{
            hasUsbPermission=true
        }
        if(hasUsbPermission){
            getChannle(context)
        }
    }


    /**
     * 获取USB设备
     **/
    fun findDevice(context: Context) {
        try {
            // Cleared first, so callers see the reader as closed until getChannle's coroutine sets
            // it back to true.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice " + 1)
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(
                    StatusCode.USB_NOSERVICE_CODE.code
                )
                LogUtils.e("readcard", "no usb service.....")
            } else {
                val devices = usbManager!!.deviceList
                var isExists = false
                if (devices == null) {
                    initListener?.onResponse(
                        StatusCode.USB_NODEVICE_CODE.code
                    )
                    LogUtils.e("readcard", "devices == null")
                } else {
                    for (device in devices.values) {
                        LogUtils.i(
                            "readcard",
                            "vendorId: " + device.vendorId + ", productId: " + device.productId
                        )
                        // Only the first device that matches both ids is used, and the break stops
                        // the search.
                        if (device.vendorId == Constant.USB_DK_VID
                            && device.productId == Constant.USB_DK_PID
                        ) {
                            isExists = true
                            usbDevice = device
                            getUsbDevice(context)
                            break
                        }
                    }
                    if (!isExists) {
                        initListener?.onResponse(
                            StatusCode.USB_NOREADCARD_CODE.code
                        )
                        LogUtils.i("readcard","没有读卡设备")
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while searching, including a failed cast of the system service, is
            // reported as a system error.
            initListener?.onResponse(
                StatusCode.USB_SYSYTEMREEOE_CODE.code
            )
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 获取USB数据连接策略
     **/
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {

        try {
            LogUtils.i("readcard", "getChannle----------->")
            // An explicit device replaces the stored one. Without it, the device chosen by
            // findDevice is used.
            if (usbdevice != null) {
                usbDevice = usbdevice
            }
            if (usbDevice == null) {
                initListener?.onResponse(
                    StatusCode.USB_NOREADCARD_CODE.code
                )
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val interfaceCount = usbDevice!!.interfaceCount
            // Each HID interface is tried in turn. If claiming one fails, its connection is closed
            // and the device is opened again for the next one.
            for (i in 0 until interfaceCount) {
                // The field is overwritten on each pass, so later calls to closeUsb release
                // whichever interface was examined last.
                usbInterface = usbDevice!!.getInterface(i)
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                    if (usbInterface != null) {
                        usbConnection = usbManager?.openDevice(usbDevice)
                        if (usbConnection != null) {
                            // force=true on claimInterface lets Android detach a kernel driver
                            // that holds the interface.
                            usbConnection!!.setInterface(usbInterface)
                            if (usbConnection!!.claimInterface(usbInterface, true)) {
                                val endpointCount = usbInterface!!.endpointCount
                                for (i in 0 until endpointCount) {
                                    val endpoint = usbInterface!!.getEndpoint(i)
                                    //如果没接受端点
                                    if (endpoint.direction == UsbConstants.USB_DIR_IN && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        // Only the first interrupt IN endpoint is taken. An
                                        // endpoint field that is already set is left as it is.
                                        if (mInUsbEndpoint == null) {
                                            mInUsbEndpoint = endpoint
                                        }
                                    }
                                    if (endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        //如果没输出端点，就是输出端点
                                        if (mOutUsbEndpoint == null) {
                                            mOutUsbEndpoint = endpoint
                                        }
                                    }
                                }
                                // With either endpoint missing, this connection is closed and the
                                // failure reported, but the loop goes on to the next HID
                                // interface.
                                if (mInUsbEndpoint == null || mOutUsbEndpoint == null) {
                                    usbConnection!!.close()
                                    initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                    LogUtils.e("readcard", "usb通道打开失败")
                                } else {
                                    LogUtils.i("readcard", "设备初始化成功")
                                    // The rest of setup runs in a coroutine, so getChannle returns
                                    // before OPEN_USB becomes true and before ININ_OK is sent. For
                                    // example, appid "abc" and device id "X1" give SNH "abc&&X1",
                                    // which is also saved to SpManager.
                                    GlobalScope.launch {
                                        Constant.firmwareVersion = ""
                                        withContext(Dispatchers.IO) {
                                            Constant.firmwareVersion = "1000"
                                            LogUtils.e("readcard", "读卡器序列号: ")
                                            val deviceId: String =
                                                DevicesUtils.getDeviceId(context)
                                            Constant.hardwareNumber = ""
                                            Constant.SNH = appid + "&&" + deviceId
                                            SpManager.SNH = Constant.SNH
                                            SpManager.hardwareNumber = ""

                                        }
                                        // Set only after the IO block ends, so a listener that
                                        // receives ININ_OK already sees SNH stored.
                                        Constant.OPEN_USB = true
                                        initListener?.onResponse(StatusCode.ININ_OK.code)
                                        // Reading resumes only while MmkvManager still holds a
                                        // context.
                                        if(MmkvManager.context.get()!=null){
                                            AppHolder.currentReader?.resumeReading()
                                        }

                                    }
                                    // A working interface ends the search, so any remaining
                                    // interfaces are not tried.
                                    return
                                }
                            } else {
                                // Claiming failed: this connection is closed, the failure
                                // reported, and the next HID interface is tried.
                                usbConnection!!.close()
                                initListener?.onResponse( StatusCode.USB_NOINTERFACE_CODE.code)
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }


    fun pushDataFormat(apduByteArray: ByteArray = byteArrayOf()): ByteArray {
        // Empty input gives an empty frame, which usbWriteMsg then sends as a zero-length
        // transfer.
        if (apduByteArray.isEmpty())
            return ByteArray(0)

        // The length counts the prefix and the APDU but not the header itself.
        val dataLength = apduByteArray.size + CardConfig.CMD_PREFIX.size
        val lengthCode = Integer.toHexString(dataLength)//转16进制
        //APDU头部为一字节,即最大长度为0xff，如果超过0xff，则头部2字节
        val headerData = if (dataLength < 256) {//小于一字节的情况，头部计算长度空出1字节用于拼接指令
            // Example: a total of 10 gives hex "a", padded to "0a", which is one byte 0x0A. A
            // total of 300 gives "12c", padded to "012c", which is two bytes 0x01 0x2C. One zero
            // is added only when the hex digit count is odd at these sizes.
            if (lengthCode.length < 2) BytesUtils.hexStringToBytes("0$lengthCode") else BytesUtils.hexStringToBytes(
                lengthCode
            )
        } else {//否则，大于或等于一字节的情况，头部计算长度空出2字节用于拼接指令
            if (lengthCode.length < 4) BytesUtils.hexStringToBytes("0$lengthCode") else BytesUtils.hexStringToBytes(
                lengthCode
            )
        }
        return headerData + CardConfig.CMD_PREFIX + apduByteArray//数据格式，数据长度 + 指令前缀 + APDU指令
    }

    /**
     * 发送命令
     */
    fun usbWriteDKAPDUMsg(bytes: ByteArray): ByteArray? {
        return usbWriteMsg(pushDataFormat(bytes))
    }
    /**
     * 发送命令
     */

    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // Timeout is 400 ms. The method returns the bytes that were sent, not a reply, and returns
        // null only when the transfer reports -1. With no connection, no transfer happens and the
        // input is still returned.
        val result = usbConnection?.bulkTransfer(
            mOutUsbEndpoint, bytes, bytes.size,
            400
        )
        if (result != null && result == -1) {
             LogUtils.i("readcard","usbWriteMsg 写入数据异常")
            return null
        }
        return bytes
    }

    /**
     * Reads a raw frame of the given size and decodes it into a status byte and a payload.
     */
    fun usbReadDKMsg(size: Int,timeOut:Int=500):Pair<Byte?,ByteArray?> {
        return getDKResultDataBytes(usbReadMsg(size,timeOut))
    }


    /**
     * @param resultData 返回数据读取
     * @return 返回值的第一个值为状态码；第二个值为应答数据；第二个值为空时，要根据第一个值来判断错误原因
     */
    fun getDKResultDataBytes(resultData: ByteArray?): Pair<Byte?, ByteArray?> {
        var returnResult: Pair<Byte?, ByteArray?> = Pair(null, null)
        // A null frame, a frame shorter than five bytes, or a copy that runs past the end (caught
        // below) all give (null, null).
        if (resultData == null) return returnResult
        try {
            // 返回码至少五位
            if (resultData.size < 5) return returnResult
            // Byte 0 is the frame length. Byte 2 is returned as the status, while bytes 3 and 4
            // must be 0x90 and 0x00 for success. Example: a byte 0 of 0x0A gives dataLength 6, and
            // the payload is bytes 5 to 10.
            val dataLength = (resultData[0].toInt() and 0xFF) - 4//应答信息长度
            val SW1 = resultData[2]//应答信息状态码1
            val sw2 = resultData[3]//应答信息状态码2
            val successCode: Byte = 0x90.toByte()
            if (sw2 == successCode && resultData[4] == 0x00.toByte()) {//执行成功
                // With no payload, the fixed pair 0x90 0x00 stands in as the data.
                if (dataLength <= 0)
                    returnResult = Pair(SW1, byteArrayOf(successCode, 0x00))
                else if (SW1==0x70.toByte()){
                    // For status 0x70, the last two payload bytes are dropped. With the same 0x0A
                    // frame, that leaves bytes 5 to 8.
                    val length2=dataLength-2
                    val result=if (length2<=0)
                        byteArrayOf(successCode, 0x00)
                    else resultData.copyOfRange(5,length2+5)
                    returnResult = Pair(SW1, result)
                }
                else
                    returnResult = Pair(SW1, resultData.copyOfRange(5, dataLength + 5))
            } else
                LogUtils.e(
                    "readcard", "返回数据错误码：${
                        BytesUtils.bytesToHexString(resultData.copyOfRange(3, 5))
                    }"
                )
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return returnResult

    }

    /**
     * 读数据
     */
    fun usbReadMsg(size: Int,timeOut:Int=500): ByteArray? {
        // The buffer always keeps the full requested size, even when fewer bytes arrive, so any
        // unfilled tail stays zero. It is null only when the transfer returns -1. With no
        // connection, the zeroed buffer is returned.
        val bytes = ByteArray(size)
        val result = usbConnection?.bulkTransfer(
            mInUsbEndpoint, bytes, bytes.size,
            timeOut
        )
        if (result != null && result == -1) {
            return null
        }
        return bytes
    }
    /**
     * 读数据
     */
    fun usbReadMsg2(
        size: Int,
        timeOut: Int = 300,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray? {


        val recMsgByte = ByteArray(size)
        var index = 0
        var mulitPackTime = 0
        var packetsLeft = 0
        var mulitPackLength = 0

        // Reads one 64-byte packet at a time, each with a 50 ms timeout, until the buffer is full
        // or timeOut ms have passed since startTime. A failed read retries without changing any
        // state.
        while (index < recMsgByte.size
            && SystemClock.elapsedRealtime() - startTime < timeOut
        ) {
            var recMsgTemp = ByteArray(64)

            val timeout2 = 50
           // With no connection open there is nothing to read: null.
           val recMsgLengthTemp =usbConnection?.bulkTransfer(mInUsbEndpoint, recMsgTemp, 64, timeout2) ?: return null

            if (recMsgLengthTemp < 0) {//读取出现问题
                continue
            }

            // In the first packet, byte 1 holds the number of packets still to come, and the
            // payload starts at offset 5, which gives 59 bytes.
            if (mulitPackTime == 0) {
                packetsLeft = recMsgTemp[1].toInt()
                recMsgTemp = recMsgTemp.copyOfRange(5, recMsgTemp.size)
            } else {
                if (packetsLeft == 0) {//剩余包数为0，即最后一包
                    // Byte 0 is read as a signed byte. Example: 0x20 (32) gives an end offset of
                    // 31, so the last packet adds 29 bytes, taken from offset 2.
                    mulitPackLength = (recMsgTemp[0] - 3 + 2)//包总长度,及包数据数据长度 - 3位固定位数 + 2位帧长度标识
                    recMsgTemp = recMsgTemp.copyOfRange(2, mulitPackLength)
                    //recMsgTemp包含帧标识，实际只需要从第3个数据开始获取

                } else if (packetsLeft > 0) {//后面还有数据包
                    //recMsgTemp包含帧长度标识，实际只需要从第3个数据开始获取
                    recMsgTemp = recMsgTemp.copyOfRange(2, recMsgTemp.size)
                }
            }

            // packetsLeft drops by one each loop. Example: byte 1 equal to 2 copies three packets
            // (59, 62, then the last). The next pass then reads one more packet and stops here
            // without copying it.
            if (packetsLeft < 0) {//结束帧
                break
            } else {//拼接数据
                // If a packet needs more room than the buffer has left, arraycopy throws, and
                // nothing here catches it. The caller's size must match the expected total.
                System.arraycopy(recMsgTemp, 0, recMsgByte, index, recMsgTemp.size)
                index += recMsgTemp.size
            }

            packetsLeft--
            mulitPackTime++
        }

        // A buffer that is only partly filled, for example after a timeout, gives null.
        if (index < size) {
            return null
        }
        return recMsgByte
    }
    //重置卡联本地数据
    fun usbReadOtherMsg(){
       LogUtils.i("readcard","本地数据重置")
        // Reads one 64-byte packet with a 150 ms timeout, throws it away, and returns nothing.
        val bytes = ByteArray(64)
       val result = usbConnection?.bulkTransfer(
            mInUsbEndpoint, bytes, bytes.size,150
        )
    }
    /**
     * 关闭USB读卡器
     **/
    fun closeUsb() {
        try {

            // Only the last interface recorded by getChannle is released. The connection, the
            // endpoint fields and OPEN_USB are left unchanged.
            if (usbInterface != null) {
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }
    }

    /**
     * 初始化USB读卡器
     **/
    fun initDevice(context: Context, appid: String, initListener: InitListener?){
        context.applicationContext
        // Both values are stored before findDevice runs, because it reports through the listener
        // and getChannle builds SNH from appid.
        this.appid=appid
        this.initListener=initListener
        BoardCastUtils.registUsbBoard(context)//初始化广播接受器
        this.findDevice(context)//检查读卡设备
    }

    /**
     * 重启USB读卡器
     **/
    fun restartUsb() {
        try {
            // Does the same release as closeUsb. It neither reopens nor searches for the device
            // again.
            if (usbInterface != null) {
                usbConnection?.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard","关闭读卡异常")
        }
    }
}
