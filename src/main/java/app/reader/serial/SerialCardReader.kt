/*
 * Drives a serial card reader through a repeating cycle: it probes and opens the port, polls for a
 * card, reads its DN, authenticates with a server over a socket by relaying server-supplied APDUs
 * to the card, and then reads sectors 3 to 6. readCard starts the cycle through resetDevice and
 * restartReading. cancelPending schedules each attempt on the executor, and the socket callbacks
 * onReadSuccess, onServerResponse and handleAuthResponse carry it forward, with every failure
 * routed back through cancelPending. The steps share inherited fields such as ready, reading, dn,
 * uuid, the sector caches and socketTries, and setting ready to true halts the loop.
 */
package app.reader.serial

import android.content.Context
import android.os.SystemClock
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileDescriptor

/**
 * The reader is its own SocketDataListener: cancelPending hands this instance to
 * SocketManager.connect, so server replies come back into onServerResponse here.
 */
class SerialCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Replaced by a fresh SerialCardManager on every initReaderWithDevice call, after the previous
     * one is closed if it was open.
     */
    @JvmField
    var serialPort = SerialCardManager()
    
    // 初始化时试开串口得到的文件描述符
    @JvmField
    var serialDescriptor: FileDescriptor? = null

    /**
     * Each construction overwrites the global read mode, so the most recently created reader
     * decides Constant.READCARD_TYPE.
     */
    init {
        // 串口读卡模式
        Constant.READCARD_TYPE = ReadCardType.UART_CK
    }

    /**
     * 初始化参数。
     */
    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        serialDev: File,
        baudrate: Int,
        ip: String,
        socketPort: Int,
        listener: InitListener
    ) {
        super.initReaderWithDevice(context, appid, serialDev, baudrate, ip, socketPort, listener)

        // A missing device file fails before any socket, device-id or token state is changed.
        if (!serialDev.exists()) {
            listener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // Initialize socket settings
        if (ip.isNotEmpty() && socketPort != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = socketPort
            SpManager.serviceIp = ip
            SpManager.servicePort = socketPort
        }

        // Initialize SnH and deviceId
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId

        // Clear per-session state
        SpManager.token = ""
        SpManager.appid = appid

        // Close serial port if it is already open
        if (serialPort.serialHelper.isOpen) {
            serialPort.closePort()
        }

        try {
            // 权限检查：判断当前用户是否对串口文件有读写权限。
            if (!serialDev.canRead() || !serialDev.canWrite()) {
                try {
                    // When the file lacks read or write access, a chmod is piped into su's stdin
                    // followed by exit. Failure is reported only if su exits nonzero or access is
                    // still missing afterwards. Exceptions from exec, such as a missing su binary,
                    // are swallowed and the probe below still runs.
                    val cmd = Runtime.getRuntime().exec("/system/bin/su")
                    val suCmd = "chmod 666 " + serialDev.absolutePath + "\n" + "exit\n"
                    cmd.outputStream.write(suCmd.toByteArray())
                    cmd.outputStream.flush()
                    if (cmd.waitFor() != 0 || !serialDev.canRead() || !serialDev.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        // 把该状态反馈给上层参数检查调用
                        listener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            // 使用 IotUtils 试开串口
            val descriptor = IotUtils.openSerialport(context, serialDev.absolutePath, baudrate, 0)
            serialDescriptor = descriptor
            if (descriptor == null) {
                Constant.OPEN_SERIALPORT = false
                listener.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            IotUtils.closeSerialport(descriptor) // 试开成功后关闭
        } catch (securityException: Exception) {
            // ignore
        }

        // The real open goes through serialHelper, which takes the baud rate as text (for example
        // 115200 becomes "115200"); an exception from open2 turns into opened = false.
        val manager = SerialCardManager()
        serialPort = manager
        val absolutePath = serialDev.absolutePath
        val baudrateText = baudrate.toString()
        val opened = if (absolutePath != null) {
            manager.serialHelper.setBaudRate(baudrateText)
            manager.serialHelper.setPort(absolutePath)
            try {
                manager.serialHelper.open2()
                LogUtils.d("CKSerialManager", "" + absolutePath + " " + baudrateText + "" + manager.serialHelper.isOpen)
                true
            } catch (e: Exception) {
                LogUtils.d("CKSerialManager", "" + absolutePath + " " + baudrateText + "")
                false
            }
        } else {
            false
        }

        // Constant.OPEN_SERIALPORT set here is what cancelPending later checks before it starts
        // polling.
        if (opened) {
            Constant.OPEN_SERIALPORT = true
            listener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
        } else {
            LogUtils.e("readcard", "串口打开失败")
            Constant.OPEN_SERIALPORT = false
            listener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * 开始读卡。
     */
    override fun readCard(appCtx: Context, listener: ReadCardListener) {
        // Context and listener are stored before the ready check, so a call that is ignored still
        // replaces the listener.
        this.context = appCtx.applicationContext
        this.listener = listener

        // ready == true means idle or stopped; a session starts only from that state, and a second
        // call during a running session does nothing.
        if (!ready) {
            return
        }

        // Send a passthrough-exit frame first
        LogUtils.i("readcard", "先发送一个退出透传模式指令")
        serialPort.sendFrame(ByteArray(0), 100)

        // Reset device and start reading
        dn = ""
        ready = false
        readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, appCtx)
        resetDevice()
    }

    /**
     * 重启任务
     */
    override fun resetDevice() {
        if (ready) return
        // readCardStop nulls the listener, so after a stop this method does nothing until readCard
        // supplies a listener again.
        if (listener == null) return

        // While an upgrade runs, only a notice is sent and nothing is scheduled here.
        if (AutoUpgrader.getInstance().isUpgrading()) {
            notifyState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }

        LogUtils.i("readcard", "")
        notifyState(StatusCode.READCARD_READING.code, "")
        restartReading()
    }

    /**
     * 停止任务。
     */
    override fun readCardStop() {
        try {
            LogUtils.i(logTag, "")
            // ready is set first so the polling loop and cancelPending stop. The listener is
            // cleared last so that the notifyState above still reaches it.
            ready = true
            SocketManager.close()
            notifyState(StatusCode.READCARD_READING.code, "读卡关闭成功")
            val task = pendingTask
            if (task != null && !task.isDone) {
                task.cancel(true)
            }
            this.listener = null
        } catch (_: Exception) {
        }
    }

    /**
     * 释放串口。
     */
    override fun readCardReleaseDestory() {
        try {
            // With the flag false, any later cancelPending reports SERIALPORT_NOINTERFACE_CODE
            // instead of polling.
            Constant.OPEN_SERIALPORT = false
            serialPort.closePort()
        } catch (_: Exception) {
        }
    }
    
    /**
     * 透明传输底层发送口。
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        return serialPort.sendFrame(apdu, outTime)
    }

    /**
     * 读取 DN 并开始服务器认证。
     */
    override fun onReadSuccess() {
        try {
            LogUtils.i(logTag, "")

            // Step 1: Read SectorDN
            if (serialPort.sendApduWithRetry(NFcCmd.CMD_SectorDN) == null) {
                cancelPending(true)
                return
            }

            val returnData = serialPort.sendApduWithRetry(NFcCmd.CMD_READ_DN)
            if (returnData == null) {
                notifyState(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            }

            // An all-zero DN is treated like a failed read.
            if (BytesUtils.isByteArrayAllZero(returnData)) {
                notifyState(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            }

            // Compare returned DN with cached DN to decide whether to clear cached sector data
            val dnData = BytesUtils.bytesToHexString(returnData)
            // Cached sectors survive only when the same card comes back; a DN whose hex text
            // differs from the stored dn drops all four caches.
            if (dnData != dn) {
                sector3Data = null
                sector4Data = null
                sector5Data = null
                sector6Data = null
            }
            dn = dnData
            LogUtils.i(logTag, "dnData： " + dn)

            // Step 2: Send perform_Internal Authentic APDU
            serialPort.sendApduWithRetry(NFcCmd.CMD_InternalAuthentic, 500)

            // Step 3: Build socket command for first authentication (oper=-1)
            requestData = ReadCardUtils.socketCmd(-1, returnData)
            sendRequestAndDecode()
        } catch (e: Exception) {
            LogUtils.e(logTag, "" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * 服务器返回数据的回调。
     */
    override fun onServerResponse(repSocketData: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================2===========================")
        try {
            // Step 1: Pass through command
            val serverData = repSocketData?.data ?: throw NullPointerException()
            // The relayed APDU drops the first three bytes and the last byte of the server
            // payload; for example, 10 bytes yield the 6 bytes at indices 3 to 8. A payload under
            // 4 bytes makes a negative array size, which the catch below turns into a retry.
            val srcLen = serverData.size - 4
            val socketCmd = ByteArray(srcLen)
            System.arraycopy(serverData, 3, socketCmd, 0, srcLen)
            val returnData = serialPort.sendApduWithRetry(socketCmd)
            if (returnData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Step 2: Send perform_Internal Authentic APDU
            val authData = serialPort.sendApduWithRetry(NFcCmd.CMD_InternalAuthentic, 500)
            if (authData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Step 3: Prefix two zero bytes, append the first 8 bytes of the auth data and wrap in socket command (oper=1)
            val localCmd = byteArrayOf(0x00, 0x00) + returnData + authData.copyOfRange(0, 8)
            val socketOffLine = ReadCardUtils.socketCmd(1, localCmd)
            // Step 4: Send socket cmd to  Server
            SocketManager.sendMsg(socketOffLine!!)
            // Step 5: Read socket data server and check socket response
            val repSocket = SocketManager.readMsg("")
            if (repSocket == null) {
                notifyState(StatusCode.READCARD_READING.code, "")
                cancelPending(true)
                return
            } else if (!repSocket.success) {
                // Retry on token expiry, busy or timeout; otherwise close socket and restart
                if (isTokenExpired(repSocket.msg) || isBusy(repSocket.msg) || isOutTime(repSocket.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "" + repSocket.msg)
                    restartReading()
                }
                return
            }
            // Handle authentication response from server
            handleAuthResponse(repSocket)
        } catch (e: Exception) {
            LogUtils.e(logTag, "" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * Handle authentication response from server
     */
    fun handleAuthResponse(repSocketData: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================3===========================")
        try {
            // Step 1: Pass through command
            val serverData = repSocketData?.data ?: throw NullPointerException()
            val srcLen = serverData.size - 4
            val socketCmd = ByteArray(srcLen)
            System.arraycopy(serverData, 3, socketCmd, 0, srcLen)
            val returnData = serialPort.sendApduWithRetry(socketCmd)
            if (returnData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            
            // Step 2: Start reading data
            reading = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e(logTag, "" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    /**
     * 分区读取
     */
    override fun onSectorRead(sector: Int) {
        LogUtils.i(logTag, "nfcReadMsg")
        if (!reading) {
            return
        }

        // Sectors 3 to 6 map to CMD_READ_DATA[0] to [3]; any other sector number throws an index
        // exception here, before the loop.
        val cmds = NFcCmd.CMD_READ_DATA[sector - 3]
        var sectorData: ByteArray? = null
        var remainData: ByteArray? = null
        var k = 0
        while (true) {
            // When the loop ends normally, or because reading was cleared elsewhere, whatever has
            // been accumulated so far becomes the sector data. A null reply breaks instead and
            // leaves sectorData null.
            if (k >= cmds.size || !reading) {
                sectorData = remainData
                break
            }
            // The reply to cmds[0] is only checked for null. Replies from cmds[1] onward are
            // concatenated, so three 16-byte replies give a 48-byte sector.
            val retval = serialPort.sendApduWithRetry(cmds[k], 700)
            if (k == 0) {
                if (retval == null) {
                    reading = false
                    break
                }
            } else {
                if (retval == null) {
                    reading = false
                    break
                }
                if (k == 1) {
                    // 第六分区全零时直接保存该结果
                    if (sector == 6 && BytesUtils.isByteArrayAllZero(retval)) {
                        sectorData = retval
                        break
                    }
                    remainData = retval
                } else if (remainData != null) {
                    remainData = remainData + retval
                } else {
                    remainData = null
                }
            }
            k++
        }

        // On failure these assignments store null and so overwrite any previously cached sector.
        if (sector == 3) {
            sector3Data = sectorData
        } else if (sector == 4) {
            sector4Data = sectorData
        } else if (sector == 5) {
            sector5Data = sectorData
        } else if (sector == 6) {
            sector6Data = sectorData
        }

        // 读取失败则重试
        if (sectorData == null) {
            notifyState(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            cancelPending(true)
        }
    }

    /**
     * 取消当前任务并重新寻卡或重新认证。
     */
    override fun cancelPending(keepCard: Boolean) {
        // Only one task is tracked, and each call cancels the previous one with interrupt before
        // submitting a new one.
        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }
        // Closing the socket on every retry means each authentication attempt reconnects from
        // scratch.
        SocketManager.close()
        if (ready) {
            return
        }
        if (!Constant.OPEN_SERIALPORT) {
            notifyState(StatusCode.READCARD_FAILE.code, "" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
            return
        }
        // keepCard == true skips dn clearing and the polling block below, and goes straight to the
        // cache check and socket authentication using the current uuid.
        if (!keepCard) {
            // Clear DN
            dn = ""
            // Record read start time
            readStartTime = SystemClock.elapsedRealtime()
        }
        pendingTask = executor.submit(Runnable {
            try {
                if (!keepCard) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                    LogUtils.i("readcard", "寻卡之前再发送一个退出透传模式指令")
                    serialPort.sendFrame(ByteArray(0), 100)

                    notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    var lastLoggedTime = SystemClock.elapsedRealtime()
                    LogUtils.i("readcard", "开始等待寻卡数据------> ")
                    // Polling repeats with a 150 ms timeout until a reply of at least 12 bytes
                    // arrives, since the uuid is taken from bytes 4 to 11. The loop ends early
                    // when ready is set, or reports a failure and restarts when the port has
                    // closed.
                    var queryCards = serialPort.queryStatus(150)

                    while (queryCards == null || queryCards.size < 12) {
                        if (ready) {
                            return@Runnable
                        }
                        if (!serialPort.serialHelper.isOpen) {
                            notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            notifyState(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOREADCARD_CODE.code)
                            restartReading()
                            return@Runnable
                        }
                        // The 5000 ms check limits the idle-wait log to at most one entry every
                        // five seconds.
                        if (SystemClock.elapsedRealtime() - lastLoggedTime > 5000) {
                            lastLoggedTime = SystemClock.elapsedRealtime()
                            LogUtils.i("readcard", "")
                        }
                        queryCards = serialPort.queryStatus(150)
                    }
                    val foundCard: ByteArray = queryCards!!
                    notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                    // 非身份证卡交由上层处理
                    if ((foundCard[3].toInt() and 0xFF) != 0x0A) {
                        LogUtils.i("readcard", "寻到其他卡，交由上位机自己处理------> ")
                        handler.post {
                            ready = true
                            listener?.onAPDUFindCardSuccess(foundCard)
                        }
                        return@Runnable
                    }
                    // Resetting readStartTime here makes distime measure from card detection
                    // rather than from the start of polling.
                    readStartTime = SystemClock.elapsedRealtime()
                    LogUtils.i("readcard", "寻到身份证，发送进入透传模式------> ")
                    serialPort.sendFrame(ByteArray(0), 100)
                    // Eight uuid bytes give a 16-character hex uuid, which is also the key for the
                    // cache check below.
                    val uuidData = foundCard.copyOfRange(4, 12)
                    uuid = BytesUtils.bytesToHexString(uuidData)
                    LogUtils.i(logTag, "uuidData： " + uuid)
                    notifyState(StatusCode.READCARD_START.code, "")
                }

                // If permitted to skip repeat reads, check cached IdCard data
                if (Constant.isOpenLocalCache) {
                    // A cache hit reports success from the stored data without any socket traffic,
                    // then starts a fresh cycle.
                    if (idCardData?.uuid == uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                        notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(MSG_READ_IDCARD)
                        restartReading()
                        return@Runnable
                    }
                }

                // No cached IdCard data for this card; authenticate via socket
                idCardData = null
                // socketTries is checked before it is incremented. After restartReading resets it
                // to 0, connect runs at counts 0, 1, 2 and 3, and the fifth attempt fails with
                // SOCKET_SYS_CODE.
                if (socketTries > 3) {
                    LogUtils.e("readcard", "")
                    notifyState(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
                    restartReading()
                    return@Runnable
                }
                socketTries++

                LogUtils.i(logTag, "")
                // From here the cycle continues in the socket callbacks rather than in this task.
                SocketManager.connect(this@SerialCardReader)
            } catch (e: Exception) {
                // Any exception in the task is reported as a read failure and starts a full
                // restart with card polling.
                notifyState(StatusCode.READCARD_FAILE.code, "" + e.message)
                LogUtils.e(logTag, "" + e.message)
                restartReading()
            }
        })
    }

    override fun restartReading() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            if (ready) return
            // A restart clears the retry counters and the socket request, then forces card polling
            // through cancelPending(false). The catch reports UNKONW_ERROR and calls
            // restartReading again.
            socketTries = 0
            requestData = ""
            findCardTries = 0
            cancelPending(false)
        } catch (e: Exception) {
            LogUtils.e("readcard", "${e.message}")
            notifyState(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            restartReading()
        }
    }
}
