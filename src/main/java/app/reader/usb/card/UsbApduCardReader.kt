/*
 * Runs a card read over a USB HID reader board. A task on the shared executor turns on the board's
 * auto-scan, waits for its acknowledgement, polls until a card answers and works out its uuid. It
 * then either reuses cached idCardData for the same uuid or connects to a server through
 * SocketManager. onReadSuccess reads the card's dn for sendRequestAndDecode, and onServerResponse
 * relays a server APDU and hands the next reply to sendSocketApdu, which starts the sector reads
 * that onSectorRead stores. Local and server failures retry through cancelPending(true), and
 * restartReading starts over with a new search. The flag ready (true while idle or stopped) makes
 * tasks and restarts return early, readPaused picks single or continuous reads, and the three M1
 * methods each send one command from a coroutine on the IO dispatcher with one
 * authenticate-and-resend step.
 */
package app.reader.usb.card

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import app.holder.ReadCardBase
import app.holder.NfcReader.NfcReaderDefaults
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The state changed here (ready, readPaused, listener, pendingTask, dn, uuid, the sector fields,
 * findCardTries, socketTries, reading) is not declared in this class; its methods decide when each
 * value changes.
 */
class UsbApduCardReader : ReadCardBase() {

    init {
        // Constructing a reader switches the global Constant.READCARD_TYPE to USB_APDU, so code
        // reading that constant sees this type from then on.
        Constant.READCARD_TYPE = ReadCardType.USB_APDU
    }

