/*
 * Drives a USB-attached SAM card reader through Android's UsbManager, held as one lazily created
 * process-wide instance. findDevice locates the device by vendorId and productId, and
 * requestUsbPermission asks for access. openChannel then claims an interface that has both IN and
 * OUT endpoints, and each outcome is reported as a status code through initListener. After that,
 * transceiveApdu and writeAndReadResponse send a 64-byte frame by control transfer, and
 * readResponse polls until a full frame arrives or the timeout passes. The connection, interface
 * and endpoints are shared state set by openChannel, so the transfer methods depend on a
 * successful open.
 */
package app.nfc.reader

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
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream

class UsbSamReader {

    private var usbManager: UsbManager? = null

    private var usbDevice: UsbDevice? = null

    @Volatile
    internal var usbInterface: UsbInterface? = null

    /**
     * Receives the status codes from findDevice and openChannel. When it is null, outcomes are
     * only logged.
     */
    internal var initListener: InitListener? = null

    /**
     * Action of the PendingIntent sent with the permission request, so a receiver registered for
     * it gets the user's answer.
     */
    private val actionUsbPermission = "com.android.example.USB_PERMISSION"

    /**
     * Identity matched by findDevice. Set these before calling it to target a different reader.
     */
    internal var vendorId: Int = Constant.SAM_USB_VID
    internal var productId: Int = Constant.SAM_USB_PID

    @Volatile
    internal var connection: UsbDeviceConnection? = null

    @Volatile
    private var inEndpoint: UsbEndpoint? = null

    @Volatile
    private var outEndpoint: UsbEndpoint? = null

    companion object SingletonHolder {

        /**
         * SYNCHRONIZED mode builds exactly one instance even when getInstance is called from
         * several threads at once.
         */
        private val instance: Lazy<UsbSamReader> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                UsbSamReader()
            }

