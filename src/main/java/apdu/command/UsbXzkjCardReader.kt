/*
 * Reads ID cards through a USB HID reader (UsbHidDeviceXZKJ), with a socket server doing the
 * decoding. Each cycle runs on the executor as pendingTask. It polls the device for an 8-byte UID
 * and reuses idCardData when its uuid matches; otherwise it opens a socket. The decode then passes
 * between device and server in onReadSuccess, onServerResponse and processDecodeStage3, and sector
 * reads follow in onSectorRead. Caller threads and the task share three flags: ready true means
 * idle and ends loops, readPaused selects single-shot mode, and reading gates sector reads.
 */
package apdu.command

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader.NfcReaderDefaults
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class UsbXzkjCardReader : ReadCardBase(), SocketDataListener {

    init {
        // Building a reader sets the global reader type, so any code that checks
        // Constant.READCARD_TYPE sees the USB variant from then on.
        Constant.READCARD_TYPE = ReadCardType.USB_XZKJ
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The stored server address is replaced only when both an IP and a non-zero port are
        // given; otherwise the saved Constant and SpManager values stay as they are.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The saved token is reset on every init, so a token kept from an earlier session is not
        // reused.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDeviceXZKJ.instance.initDevice(context, appid, initListener)
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        // The listener and context are replaced even when a read is already running, so later
        // callbacks reach the newest caller; only the start is skipped while ready is false.
        synchronized(this) {
            NfcReaderDefaults.readCard(context, readCardListener)
            this.listener = readCardListener
            this.context = context.applicationContext
            if (!ready) return
            ready = false
            // readPaused false selects continuous mode: after each success or failure the cycle
            // restarts instead of going idle.
            readPaused = false
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            startRead()
        }
    }

    override fun resumeReading() {
        // Resumes only when no task is still running, the reader is not idle, and a listener
        // exists to receive results.
        if (pendingTask != null && pendingTask?.isDone == false) return
        if (ready) return
        if (listener == null) return
        startRead()
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        reading = false
        // Setting ready to true makes a running find-card loop and any queued task return at their
        // next check.
        ready = true
        listener = null
        SocketManager.close()
        if (pendingTask != null && pendingTask?.isDone == false) pendingTask?.cancel(true)

        notifyState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        synchronized(this) {
            NfcReaderDefaults.readPassive(context, readCardListener)
            this.listener = readCardListener
            this.context = context.applicationContext
            LogUtils.i("readcard", "开启外部调用单次读卡")
            if (!ready) return
            ready = false
            // readPaused true selects single-shot mode: one find attempt, then back to idle once a
            // final success or failure is reported.
            readPaused = true
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            startRead()
        }
    }

    override fun notifyState(code: Int, string: String) {
        super.notifyState(code, string)
        // In single-shot mode a final success or failure re-arms ready, so the next readPassive
        // call can start a new read.
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && readPaused) ready = true
    }

    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        // Clearing OPEN_USB makes cancelPending report a USB failure instead of scheduling new
        // tasks.
        Constant.OPEN_USB = false
        UsbHidDeviceXZKJ.instance.restartUsb()
        UsbHidDeviceXZKJ.instance.closeUsb()
        if (pendingTask != null && pendingTask?.isDone == false) pendingTask?.cancel(true)
    }

    fun startRead() {
        if (listener == null) return

        notifyState(StatusCode.READCARD_READING.code, "开启读卡")
        // findCardTries is zeroed here and again in restartReading, so every path into a fresh
        // cycle starts from zero.
        findCardTries = 0
        restartReading()
    }

    override fun restartReading() {
        LogUtils.i("readcard", "开启任务")
        try {
            // An idle reader (ready true) is never restarted, so a stop or a finished single-shot
            // read ends the chain of restartReading calls.
            if (ready) return
            requestData = ""
            socketTries = 0
            findCardTries = 0
            dn = ""
            uuid = ""
            cancelPending(false)
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            // After an exception the failure is reported and restartReading is called again, which
            // retries the same reset steps.
            restartReading()
        }
    }

    /**
     * noDnReading true keeps the current DN and start time and skips card finding, so a retry goes
     * straight to the socket stage; false starts a full cycle from finding the card.
     */
    override fun cancelPending(noDnReading: Boolean) {
        reading = false
        SocketManager.close()
        if (pendingTask != null && pendingTask?.isDone == false) pendingTask?.cancel(true)

        // Without an open USB device no task is scheduled, so the cycle stops here until a restart
        // or resume is called again.
        if (!Constant.OPEN_USB) {
            notifyState(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        if (!noDnReading) {
            dn = ""
            readStartTime = SystemClock.elapsedRealtime()
        }

        pendingTask = executor.submit(Runnable {
            // The task bails out if the reader went idle or an upgrade is running between
            // submission and execution.
            if (ready || AutoUpgrader.getInstance().isUpgrading()) return@Runnable
            try {
                if (!noDnReading) {
                    // Cached sector data is dropped at the start of every full cycle, so sectors
                    // from a previous card are never reused.
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                    UsbHidDeviceXZKJ.instance.usbReadOtherMsg()
                    if (!readPaused) {
                        notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        // If the last cache-hit result was delivered less than a second ago,
                        // finding waits one second before polling.
                        if (SystemClock.elapsedRealtime() - asyncStartTime < 1000) SystemClock.sleep(1000)
                        while (true) {
                            if (ready) return@Runnable
                            if (!Constant.OPEN_USB) {
                                notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                restartReading()
                                return@Runnable
                            }
                            UsbHidDeviceXZKJ.instance.usbWriteMsg(UsbHidDeviceXZKJ.instance.pushDataFormat(ApduCommands.CMD_6))
                            val uidBytes = UsbHidDeviceXZKJ.instance.usbReadUidMsg(64)
                            uuid = BytesUtils.bytesToHexString(uidBytes)
                            SystemClock.sleep(500)
                            // The device is polled every 500 ms until it returns exactly 8 UID
                            // bytes; null or any other length counts as no card.
                            if (uidBytes == null || uidBytes.size != 8) continue
                            // A card still lying on the reader with the same UID as the cached
                            // result is skipped unless Constant.resultRepeatIdCard allows repeats.
                            if (idCardData?.uuid == uuid && !Constant.resultRepeatIdCard) continue
                            Constant.count = 0
                            LogUtils.i("readcard", "寻卡成功UID：$uuid")
                            readStartTime = SystemClock.elapsedRealtime() // 获取开始读卡戳
                            notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            break
                        }
                    } else {
                        notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        UsbHidDeviceXZKJ.instance.usbWriteMsg(UsbHidDeviceXZKJ.instance.pushDataFormat(ApduCommands.CMD_6))
                        val uidBytes = UsbHidDeviceXZKJ.instance.usbReadUidMsg(64)
                        // Single-shot mode makes one poll only; on failure it reports both find
                        // and read failure and returns to idle.
                        if (uidBytes == null || uidBytes.size != 8) {
                            notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            notifyState(StatusCode.READCARD_FAILE.code, "解码失败")
                            ready = true
                            return@Runnable
                        }
                        Constant.count = 0
                        readStartTime = SystemClock.elapsedRealtime() // 获取开始读卡戳
                        notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        uuid = BytesUtils.bytesToHexString(uidBytes)
                        LogUtils.i("readcard", "寻卡成功UID：$uuid")
                    }
                    notifyState(StatusCode.READCARD_START.code, "读卡中...")
                }

                // 在这之后这代码都是解码或者服务器解码 甚至UID序列号相同直接拿本地数据也是解码操作
                if (idCardData?.uuid == uuid) {
                    onReadFinished()
                    asyncStartTime = SystemClock.elapsedRealtime()
                    idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                    notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(MSG_READ_IDCARD)
                    if (!readPaused) restartReading() else ready = true
                    return@Runnable
                }

                // The cache is cleared before server decoding, so a failed decode cannot leave a
                // stale match for the next UID check.
                idCardData = null
                // socketTries counts socket attempts and is reset only in restartReading. Values 0
                // to 3 each open a connection, so the fifth pass without a reset reports failure.
                if (socketTries > 3) {
                    LogUtils.i("readcard", "任务失败")
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    if (!readPaused) restartReading() else ready = true
                    return@Runnable
                }
                socketTries++
                LogUtils.i("readcard", "socket开启")
                // The reader itself is passed as the socket listener for the connection opened
                // here.
                SocketManager.connect(this@UsbXzkjCardReader)
            } catch (e: Exception) {
                notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!readPaused) restartReading() else ready = true
            }
        })
    }

    override fun onReadSuccess() {
        try {
            // The DN is read from the device only when none of 64 characters is held; retries via
            // cancelPending(true) keep a valid DN and skip this step.
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                val dnBytes = ReadCardUtils.localCmdUsbXZKJ(0, 0, ApduCommands.COMMAND_LIST[0])
                // A device reply counts as a DN only when it has exactly 32 bytes and is not all
                // zero; otherwise the stage is retried with cancelPending(true).
                if (dnBytes == null || dnBytes.size != 32) {
                    dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                    cancelPending(true)
                    return
                }

                if (BytesUtils.isByteArrayAllZero(dnBytes)) {
                    dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }

                val newDn = BytesUtils.bytesToHexString(dnBytes)
                // When the DN differs from the one held, the cached sector data is cleared so it
                // is fetched again for this card.
                if (newDn != dn) { // DN码变化清空 m1 数据重新获取
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                dn = newDn
                LogUtils.i("readcard", "获取DN成功：$dn")
            }
            // The request payload is the two prefix bytes followed by the DN bytes; for a 32-byte
            // DN that gives 34 bytes.
            requestData = ReadCardUtils.socketCmd(0, byteArrayOf(0x06, 0x02) + BytesUtils.hexStringToBytes(dn))
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }
    }

    override fun onReadFinished() {
        if (Constant.OPEN_VOICE) UsbHidDeviceXZKJ.instance.usbWriteMsg(UsbHidDeviceXZKJ.instance.pushDataFormat(ApduCommands.RESET_2))
    }

    override fun onServerResponse(read: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val readBytes = read?.data
            // The server data is trimmed by three leading bytes and one trailing byte: a 20-byte
            // reply gives 16 bytes, taken from indices 3 to 18.
            val processedLength = readBytes!!.size - 4
            val processedBytes = ByteArray(processedLength)
            System.arraycopy(readBytes, 3, processedBytes, 0, processedLength)
            val localData = ReadCardUtils.localCmdUsbXZKJ(0, 1, ApduCommands.CMD_5 + processedBytes)
            if (localData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Only the first 8 bytes of each device reply are forwarded, and copyOfRange throws if
            // a reply is shorter; that exception lands in the catch below and triggers a retry.
            val inFindCardCipher = localData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: " + inFindCardCipher.size)

            val inCheckCardLocalData = ReadCardUtils.localCmdUsbXZKJ(0, 1, ApduCommands.CMD_5 + ApduCommands.GET_CHALLENGE)
            if (inCheckCardLocalData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            val inCheckCardCipher = inCheckCardLocalData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: " + inCheckCardCipher.size)
            // The second request carries 2 prefix bytes plus two 8-byte values, 18 bytes in all.
            val socketData = ReadCardUtils.socketCmd(1, byteArrayOf(0x06, 0x02) + inFindCardCipher + inCheckCardCipher)
            SocketManager.sendMsg(socketData!!)
            val repData = SocketManager.readMsg("BBB2")
            if (repData == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!repData.success) {
                // Token-expired, busy and timeout replies are treated as temporary and retried
                // with the DN kept; any other server error ends this attempt.
                if (isTokenExpired(repData.msg) || isBusy(repData.msg) || isOutTime(repData.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，" + repData.msg)
                    if (!readPaused) restartReading() else ready = true
                }
                return
            }
            processDecodeStage3(repData)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    fun processDecodeStage3(read: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val readBytes = read?.data
            // Uses the same trimming as stage 2: the first three bytes and the last byte are
            // dropped before the data goes to the device.
            val processedLength = readBytes!!.size - 4
            val processedBytes = ByteArray(processedLength)
            System.arraycopy(readBytes, 3, processedBytes, 0, processedLength)
            val finalCmdResponse = ReadCardUtils.localCmdUsbXZKJ(0, 2, ApduCommands.CMD_5 + processedBytes)
            if (finalCmdResponse == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // reading must be true before the sector reads start, because onSectorRead ignores
            // every call while it is false.
            reading = true
            // Constant.isOneReadAllCardData chooses between readAllSectors and
            // readAllSectorsFirstTime.
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun onSectorRead(sectorIndex: Int) {
        if (!reading) return
        val cmd = ApduCommands.COMMAND_LIST[sectorIndex]
        val response: ByteArray? = ReadCardUtils.localCmdUsbXZKJ(0, sectorIndex, cmd)
        when (sectorIndex) {
            // The response is stored even when it is null, so a failed sector leaves its field
            // empty.
            3 -> sector3Data = response
            4 -> sector4Data = response
            5 -> sector5Data = response
            6 -> sector6Data = response
        }
        // A null sector reply stops further sector reads and retries from the socket stage with
        // the DN kept.
        if (response == null) {
            reading = false
            notifyState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            cancelPending(true)
        }
    }
}
