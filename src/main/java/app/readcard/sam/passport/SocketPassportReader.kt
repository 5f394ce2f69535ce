/*
 * Reads ID cards and passports through a SAM USB device, relaying card exchanges through a socket
 * server for ID cards and reading passports locally over APDU. An ID-card read runs clearMessages
 * or cancelPending, then SocketManager.connect, then onReadSuccess (dn lookup and first request),
 * then onServerResponse (internal authentication), then handleFinalResponse, then the sector reads
 * in onSectorRead. Each failed step calls cancelPending(true), which tears down the socket and
 * pending task and reconnects while keeping dn and cached sector data. The fields reading, ready,
 * dn, socketTries and the sector buffers are shared between these callbacks, the executor task and
 * the handler.
 */
package app.readcard.sam.passport

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader.NfcReaderDefaults
import app.talvadex.readcard.TalvaDexReadCard
import card.reader.sam.usb.CardProtocol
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
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SAM-301 USB + 网络承载解码器。
 */
class SocketPassportReader : SamUsbPassportReader() {

    /**
     * Each construction overwrites the shared Constant.READCARD_TYPE, so the most recently created
     * reader sets the read type.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_301_USB_NET
    }

    /**
     * 读取 dn 码并发起服务器解码；护照模式下直接通过 APDU 读取。
     */
    override fun onReadSuccess() {
        // In passport mode no socket decoding happens; the chip is read directly through
        // ApduSender.
        if (passportMode) {
            readPassportViaApdu(ApduSender())
            return
        }
        try {
            LogUtils.i(logTag, "当前解码进度===========================dn===========================")
            // A dn that is already 64 characters long is reused as it is, so a retry through
            // cancelPending(true) skips the two device commands below.
            if (TextUtils.isEmpty(dn) || dn!!.length != 64) {
                // The sector command's result is only checked for null; a null result restarts the
                // read without the dn command being sent.
                var result: ByteArray? = SamUsbDevice.init.sendAPDUWithReturn(NFcCmd.CMD_SectorDN, 200, true) ?: let {
                    cancelPending(true)
                    return
                }
                result = SamUsbDevice.init.sendAPDUWithReturn(NFcCmd.CMD_READ_DN, 200, true)
                if (result == null) {
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                // An all-zero response is treated the same as no response, as a failed dn read.
                if (BytesUtils.isByteArrayAllZero(result)) {
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnString = BytesUtils.bytesToHexString(result)
                // A different dn means a different card, so the cached sector buffers are dropped
                // to avoid mixing data from two cards.
                if (dnString != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                dn = dnString
            }
            LogUtils.i(logTag, "dnData： " + dn)

            // The dn bytes become the first socket request; sendRequestAndDecode sends them and
            // continues the exchange.
            requestData = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            sendRequestAndDecode()
        } catch (e: Exception) {
            LogUtils.e(logTag, "服务器解码异常:1 ---> " + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * Handles the server's last reply: forwards its payload to the device, then starts reading the
     * card sectors. A null reply or null data makes size!! throw, and fewer than 4 bytes makes the
     * array size negative; both land in the catch and restart the read.
     */
    fun handleFinalResponse(repData: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================3===========================")
        try {
            val size = repData?.data?.size
            // The payload drops a 3-byte header and the final byte: for 20 bytes of data, indices
            // 3 to 18 are copied into a 16-byte array.
            val result = ByteArray(size!!.minus(4))
            System.arraycopy(repData!!.data, 3, result, 0, result.size)
            val devResult = SamUsbDevice.init.sendAPDUWithReturn(result, 200, true)
            if (devResult == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // onSectorRead returns at once while reading is false, so this flag has to be set
            // before any sector read starts.
            reading = true
            // The global flag chooses between reading all sectors in one pass and the first-time
            // sector read.
            if (Constant.isOneReadAllCardData) {
                //一次性解码取数据返回
                readAllSectors()
            } else {
                //第一次解码数据
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e(logTag, "---------------------------服务器解码异常:3" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * 指位核验：向设备发送核验指令并轮询结果，直到核验完成、停止或超时。
     */
    override fun checkFP(checkFp: Byte, timeout: Long) {
        // Fails at once through the listener when the device does not support internal
        // verification.
        if (!internalCheckSupported) {
            listener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        // An empty finger name means the byte is not a recognised finger position, so no command
        // is sent.
        val checkFpStr = CardProtocol.fingerName(checkFp)
        if (checkFpStr.isEmpty()) {
            listener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }
        // The timeout is measured from this point, before the coroutine starts, using the
        // monotonic clock.
        val startTime = SystemClock.elapsedRealtime()
        // onStart reports the finger name; the blocking poll runs on the IO dispatcher, and its
        // (finished, message) pair decides which listener result is sent.
        RxLifeScope().launch(
            block = {
                val checkResult = withContext(Dispatchers.IO) {
                    // The command is sent on the first pass and then again only after a non-empty
                    // reply.
                    var send = true
                    var finish = false
                    var msg = ByteArray(0)
                    while (!stopped && Constant.OPEN_USB) {
                        if (send) {
                            // The command is the byte '1', a zero byte, a random hex string as
                            // bytes, and then the finger byte, wrapped by CardProtocol before
                            // writing.
                            val sendCmd = byteArrayOf('1'.code.toByte(), 0x00.toByte()) +
                                TurnsUtils.randomHexString(16).toByteArray() +
                                checkFp
                            val wrapped = CardProtocol.wrapApdu(sendCmd)
                            SamUsbDevice.init.write(wrapped, wrapped.size)
                        }
                        val result = SamUsbDevice.init.readSAM(1024, 1000)
                        // An all-zero read means nothing arrived in the 1000 ms window, so the
                        // next pass keeps waiting instead of resending.
                        send = !BytesUtils.isByteArrayAllZero(result)
                        // Completion is marked by 0x90 at index 9; replies shorter than 10 bytes
                        // never count as done.
                        finish = result.size >= 10 && result[9] == 0x90.toByte()
                        // The message is everything after index 9 except the last byte: for a
                        // 15-byte reply it is indices 10 to 13, 4 bytes.
                        if (finish) msg = result.copyOfRange(10, result.size - 1)
                        if (finish) break
                        // The elapsed time is checked only after a read, so the total can exceed
                        // timeout by up to one read window; stopping or losing USB also ends the
                        // loop with a failure result.
                        if (SystemClock.elapsedRealtime() - startTime >= timeout) break
                    }
                    finish to msg
                }
                if (checkResult.first) {
                    listener?.onCheckFP(true, "核验完成", checkResult.second)
                } else {
                    listener?.onCheckFP(false, "核验失败", ByteArray(0))
                }
            },
            onError = { e ->
                listener?.onCheckFP(false, "核验异常，" + e.message, ByteArray(0))
            },
            onStart = {
                listener?.onReadCardState(
                    StatusCode.CHECK_FP_START.code,
                    checkFpStr
                )
            },
            onFinally = {

            }
        )
    }

    /**
     * socket异步读取
     */
    override fun onSectorRead(readSector: Int) {
        LogUtils.i(logTag, "nfcReadMsg")
        // Sector reads only run after handleFinalResponse has set reading.
        if (!reading) return
        // Sector numbers start at 3, so sector 3 uses command list 0 and sector 6 uses list 3.
        val cmds = NFcCmd.CMD_READ_DATA[readSector - 3]
        var blockData: ByteArray? = null
        for (j in cmds.indices) {
            if (!reading) break
            val result =
                SamUsbDevice.init.sendAPDUWithReturn(cmds[j], 200, true)
            // The first command's response is only checked for null and is not stored; from index
            // 1 on, responses form the block data.
            if (j == 0) {
                if (result == null) {
                    reading = false
                    break
                }
            } else {
                if (result == null) { //本地读卡失败，停止尝试
                    reading = false
                    blockData = null
                    break
                }
                if (j == 1) {
                    // For sector 6, an all-zero first data block ends the read with only that
                    // block stored.
                    if (readSector == 6 && BytesUtils.isByteArrayAllZero(result)) {
                        blockData = result
                        break
                    }
                    blockData = result
                } else {
                    // Later responses are appended, so a sector with three data commands yields
                    // their three responses joined in order.
                    if (blockData != null) {
                        blockData = blockData.plus(result)
                    } else {
                        blockData = null
                    }
                }
            }
        }
        // If reading is cleared from elsewhere mid-loop, the partly collected data is still stored
        // here.
        when (readSector) {
            3 -> {
                sector3Data = blockData
            }

            4 -> {
                sector4Data = blockData
            }

            5 -> {
                sector5Data = blockData
            }

            6 -> {
                sector6Data = blockData
            }
        }
        // A null block, from a failed command or a list with no data commands, restarts the read
        // and keeps the other sectors' buffers.
        if (blockData == null) {
            notifyState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
        }

    }

    /**
     * 终止socket读卡
     */
    override fun clearMessages() {
        // Tears down any running attempt and starts a new one, using cached passport data when the
        // MRZ matches. Unlike cancelPending it never checks or changes socketTries.
        handler.removeCallbacksAndMessages(null)
        reading = false
        SocketManager.close()
        pendingTask?.let {
            if (!it.isDone)
                it.cancel(true)
        }
        // Without USB the read fails at once and no new task is submitted.
        if (!Constant.OPEN_USB) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // Restarting the clock makes duration measure only this attempt.
        readStartTime = SystemClock.elapsedRealtime()

        //首次解码  本地缓存存在则直接读取缓存数据
        if (Constant.isOpenLocalCache &&
            (passportData?.documentNumber == documentNumber && passportData?.dateOfBirth == dateOfBirth
                    && passportData?.dateOfExpiry == dateOfExpiry)
        ) {
            passportData?.duration = SystemClock.elapsedRealtime() - readStartTime
            notifyState(
                StatusCode.READCARD_SUCCESS.code,
                StatusCode.READCARD_SUCCESS.msg
            )
            handler.sendEmptyMessage(MSG_READ_IDCARD)
            // A cache hit leaves ready set, which readPassive requires before it starts another
            // read.
            ready = true
        } else {
            // A miss discards the cached passport so a stale result cannot be delivered.
            passportData = null

            // The task is held so the next teardown can cancel it; exceptions inside it are caught
            // and dropped without any callback.
            pendingTask = executor.submit {
                try {
                    // No connection is opened once ready is set or while a firmware upgrade is
                    // running.
                    if (!ready) {
                        if (!AutoUpgrader.getInstance().isUpgrading()) {
                            notifyState(StatusCode.READCARD_START.code, "读卡中...")
                            // 清空读取缓存
                            SamUsbDevice.init.readUSBData(64, 100)
                            LogUtils.i("readcard", "socket开启")
                            SocketManager.connect(this)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 恢复任务
     */
    override fun cancelPending(isContinue: Boolean) {
        // With isContinue true, dn, the retry count and the sector buffers survive, so the next
        // attempt can skip the dn read; false resets all of them for a new read.
        handler.removeCallbacksAndMessages(null)
        reading = false
        SocketManager.close()
        pendingTask?.let {
            if (!it.isDone)
                it.cancel(true)
        }
        if (!Constant.OPEN_USB) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // A false isContinue also restarts readStartTime, so distime covers the whole read
        // including its retries.
        if (!isContinue) {
            socketTries = 0
            dn = ""
            readStartTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            sector6Data = null
        }
        // The reconnect runs on the executor so callers on device or socket callbacks return
        // without blocking.
        pendingTask =
            executor.submit {
                if (!ready) {
                    if (!AutoUpgrader.getInstance().isUpgrading()) {
                        try {
                            notifyState(StatusCode.READCARD_START.code, "读卡中...")
                            // 清空读取缓存
                            SamUsbDevice.init.readUSBData(64, 100)
                            //----------本地缓存
                            if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {

                                // A cached ID card with the same uuid is delivered without
                                // contacting the server.
                                idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                                onReadFinished()
                                notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                                handler.sendEmptyMessage(MSG_READ_IDCARD)
                                return@submit
                            }
                            idCardData = null
                            // socketTries is checked before it is incremented, so the values 0 to 3
                            // each allow one connect. That gives four attempts after a reset, and
                            // the fifth call reports failure. clearMessages never resets this
                            // counter; only cancelPending(false) does.
                            if (socketTries > 3) {
                                LogUtils.i("readcard", "任务失败")
                                notifyState(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                                )
                                return@submit
                            }
                            socketTries++
                            LogUtils.i("readcard", "socket开启")
                            SocketManager.connect(this)
                        } catch (e: Exception) {

                        }
                    }
                }
            }
    }

    /**
     * Starts a continuous ID-card read, clearing stopped, ready and passport mode before
     * startReading.
     */
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        NfcReaderDefaults.readCard(context, readCardListener)
        this.listener = readCardListener
        stopped = false
        ready = false
        passportMode = false
        SpManager.sdkCode = "C301"
        startReading()
    }

    /**
     * Synchronized so overlapping passive requests cannot both pass the ready check and start two
     * reads.
     */
    @Synchronized
    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReaderDefaults.readPassive(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        // The application context is kept rather than the caller's context, which may be
        // short-lived.
        this.context = context.applicationContext
        readPaused = true
        this.listener = readCardListener
        SpManager.sdkCode = "C301"
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "USB未正常连接"
            )
            return
        }
        // Without a previous read having set ready, this returns with no callback.
        if (!ready) return
        // Blanking dn makes onReadSuccess read the dn again for this card.
        dn = ""
        ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        passportMode = false
        startReading()
    }

    /**
     * Starts a passport read with a CAN instead of MRZ data.
     */
    override fun readCardIntentWithCan(
        context: Context, intent: Intent, canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
        this.listener = readCardListener
        // The MRZ fields are blanked so the cache comparison in clearMessages cannot match a
        // previous MRZ read.
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        this.canNumber = canNumber
        stopped = false
        // Passport mode sends onReadSuccess down the direct APDU path.
        passportMode = true
        SpManager.sdkCode = "C302"
        startReading()
    }

    /**
     * Starts a passport read with MRZ data; these fields are what clearMessages compares against
     * the cached passport.
     */
    override fun readCardIntentWithMrz(
        context: Context, intent: Intent, documentNumberStr: String,
        dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithMrz(
            context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
        )
        this.listener = readCardListener
        // canNumber is cleared so only the MRZ values are used for this read.
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        canNumber = ""
        stopped = false
        ready = false
        passportMode = true
        SpManager.sdkCode = "C302"
        startReading()
    }

    /**
     * socket解码:第二次连接
     */
    override fun onServerResponse(repData: RepSocketData?) {
        // Second server step: forwards the server's payload to the device, gets the device's
        // internal authentication data, and sends both back to the server. Its reply is handed to
        // handleFinalResponse.
        LogUtils.i(logTag, "当前解码进度===========================2===========================")
        try {
            val size = repData?.data?.size
            // The header and trailing byte are stripped here the same way as in
            // handleFinalResponse.
            val result = ByteArray(size!!.minus(4))
            System.arraycopy(repData!!.data, 3, result, 0, result.size)
            val devResult = SamUsbDevice.init.sendAPDUWithReturn(result, 200, true)
            if (devResult == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            //获取内部核验cmd
            val internalAuth =
                SamUsbDevice.init.sendAPDUWithReturn(NFcCmd.CMD_InternalAuthentic, 200, true)
            // An internal-authentication reply shorter than 8 bytes makes copyOfRange throw, which
            // the catch treats as a retry.
            if (internalAuth == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // The request body is two zero bytes, the device reply and 8 bytes of the
            // internal-authentication reply: a 4-byte device reply gives 2 + 4 + 8 = 14 bytes.
            val authPrefix = byteArrayOf(0x00.toByte(), 0x00.toByte())
            //拼接内部核验第2步
            val authData = ReadCardUtils.socketCmd(
                1,
                authPrefix.plus(devResult).plus(internalAuth.copyOfRange(0, 8))
            )
                ?: throw NullPointerException()
            SocketManager.sendMsg(authData)
            // The reply is read with the "BBB2" argument; null restarts the read with the current
            // dn.
            val data = SocketManager.readMsg("BBB2") ?: run {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!data.success) { //返回数据失败,终止解码
                // Expired token, busy and timeout replies are retried; any other failure closes
                // the socket and reports a final failure without a retry.
                if (isTokenExpired(data.msg) || isBusy(data.msg) || isOutTime(data.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，" + data.msg)
                }
                return
            }
            //读取服务器数据
            handleFinalResponse(data)
        } catch (e: Exception) {
            LogUtils.e(logTag, "---------------------------服务器解码异常:2" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    // 初始化 USB 设备，成功后获取设备序列号
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The ip and port parameters are not used; initialization wraps the listener so the device
        // serial number is fetched before the caller is told.
        SamUsbDevice.init
            .initDevice(context, SerialNumberInitListener(initListener, context, appid))
    }

    /**
     * E-passport APDU transceiver that talks to this SDK's own [SamUsbDevice].
     */
    private class ApduSender : TalvaDexReadCard.ApduTransceiver {
        /**
         * Uses the two-argument sendAPDUWithReturn with the timeout the passport reader passes in.
         */
        override fun transmit(apdu: ByteArray, timeout: Int): ByteArray? =
            SamUsbDevice.init.sendAPDUWithReturn(apdu, timeout)
    }

    /**
     * After a successful init, queries the device serial number, stores it
     * together with the SNH and appends SN and firmware version to the message.
     */
    private class SerialNumberInitListener(
        private val listener: InitListener,
        private val context: Context,
        private val appid: String,
    ) : InitListener {

        /**
         * Only a successful init triggers the serial query; other codes pass through unchanged.
         */
        override fun onResponse(code: Int, msg: String) {
            var message = msg
            if (code == StatusCode.ININ_OK.code) {
                // 查询设备序列号，最多尝试 4 次
                var frame: kotlin.Pair<Any?, ByteArray>? = null
                var attempts = 0
                // attempts is raised after each query, and the loop stops once it passes 3, so at
                // most 4 queries are sent.
                do {
                    var cmd = byteArrayOf(0xA0.toByte(), 0x12)
                    cmd = CardProtocol.wrapAltApdu(cmd)
                    frame = CardProtocol.splitResponse(
                        SamUsbDevice.init.sendAndReadSAM(cmd, 64, 50)
                    )
                    attempts++
                } while ((frame == null || frame.second.isEmpty()) && attempts <= 3)
                if (frame != null && frame.second.isNotEmpty()) {
                    // The serial is taken as UTF-8 text from the second part of the split response
                    // and trimmed.
                    val sn = String(frame.second, Charsets.UTF_8).trim()
                    message = "$msg SN:$sn"
                    val deviceId = DevicesUtils.getDeviceId(context)
                    Constant.hardwareNumber = sn
                    // SNH joins appid, serial and device id with '&', and is kept both in Constant
                    // and in SpManager.
                    Constant.SNH = "$appid&$sn&$deviceId"
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = sn
                    message += " " + "固件版本号:" + Constant.firmwareVersion
                } else {
                    // A missing serial turns the successful init into a failure, and the original
                    // success is never reported.
                    listener.onResponse(StatusCode.ININ_FAILE.code, "初始化失败，未获取到设备序列号")
                    return
                }
            }
            // On success the message carries the serial and firmware version, and the code is
            // passed on unchanged.
            listener.onResponse(code, message)
        }
    }

}