    /**
     * The last move-card setting sent to the board; restartReading compares it with
     * Constant.isNeedMoveCard and sends a command only when they differ. Because it starts at
     * true, the first restart sends the off command only if the setting is false. Volatile because
     * restartReading runs both on caller threads and inside the executor task.
     */
    @Volatile var lastNeedMoveCard: Boolean = true

    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_USB) {
            // Opening clears both flags so the cycle runs continuously; startReadCard still does
            // nothing unless a listener was set before.
            if (open) {
                this.ready = false
                this.readPaused = false
                startReadCard()
            } else {
                // Closing marks the reader idle and single-shot; a running task sees ready at its
                // next check and returns, since SystemClock.sleep does not end early when
                // cancel(true) interrupts the thread.
                ready = true
                readPaused = true
                this.listener = null
                pendingTask?.apply {
                    if (!isDone) {
                        cancel(true)
                    }
                }
                // Turns off the board's auto-scan; the 64-byte read that follows consumes the
                // board's reply to that command.
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
                UsbHidDevice.instance.usbReadMsg(64)
            }
        }
    }

    /**
     * Synchronized with readPassive so two callers cannot both see ready true and start two
     * cycles. The listener is replaced even when USB is closed or a cycle is already running, in
     * which case the running cycle reports to the new listener.
     */
    @Synchronized
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        NfcReaderDefaults.readCard(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启读卡11")
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }

        // ready is true only while idle, so a call during an active cycle ends here after swapping
        // the listener.
        if (!this.ready) {
            return
        }
        this.ready = false
        // readPaused false: the cycle restarts after every result.
        this.readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadCard()
    }

    @Synchronized
    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReaderDefaults.readPassive(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        // readPaused true: one result, then ready turns true. It is set before the USB check, so
        // it holds even when USB is missing.
        readPaused = true
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }

        if (!this.ready) {
            return
        }
        this.ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReadCard()
    }

    /**
     * Stops the current pass and queues the next one on the executor. With skipFindCard true,
     * uuid, dn and the sector data are kept and the pass resumes at the cache check and socket
     * connect, which is how the local and server retries re-enter; false performs a full card
     * search.
     */
    override fun cancelPending(skipFindCard: Boolean) {
        // reading false makes onSectorRead ignore calls that belong to the pass being dropped.
        reading = false
        SocketManager.close()
        pendingTask?.apply {
            if (!isDone){
                cancel(true)
            }
        }
        // Without USB no new task is queued; in single mode this failure status also returns the
        // reader to idle.
        if (!Constant.OPEN_USB) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
        } else {
            if (!skipFindCard) {
                // dn and readStartTime are reset only for a full search; a retry keeps both, so
                // onReadSuccess does not read a 64-character dn again and the timing runs on.
                dn = ""
                readStartTime = SystemClock.elapsedRealtime()
            }
            pendingTask = executor.submit(Runnable {
                // Checked inside the task because readCardStop or closeOrOpenAutoFindCard may have
                // set ready after it was queued; a running upgrade also suppresses the pass.
                if (ready || AutoUpgrader.getInstance().isUpgrading()) {
                    return@Runnable
                }
                try {
                    if (!skipFindCard) {
                        // Sector data of the last card is dropped before a new search;
                        // onReadSuccess also drops it when the dn changes.
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        sector6Data = null
                        LogUtils.i("readcard", "发送寻卡指令")
                        notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        var scanCmdSent: ByteArray? =
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        // retry the auto-scan command until it is written or the retries run out
                        while (scanCmdSent == null) {
                            // findCardTries is checked before it is incremented: the first write
                            // plus four retries (tries 0 to 3) are made, five writes in all, and a
                            // failure with tries at 4 ends the pass.
                            if (findCardTries > 3) {
                                notifyState(
                                    StatusCode.FIND_CARD_FAIL.code,
                                    StatusCode.FIND_CARD_FAIL.msg
                                )
                                notifyState(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                // The 400 ms pause comes before the restart; in single mode the
                                // failure status above has already set ready, so restartReading
                                // returns at once.
                                SystemClock.sleep(400L)
                                restartReading()
                                return@Runnable
                            }
                            findCardTries++
                            scanCmdSent =
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        }
                        // The counter is shared by the write loop and the acknowledgement loop, so
                        // it is zeroed after each of them.
                        findCardTries = 0
                        var scanAckResponse: ByteArray?
                        while (true) {
                            scanAckResponse =
                                UsbHidDevice.instance.usbReadFirstMsg(64)
                            if (scanAckResponse != null) {
                                break
                            } else if (findCardTries > 3) {
                                notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyState(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400L)
                                restartReading()
                                return@Runnable
                            } else {
                                SystemClock.sleep(100L)
                                findCardTries++
                            }
                        }
                        findCardTries = 0
                        // Only the first two bytes are compared with CMD_AutoScan_OK; any other
                        // acknowledgement restarts the search without sending a status.
                        if (scanAckResponse!![0] != LocalCmd.CMD_AutoScan_OK[0] || scanAckResponse[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            restartReading()
                            return@Runnable
                        }
                        LogUtils.i("readcard", "寻卡中")
                        var scanResponse: ByteArray? =
                            UsbHidDevice.instance.usbReadFindCardMsg(64)
                        // wait for a card until stopped or the USB connection is lost
                        while (scanResponse == null) {
                            // ready is the stop signal: readCardStop and
                            // closeOrOpenAutoFindCard(false) set it, and this loop polls every 50
                            // ms until then, with no limit of its own on the number of polls.
                            if (this.ready) {
                                return@Runnable
                            } else if (!Constant.OPEN_USB) {
                                notifyState(
                                    StatusCode.FIND_CARD_FAIL.code,
                                    StatusCode.FIND_CARD_FAIL.msg
                                )
                                restartReading()
                                return@Runnable
                            }
                            SystemClock.sleep(50L)
                            scanResponse =
                                UsbHidDevice.instance.usbReadFindCardMsg(64)
                        }
                        val findCardData: ByteArray = scanResponse!!
                        Constant.count = 0L
                        // Checked again because a stop may have arrived while the last poll was
                        // running.
                        if (this.ready) {
                            return@Runnable
                        }
                        val scanResponseHex: String = BytesUtils.bytesToHexString(findCardData)
                        LogUtils.i("readcard", "寻卡成功：" + scanResponseHex)
                        var uidResponse: ByteArray? = null
                        // When byte 1 of the find-card reply differs from byte 1 of
                        // CMD_AutoScan_ID_OK, the uuid is requested with Cmd_Uid instead of taken
                        // from this reply.
                        if (findCardData[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                            uidResponse =
                                UsbHidDevice.instance.usbReadUidMsg(64)
                            // With no UID answer, uuid is cleared, icCardType becomes -1 and the
                            // raw find-card reply goes to onAPDUFindCardSuccess through handler.
                            // ready is set first and no restart follows, so the cycle ends here
                            // and a new readCard or readPassive call can start the next one.
                            if (uidResponse == null) {
                                icCardType = -1
                                uuid = ""
                                notifyState(
                                    StatusCode.FIND_CARD_SUCCESS.code,
                                    StatusCode.FIND_CARD_SUCCESS.msg
                                )
                                handler.post {
                                    ready = true
                                    listener?.onAPDUFindCardSuccess(findCardData)
                                }
                                return@Runnable
                            }
                        }
                        // Bytes 3..10 of the find-card reply, or bytes 2..9 of the UID reply (after
                        // its two-byte header), 8 bytes, give a 16-character hex uuid.
                        val uidBytes: ByteArray =
                            uidResponse?.copyOfRange(2, 10) ?: findCardData.copyOfRange(3, 11)
                        uuid = BytesUtils.bytesToHexString(uidBytes)
                        LogUtils.i("readcard", "寻卡成功")
                        // The timer restarts once the card is identified, so distime for a cache
                        // hit counts only the time after identification.
                        readStartTime = SystemClock.elapsedRealtime()
                        notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        notifyState(StatusCode.READCARD_START.code, "读卡中...")
                    }
                    if (Constant.isOpenLocalCache) {
                        //是否开启了本地缓存机制
                        if (idCardData?.uuid == uuid) {
                            //读取到的uuid和本地相同
                            idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                            // Cache hit: the stored idCardData is reported again without
                            // contacting the server, and the prompt tone is played.
                            onReadFinished()
                            notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                            // The result is signalled to the handler with MSG_READ_IDCARD; no
                            // listener method is called here.
                            this@UsbApduCardReader.handler.sendEmptyMessage(MSG_READ_IDCARD)
                            if (!readPaused) {
                                restartReading()
                            } else {
                                ready = true
                            }
                            return@Runnable
                        }
                    }
                    // A cache miss discards the previous card's data before the server read.
                    idCardData = null
                    // socketTries counts passes that reach the socket. It is reset only in
                    // restartReading, so retries through cancelPending(true) share it: the connect
                    // is tried four times (socketTries 0 to 3) and the fifth pass reports failure.
                    if (socketTries > 3) {
                        LogUtils.i("readcard", "任务失败")
                        notifyState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        // Continuous mode (readPaused false) starts a new search. Single mode
                        // only marks the reader idle.
                        if (!readPaused) {
                            restartReading()
                        } else {
                            ready = true
                        }
                        return@Runnable
                    }
                    socketTries++
                    LogUtils.i("readcard", "socket开启")
                    // The connect call is given this reader; no further step of the read runs in
                    // this task.
                    SocketManager.connect(this@UsbApduCardReader)
                } catch (e: Exception) {
                    // Any exception in the pass ends it with a failure status, then restarts or
                    // idles by the same readPaused rule used above.
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        "未知异常" + e.message
                    )
                    LogUtils.e("readcard", "未知异常" + e.message)
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                }
            })
        }
    }
    /**
     * Shared start for both modes: it needs a listener and no upgrade running. During an upgrade
     * only a status is sent and ready stays false, so a later resumeReading can start the cycle
     * once no task is pending.
     */
    fun startReadCard() {
        if (listener == null) {
            return
        }
        if (AutoUpgrader.getInstance().isUpgrading()) {
            notifyState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        notifyState(StatusCode.READCARD_READING.code, "开启读卡")
        findCardTries = 0
        restartReading()
    }

    /**
     * Reads the card's dn unless a 64-character one is still held from an earlier pass of the same
     * card, turns it back into bytes for socketCmd(-1, ...) as requestData and hands over to
     * sendRequestAndDecode. Each card command gets one resend; a second failure clears dn and
     * retries through cancelPending(true) without a new search.
     */
    override fun onReadSuccess() {
        try {
            LogUtils.i(logTag, "当前解码进度===========================dn===========================")
            // Only a value of exactly 64 characters is kept; an empty dn or any other length
            // triggers a fresh read.
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_SectorDN)
                if (UsbHidDevice.instance.readAPDUData() == null) {
                    UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_SectorDN)
                    if (UsbHidDevice.instance.readAPDUData() == null) {
                        dn = ""
                        cancelPending(true)
                        return
                    }
                }
                UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_READ_DN)
                var dnResponse: ByteArray? = UsbHidDevice.instance.readAPDUData()
                if (dnResponse == null) {
                    UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_READ_DN)
                    dnResponse = UsbHidDevice.instance.readAPDUData()
                    if (dnResponse == null) {
                        dn = ""
                        notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                        cancelPending(true)
                        return
                    }
                }
                // An all-zero reply counts as a failed read, like no reply.
                if (BytesUtils.isByteArrayAllZero(dnResponse)) {
                    dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnHex: String = BytesUtils.bytesToHexString(dnResponse)
                // a different card: drop the sectors read for the previous one
                if (dnHex != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                dn = dnHex
            }
            LogUtils.i(logTag, "dnData： " + dn)
            requestData = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }
    }

    /**
     * Resets the board unless an upgrade is running. If the reset write fails, the reader is
     * stopped and the USB link released, and when a context was stored by an earlier call a new
     * device search starts; a successful write is only logged.
     */
    override fun closeReader() {
        try {
            LogUtils.e("readcard", "读卡板复位-------->")
            if (AutoUpgrader.getInstance().isUpgrading()) {
                LogUtils.e("readcard", "读卡板正在升级中-------->")
                return
            }
            val resetSent: ByteArray? =
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_RESET)
            if (resetSent == null) {
                LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB")
                this.readCardStop()
                this.readCardReleaseDestory()
                val appContext: Context? = this.context
                if (appContext != null) {
                    LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备")
                    UsbHidDevice.instance
                        .findDevice(appContext)
                }
            } else {
                LogUtils.e("readcard", "发送完复位指令-------->")
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡板复位异常：" + e.message)
        }
    }

    /**
     * Reads one M1 block. data must be exactly 9 bytes: the command is 0x21 followed by the first
     * and last bytes, e.g. data 01 through 09 gives 21 01 09, and bytes 0 to 7 go to
     * authenticateKey. Bytes 2 to 17 of the answer, 16 bytes, are reported as hex and passed to
     * onResultM1Data.
     */
    override fun readPassiveWithIntent(
        data: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.listener = readCardListener
        RxLifeScope().launch({
            notifyState(StatusCode.READCARD_START.code, StatusCode.READCARD_START.msg)
            withContext(Dispatchers.IO) {
                if (data.size != 9) {
                    notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.LOCAL_DATA_ERROR.msg
                    )
                    return@withContext
                }
                val readCommand: ByteArray =
                    byteArrayOf(0x21.toByte(), data.first(), data.last())
                UsbHidDevice.instance.usbWriteMsg(readCommand)
                var readAckResponse: ByteArray? =
                    UsbHidDevice.instance.usbReadMsg(64)
                // An answer starting 21 00 is success; anything else, including no answer, gets
                // one authenticate-and-resend attempt.
                if (readAckResponse == null || readAckResponse[0] != 0x21.toByte() || readAckResponse[1] != 0x00.toByte()) {
                    val authSuccess: Boolean =
                        authenticateKey(data.copyOfRange(0, 8))
                    // A failed authentication ends the method with no further status from this
                    // code.
                    if (!authSuccess) {
                        return@withContext
                    }
                    UsbHidDevice.instance.usbWriteMsg(readCommand)
                    readAckResponse = UsbHidDevice.instance.usbReadMsg(64)
                    if (readAckResponse == null || readAckResponse[0] != 0x21.toByte() || readAckResponse[1] != 0x00.toByte()) {
                        notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@withContext
                    }
                }
                // An accepted answer shorter than 18 bytes makes copyOfRange throw, which onError
                // reports.
                val m1Data: ByteArray = readAckResponse!!.copyOfRange(2, 18)
                notifyState(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(m1Data))
                // The listener is called through handler, while the statuses above are sent from
                // the IO dispatcher.
                handler.post {
                    readCardListener.onResultM1Data(m1Data)
                }
            }
        }, onError = { exception ->
            notifyState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + exception.message
            )
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "读卡异常：" + exception.message
            )
        })
    }

    /**
     * Writes one M1 block. data must be 10 to 25 bytes: the command is 0x22, data[0], data[8],
     * then everything from index 9, so 25 bytes give a 3-byte header plus 16 payload bytes, 19 in
     * all, and 10 bytes give 4. Bytes 0 to 7 go to authenticateKey.
     */
    override fun sendApduReadCard(
        data: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.listener = readCardListener
        RxLifeScope().launch({
            notifyState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
            withContext(Dispatchers.IO) {
                // stateCode and notifyMsg start as the write-failure pair and are reassigned only
                // before the final success status.
                var stateCode: Int = StatusCode.M1_WRITE_FAIL.code
                var notifyMsg: String = StatusCode.M1_WRITE_FAIL.msg
                if (data.size !in 10..25) {
                    notifyState(stateCode, notifyMsg)
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.LOCAL_DATA_ERROR.msg
                    )
                    return@withContext
                }
                val writeCommand: ByteArray =
                    byteArrayOf(0x22.toByte(), data[0], data[8]) + data.copyOfRange(
                        9,
                        data.size
                    )
                UsbHidDevice.instance.usbWriteMsg(writeCommand)
                var writeAckResponse: ByteArray? =
                    UsbHidDevice.instance.usbReadMsg(64)
                // Success is an answer starting 22 00; anything else gets one
                // authenticate-and-resend attempt, and a second miss sends the failure pair.
                if (writeAckResponse == null || writeAckResponse[0] != 0x22.toByte() || writeAckResponse[1] != 0x00.toByte()) {
                    val authSuccess: Boolean =
                        authenticateKey(data.copyOfRange(0, 8))
                    if (!authSuccess) {
                        return@withContext
                    }
                    UsbHidDevice.instance.usbWriteMsg(writeCommand)
                    writeAckResponse = UsbHidDevice.instance.usbReadMsg(64)
                    if (writeAckResponse == null || writeAckResponse[0] != 0x22.toByte() || writeAckResponse[1] != 0x00.toByte()) {
                        notifyState(stateCode, notifyMsg)
                        notifyState(StatusCode.READCARD_FAILE.code, "写卡失败")
                        return@withContext
                    }
                }
                notifyState(
                    StatusCode.M1_WRITE_SUCCESS.code,
                    StatusCode.M1_WRITE_SUCCESS.msg
                )
                stateCode = StatusCode.READCARD_SUCCESS.code
                notifyMsg = "写卡成功"
                notifyState(stateCode, notifyMsg)
            }
        }, onError = { exception ->
            notifyState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + exception.message
            )
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "写卡异常：" + exception.message
            )
        })
    }

    /**
     * Sends a 0x23 command built from exactly 14 bytes of data: bytes 0 and 1 plus bytes 8 to 13,
     * so the command is 9 bytes long (1 + 2 + 6). Bytes 0 to 7 are passed to authenticateKey when
     * the first answer does not start 23 00, and the command is sent once more.
     */
    override fun sendApduRaw(
        data: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        this.listener = readCardListener
        RxLifeScope().launch({
            notifyState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
            withContext(Dispatchers.IO) {
                var stateCode: Int = StatusCode.M1_UPPSW_FAIL.code
                var notifyMsg: String = StatusCode.M1_UPPSW_FAIL.msg
                if (data.size != 14) {
                    notifyState(stateCode, notifyMsg)
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.LOCAL_DATA_ERROR.msg
                    )
                    return@withContext
                }
                var modifyCommand: ByteArray =
                    byteArrayOf(0x23.toByte()) + data.copyOfRange(0, 2)
                modifyCommand += data.copyOfRange(
                    8,
                    data.size
                )
                UsbHidDevice.instance.usbWriteMsg(modifyCommand)
                var modifyAckResponse: ByteArray? =
                    UsbHidDevice.instance.usbReadMsg(64)
                if (modifyAckResponse == null || modifyAckResponse[0] != 0x23.toByte() || modifyAckResponse[1] != 0x00.toByte()) {
                    val authSuccess: Boolean =
                        authenticateKey(data.copyOfRange(0, 8))
                    if (!authSuccess) {
                        return@withContext
                    }
                    UsbHidDevice.instance.usbWriteMsg(modifyCommand)
                    modifyAckResponse = UsbHidDevice.instance.usbReadMsg(64)
                    if (modifyAckResponse == null || modifyAckResponse[0] != 0x23.toByte() || modifyAckResponse[1] != 0x00.toByte()) {
                        notifyState(stateCode, notifyMsg)
                        notifyState(StatusCode.READCARD_FAILE.code, "改密失败")
                        return@withContext
                    }
                }
                notifyState(
                    StatusCode.M1_UPPSW_SUCCESS.code,
                    StatusCode.M1_UPPSW_SUCCESS.msg
                )
                stateCode = StatusCode.READCARD_SUCCESS.code
                notifyMsg = "改密成功"
                notifyState(stateCode, notifyMsg)
            }
        }, onError = { exception ->
            notifyState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + exception.message
            )
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "改密异常：" + exception.message
            )
        })
    }

    /**
     * Tears down the USB link: clears cached card data and the listener, marks USB closed so
     * cancelPending queues no further tasks, restarts and then closes the device, and cancels any
     * pending task. ready is left unchanged.
     */
    override fun readCardReleaseDestory() {
        this.idCardData = null
        this.listener = null
        Constant.OPEN_USB = false
        UsbHidDevice.instance.restartUsb()
        UsbHidDevice.instance.closeUsb()
        pendingTask?.apply {
            if (!isDone){
                cancel(true)
            }
        }
    }

    /**
     * Stops either mode: ready true makes the task loops and restartReading return, and reading
     * false makes onSectorRead ignore calls. readPaused is left as it was.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        reading = false
        ready = true
        this.listener = null
        // The auto-scan off command is followed by a 64-byte read that consumes the board's reply.
        UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.instance.usbReadMsg(64)
        SocketManager.close()
        pendingTask?.apply {
            if (!isDone){
                cancel(true)
            }
        }
    }

    /**
     * Passes the APDU and timeout through to the device; while USB is closed it returns null
     * without touching the device.
     */
    override fun sendAPDUWithReturn(
        apdu: ByteArray,
        outTime: Int
    ): ByteArray? {
        if (Constant.OPEN_USB) {
            return UsbHidDevice.instance
                .sendAPDUWithReturn(apdu, outTime)
        }
        return null
    }

    /**
     * Takes a server reply as onServerResponse passes it. The APDU is the bytes between a 3-byte
     * head and the last byte, e.g. a 20-byte reply yields 16 bytes from index 3 to 18. Only a null
     * answer from the card is acted on, by retrying without a search.
     */
    fun sendSocketApdu(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            // Null data or a reply shorter than 4 bytes throws here, and the catch turns that into
            // a retry.
            val responseData: ByteArray = data?.data!!
            val apduLen: Int = responseData.size - 4
            val apduCmd = ByteArray(apduLen)
            System.arraycopy(responseData, 3, apduCmd, 0, apduLen)
            UsbHidDevice.instance.sendAPDU(apduCmd)

            val apduResp: ByteArray? =
                UsbHidDevice.instance.readAPDUData()
            if (apduResp == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // reading true lets onSectorRead store results; cancelPending clears it again.
            reading = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }

    /**
     * Reads one sector with the command at CMD_USB_READ[sectorIndex], so sectorIndex must be a
     * valid index of that array. Results for 3 to 6 are kept in the matching field, even when
     * null; other indexes are read but not stored. A null result stops reading and retries through
     * cancelPending(true).
     */
    override fun onSectorRead(sectorIndex: Int) {
        // Calls arriving after a stop or cancel are ignored.
        if (!this.reading) {
            return
        }
        val cmd: ByteArray = LocalCmd.CMD_USB_READ[sectorIndex]
        val localCmdUsb: ByteArray? =
            ReadCardUtils.localCmdUsb(0, sectorIndex, cmd)

        when (sectorIndex) {
            3 -> sector3Data = localCmdUsb
            4 -> sector4Data = localCmdUsb
            5 -> sector5Data = localCmdUsb
            6 -> sector6Data = localCmdUsb
            else -> {}
        }
        if (localCmdUsb == null) {
            this.reading = false
            notifyState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
        }
    }

    /**
     * The server address is stored only when ip is non-empty and port non-zero; otherwise the
     * earlier Constant and SpManager values stay. The device id is refreshed, the stored token
     * cleared and appid saved, all before initDevice runs.
     */
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        this.context = context.applicationContext
        val deviceId: String = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    /**
     * ready doubles as the availability flag: true while idle or stopped, false during a cycle.
     */
    override fun isAvailable(): Boolean {
        return ready
    }

    /**
     * Restarts a cycle that should be running but has no live task: nothing happens while a task
     * is unfinished, while the reader is idle or when no listener is set. startReadCard during an
     * upgrade leaves exactly this state.
     */
    override fun resumeReading() {
        if (pendingTask != null && !pendingTask!!.isDone) {
            return
        }
        if (this.ready) {
            return
        }
        if (this.listener == null) {
            return
        }
        startReadCard()
    }

    /**
     * Any final failure or success ends a single read: with readPaused set, ready turns true
     * again so the next readPassive call can start. In continuous mode ready stays false and the
     * cycle keeps going.
     */
    override fun notifyState(statusCode: Int, stateMsg: String){
        super.notifyState(statusCode, stateMsg)
        if (StatusCode.READCARD_FAILE.code == statusCode || StatusCode.READCARD_SUCCESS.code == statusCode) {
            if (this.readPaused) {
                this.ready = true
            }
        }
    }

    /**
     * Begins a new pass with a full search and returns while idle. Resetting socketTries here
     * gives each new card its own four connect attempts, and resetting dn forces onReadSuccess to
     * read it again.
     */
    override fun restartReading() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (this.ready) {
                return
            }
            requestData = ""
            socketTries = 0
            findCardTries = 0
            dn = ""
            // A command goes out only when Constant.isNeedMoveCard changes, e.g. true to false
            // sends CMD_Close_MOVEN_CARD once and later restarts send nothing.
            if (lastNeedMoveCard != Constant.isNeedMoveCard){
                lastNeedMoveCard = Constant.isNeedMoveCard
                sendMoveCardCommand(Constant.isNeedMoveCard)
            }
            cancelPending(false)
        } catch (e: Exception) {
            // The failure status comes before the recursive call; in single mode it sets ready, so
            // that call returns at once.
            notifyState(StatusCode.READCARD_FAILE.code, "未知异常${StatusCode.UNKONW_ERROR.code}")
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            restartReading()
        }
    }

    override fun onReadFinished() {
        // play the reader's prompt tone, retrying once if the write fails
        if (Constant.OPEN_VOICE && UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice) == null) {
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice)
        }
    }

    /**
     * Writes the on or off command with its full length, then reads one reply through
     * usbReadOtherMsg to consume the board's answer.
     */
    fun sendMoveCardCommand(open: Boolean){
        if (open){
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        }else{
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        UsbHidDevice.instance.usbReadOtherMsg()
    }

    /**
     * Takes a server reply, sends its embedded APDU (bytes 3 to size-2) to the card, then sends
     * CMD_InternalAuthentic. The first answer plus the first 8 bytes of the second, after two zero
     * bytes, form the socketCmd(1, ...) payload, e.g. a 10-byte first answer gives 2 + 10 + 8 = 20
     * bytes. The server's answer goes on to sendSocketApdu.
     */
    override fun onServerResponse(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val responseData: ByteArray = data?.data!!
            val apduCmdLen: Int = responseData.size - 4
            val apduCmd = ByteArray(apduCmdLen)
            System.arraycopy(responseData, 3, apduCmd, 0, apduCmdLen)
            UsbHidDevice.instance.sendAPDU(apduCmd)
            val stepOneResponse = UsbHidDevice.instance.readAPDUData()
            if (stepOneResponse == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            UsbHidDevice.instance.sendAPDU(NFcCmd.CMD_InternalAuthentic)
            val stepTwoResponse = UsbHidDevice.instance.readAPDUData()
            if (stepTwoResponse == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // A second answer shorter than 8 bytes makes copyOfRange throw, which the catch treats
            // as a retry.
            val resultBytes: ByteArray =
                stepOneResponse + stepTwoResponse.copyOfRange(0, 8)
            val requestCmd: String? =
                ReadCardUtils.socketCmd(1, byteArrayOf(0.toByte(), 0.toByte()) + resultBytes)
            // requestCmd!! throws if socketCmd returns null, which also ends in the catch.
            SocketManager.sendMsg(requestCmd!!)
            val responseSocket: RepSocketData? =
                SocketManager.readMsg("BBB2")
            // No reply from the server is retried without a new search, still bounded by
            // socketTries.
            if (responseSocket == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!responseSocket.success) {
                // An expired token, a busy server or a timeout is retried without a new card
                // search, still bounded by socketTries. Any other server error ends the read and
                // closes the socket.
                if (isTokenExpired(responseSocket.msg) || isBusy(responseSocket.msg) || isOutTime(responseSocket.msg)) {
                    cancelPending(true)
                }else{
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，" + responseSocket.msg)
                }

                return
            }
            sendSocketApdu(responseSocket)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }
}