        /**
         * 获取操作实例
         */
        fun getInstance(): UsbSamReader {
            return instance.value
        }
    }

    /**
     * Every outgoing frame is padded to this size, so a frame longer than 64 bytes makes
     * System.arraycopy throw.
     */
    private val PACKET_SIZE = 64
    private val REQUEST_CODE = 9
    /**
     * Timeout in ms for the write transfers. Reads use the caller's timeout instead.
     */
    private val TIMEOUT = 5000

    private val readRequestType = 0xA1
    private val writeRequestType = 0x21
    /**
     * Each read transfer asks for up to this many bytes.
     */
    private val bufferSize = 4 * 1024

    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {               //无USB服务
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: HashMap<String, UsbDevice>? = usbManager!!.deviceList
            if (devices == null) {                  //无USB设备
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }

            LogUtils.e("readcard", "SAM_USB_VID=1024,SAM_USB_PID=50010")

            for (device in devices.values) {
                LogUtils.e("readcard", "vendorId=${device.vendorId},productId=${device.productId}")

                // The first device matching both IDs wins, and the rest are not examined.
                if (device.vendorId == vendorId && device.productId == productId) {
                    usbDevice = device
                    requestUsbPermission(context)
                    return
                }
            }

            // Reached only when no listed device matched.
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            // Any exception here, including one from the system-service lookup, is reported as the
            // system-error code.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    fun requestUsbPermission(context: Context) {
        var hasPermission = false
        // The comparison with false sends a null manager to the else branch, which marks
        // permission as held.
        if (usbManager?.hasPermission(usbDevice) == false) {
            // From Android 12 a PendingIntent must declare mutability. Earlier versions pass no
            // flags.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(actionUsbPermission),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(actionUsbPermission),
                    0
                )
            }
            //请求权限
            usbManager?.requestPermission(usbDevice, pendingIntent)
        } else {
            hasPermission = true
        }

        // Without permission, only the request is sent. The channel opens here only when
        // permission is already held.
        if (hasPermission) {
            openChannel(context, null)
        }
    }

    fun openChannel(context: Context, device: UsbDevice?) {
        try {
            LogUtils.i("readcard", "getChannle----------->")

            // A non-null device replaces the stored one, so a caller can pass the device from the
            // permission result. Passing null keeps the device from findDevice.
            device?.run {
                usbDevice = device
            }

            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }

            val startTime = SystemClock.elapsedRealtime()
            val interfaceCount: Int = usbDevice?.interfaceCount ?: 0
            LogUtils.e("readcard", "interfaceCount=$interfaceCount")
            if (interfaceCount <= 0) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->interfaceCount <= 0")
                return
            }

            // Interfaces are tried in index order. The first that yields both endpoints ends the
            // search with ININ_OK. Each failing interface closes its connection and reports a
            // code, so the listener may receive several failure codes before a success.
            for (i in 0 until interfaceCount) {
                usbInterface = usbDevice?.getInterface(i)
                val interfaceClass = usbInterface?.interfaceClass
                LogUtils.e("readcard", "interfaceClass=$interfaceClass")
                if (usbInterface == null) {
                    initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "getChannle----------->mUsbInterface == null")
                    return
                }

                usbInterface?.run {
                    connection = usbManager?.openDevice(usbDevice)
                    LogUtils.i(
                        "readcard",
                        "openUSBDevice耗时:" + (SystemClock.elapsedRealtime() - startTime) + "ms"
                    )
                    connection?.let {
                        // 将UsbInterface设置到UsbDeviceConnection
                        it.setInterface(usbInterface)
                        // 独占声明该接口
                        val claimed: Boolean = it.claimInterface(usbInterface, true)
                        if (claimed) {
                            val endpointCount = this.endpointCount

                            LogUtils.e("readcard", "endpointCount=$endpointCount")

                            // 获取与读卡器角色对应的端点   in out
                            for (j in 0 until endpointCount) {
                                val point = this.getEndpoint(j)
                                val endpointDirection = point.direction
                                val endpointType = point.type

                                if (endpointDirection == UsbConstants.USB_DIR_IN) {
                                    LogUtils.e("readcard", "endpointDirection=USB_DIR_IN")
                                    inEndpoint = point
                                } else if (endpointDirection == UsbConstants.USB_DIR_OUT) {
                                    LogUtils.e("readcard", "endpointDirection=USB_DIR_OUT")
                                    outEndpoint = point
                                }
                            }

                            if (inEndpoint != null && outEndpoint != null) {
                                // 当前初始化完成
                                LogUtils.i("readcard", "设备初始化成功")
                                // Constant.SNH and OPEN_USB are set before the listener is
                                // notified, so the listener already sees them.
                                val deviceId = DevicesUtils.getDeviceId(context)
                                Constant.SNH = deviceId
                                Constant.OPEN_USB = true // 表明USB初始化成功
                                initListener?.onResponse(
                                    StatusCode.ININ_OK.code
                                )
                                return
                            } else {
                                // Closing here lets the next interface attempt reopen the device.
                                it.close()
                                initListener?.onResponse(
                                    StatusCode.USB_NOCHANNLE_CODE.code
                                )
                                LogUtils.e("readcard", "usb通道打开失败")
                            }
                        } else {
                            it.close()
                            initListener?.onResponse(
                                StatusCode.USB_NOINTERFACE_CODE.code
                            )
                            LogUtils.e("readcard", "没有找到 USB 设备接口")
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    /**
     * 发送APDU命令
     * return 返回APDU响应，checkStatus 为 true 且状态字为9000时去掉SW1SW2；写入失败或响应无法解析时返回 null
     */
    @Synchronized
    fun transceiveApdu(
        apdu: ByteArray,
        timeout: Int = 1000,
        checkStatus: Boolean = false
    ): ByteArray? {

        // The wrapped frame is copied into a zero-padded 64-byte buffer. A longer frame throws
        // instead of being split.
        val byteArray = CardProtocol.wrapApduWithPrefix(apdu)

        val writeBytes = ByteArray(PACKET_SIZE)
        System.arraycopy(byteArray, 0, writeBytes, 0, byteArray.size)

        LogUtils.w("readcard", "usb写入APDU数据 ${BytesUtils.bytesToHexString(byteArray)}")

        // usbInterface!! throws if no channel was ever opened. A null connection maps to -1, the
        // same as a failed transfer.
        val operateResult = connection?.controlTransfer(
            writeRequestType,
            REQUEST_CODE,
            0x2, usbInterface!!.id, writeBytes, PACKET_SIZE, TIMEOUT
        ) ?: -1

        if (operateResult == -1) {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        }

        // The start time is taken right after the write, so the timeout covers the whole read. On
        // failure, readResponse returns 4096 zero bytes, and splitResponse receives those.
        val responseApdu: ByteArray = readResponse(4 * 1024, timeout, SystemClock.elapsedRealtime())

        val result = CardProtocol.splitResponse(responseApdu)

        // A result with fewer than two bytes is returned unchanged because it has no status word
        // to check.
        if (result == null) {
            return null
        } else if (result.second.size < 2) {
            return result.second
        } else if (checkStatus
            && result.second[result.second.size - 2] == 0x90.toByte()
            && result.second[result.second.size - 1] == 0x00.toByte()
        ) {
            // Success
            return result.second.copyOfRange(0, result.second.size - 2)
        } else {
            // With checkStatus true, the payload 6F 10 90 00 returns 6F 10. Any other trailing
            // pair, or checkStatus false, returns the full payload here.
            return result.second
        }
    }

    /**
     * Returns an empty array when outEndpoint is null or the write fails. Otherwise it optionally
     * sleeps, then reads. The read length is raised to at least 64 (10 becomes 64), and it only
     * sets the size of the zero-filled failure result.
     */
    fun writeAndReadResponse(
        bytes: ByteArray,
        readLength: Int,
        timeout: Int,
        timeMill: Long = 0
    ): ByteArray {

        var operateResult = -1

        // 可以读写的数据长度
        val dataLength: Int = bytes.size

        // outEndpoint only gates the write. The data itself goes by control transfer, not through
        // that endpoint.
        outEndpoint?.let {
            val writeBytes = ByteArray(PACKET_SIZE)
            System.arraycopy(bytes, 0, writeBytes, 0, bytes.size)

            operateResult = connection?.controlTransfer(
                writeRequestType,
                REQUEST_CODE,
                0x2, usbInterface!!.id, writeBytes, PACKET_SIZE, TIMEOUT
            ) ?: -1

            if (operateResult == -1)
                LogUtils.i(
                    "readcard",
                    "USB write error: $operateResult" + "   data: " + BytesUtils.bytesToHexString(
                        bytes
                    )
                )
            else
                LogUtils.i(
                    "readcard",
                    "USB write count: $operateResult" + "   data: " + BytesUtils.bytesToHexString(
                        bytes
                    )
                )
        }

        return if (operateResult < 0) {
            ByteArray(0)
        } else {
            if (timeMill > 0) {
                // The read's timeout clock starts after this sleep, so the sleep does not eat into
                // it.
                Thread.sleep(timeMill)
            }
            val startTime = SystemClock.elapsedRealtime()
            readResponse(readLength.coerceAtLeast(PACKET_SIZE), timeout, startTime)
        }
    }

    /**
     * 读端口数据
     * @param timeout 超时时间,毫秒
     * @return
     */
    private fun readResponse(readLength: Int, timeout: Int, startTime: Long): ByteArray {

        // Holds the last transfer's result after the loop, for the fallback log.
        var readL = -1

        try {
            val outputStream = ByteArrayOutputStream()

            val bytes = ByteArray(bufferSize)
            // 记录读取的次数
            var countNum = 0

            var apduLength = 0

            // Each transfer waits up to timeout/3, so 1000 gives 333 ms. Polling continues until
            // at least one chunk has arrived and the total reaches apduLength, or until timeout ms
            // have passed since startTime. Without a header, apduLength stays zero, so the loop
            // stops after the first non-empty chunk.
            do {
                readL = connection?.controlTransfer(
                    readRequestType,
                    0x1,
                    0x1, 0,
                    bytes, 0, bufferSize, timeout / 3
                ) ?: -1
                LogUtils.e("readcard", "-------------end readSAM ----- readL: $readL")
                if (readL > 0) {
                    outputStream.write(bytes, 0, readL)
                    countNum++
                    if (countNum == 1 && CardProtocol.hasHeader(bytes)) {
                        // The frame length is taken from the first chunk: 7 plus the big-endian
                        // 16-bit value in bytes 5 and 6. For 01 02 this gives 7+256+2=265. The
                        // masks strip sign extension, so 0x80 in byte 5 gives 0x8000.
                        apduLength = 7 + ((bytes[5].toInt() shl 8) and 0xffff) + ((bytes[6].toInt()) and 0xff)
                    }
                }

            } while (
                (countNum == 0 || outputStream.size() < apduLength)
                && SystemClock.elapsedRealtime() - startTime < timeout
            )

            val cache = outputStream.toByteArray()

            // Only the first apduLength bytes are returned, and any extra trailing bytes are
            // dropped.
            if (outputStream.size() >= apduLength && CardProtocol.isValidFrame(cache)){
                val data = cache.copyOfRange(0, apduLength)
                LogUtils.e("readcard", "readSAM DATA : ${BytesUtils.bytesToHexString(data)}")
                return data
            }else{
                LogUtils.e("readcard", "未读取到符合SAM数据格式 readL: $readL")
            }

            // The last chunk is only logged, not returned. Execution falls through to the
            // zero-filled result.
            if (readL > 0){
                val data = cache.copyOfRange(0, readL)
                LogUtils.e("readcard", "readSAM DATA : ${BytesUtils.bytesToHexString(data)}")
            }

        } catch (e: Exception) {
            // Exceptions are logged and also fall through to the zero-filled result.
            LogUtils.e("readcard", "readSAM DATA error : ${e.message}")
        }

        // Failure yields readLength zero bytes, never null.
        return ByteArray(readLength)
    }
}
