/*
 * Drives ID card reading over a Bluetooth LE reader board that works with a remote decoding
 * server, and adds balance, APDU and passport result helpers. readCard or readPassive starts a
 * round. restartReading and cancelPending reset state and queue findCard on the executor, which
 * asks the board for a card and opens the socket. The socket callbacks then chain: onReadSuccess
 * fetches the dn and sends it, onServerResponse runs the two authentication steps against the
 * board and starts the sector reads, and onSectorRead stores sectors 3 to 6. Most failures inside
 * a round call cancelPending(true) to retry from the card search, while readPaused decides whether
 * a failed round ends (ready = true) or starts over.
 */
package app.ble.passport.reader

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader
import app.holder.ReadCardBase
import app.nfc.socialcard.SocialCardReader
import app.readcard.request.SocketManager
import com.vallerex.R
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BleReadCard: ReadCardBase() {

    /**
     * Dismissed by onReadPassportSuccess, onNfcTimeout and onNfcFailure before the listener gets
     * the result.
     */
    var waitingDialog: Dialog? = null

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is replaced only when both values are given; an empty ip or port 0
        // keeps the one already stored.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        // Init reports success only if the BLE link is already up; this method does not connect
        // it.
        if (Ble2Manager.init.isConnect) {
            initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code, "${StatusCode.ININ_FAILE.msg},请检查蓝牙设备是否连接成功")
        }
    }

    /**
     * 循环读卡
     */
    @Synchronized
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        NfcReader.readCard(context, readCardListener)
        // The NFC reader is started as well, but the BLE round starts only if no round is running.
        startReading(context, readCardListener, false)
    }

    /**
     * 单次读卡
     */
    @Synchronized
    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReader.readPassive(context, readCardListener)
        // Same as readCard but with once = true, so a failed card search or a refused round ends
        // reading instead of starting over.
        startReading(context, readCardListener, true)
    }

    private fun startReading(context: Context, readCardListener: ReadCardListener, once: Boolean) {
        // ready being true means idle, so a call while a round runs is ignored.
        if (!ready) {
            return
        }
        ready = false
        readPaused = once
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        notifyState(StatusCode.READCARD_READING.code, "开启读卡")
        findCardTries = 0
        restartReading()
    }

    override fun restartReading() {
        // After readCardStop has set ready, a late restart does nothing.
        if (ready) {
            return
        }
        requestData = ""
        // socketTries goes back to 0 only here; retries through cancelPending(true) keep counting
        // it.
        socketTries = 0
        uuid = ""
        cancelPending(false)
    }

    /**
     * Ends this try and starts the next one from the card search; rest keeps the dn and the
     * sectors read so far.
     */
    override fun cancelPending(rest: Boolean) {
        reading = false
        SocketManager.close()
        // cancel(true) may interrupt a findCard still running on the executor.
        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }
        // With the BLE link gone no retry is queued: the read is reported as failed and stopped.
        if (!Ble2Manager.init.isConnect) {
            notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg + StatusCode.LOCAL_DATA_ERROR.code)
            readCardStop()
            return
        }
        // A fresh round (rest = false) drops the dn and the cached sectors, so nothing from the
        // previous card is reused.
        if (!rest) {
            dn = ""
            readStartTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            sector6Data = null
        }
        pendingTask = executor.submit {
            // Checked again on the executor, so a stop issued after queuing skips the card search.
            if (!ready) {
                findCard()
            }
        }
    }

    /**
     * Asks the board for an ID card (0C → 0C 00 uid[8]); with one, the socket opens and the read
     * goes on in onReadSuccess. Without one, continuous reading asks again.
     */
    private fun findCard() {
        try {
            notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
            Ble2Manager.init.resetData()
            Ble2Manager.init.sendData(LocalCmd.Cmd_Uid)
            val bytes = Ble2Manager.init.readDataSync(300)
            // A valid reply is at least 10 bytes: the two Cmd_Uid_OK header bytes, then 8 uid
            // bytes.
            if (bytes == null || bytes.size < 10 || bytes[0] != LocalCmd.Cmd_Uid_OK[0] || bytes[1] != LocalCmd.Cmd_Uid_OK[1]) {
                notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                if (!readPaused) restartReading() else ready = true
                return
            }
            // Bytes 2..9 become a 16-character hex uid.
            uuid = BytesUtils.bytesToHexString(bytes.copyOfRange(2, 10))
            readStartTime = SystemClock.elapsedRealtime()
            notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            notifyState(StatusCode.READCARD_START.code, "")
            idCardData = null
            // Counts 0, 1, 2 and 3 pass and are raised before connecting, so a round gets four
            // socket connects; on the fifth try the count is 4 and the round fails.
            if (socketTries > 3) {
                notifyState(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                if (!readPaused) restartReading() else ready = true
                return
            }
            socketTries++
            SocketManager.connect(this)
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_FAILE.code, "" + e.message)
            // Any exception, from the BLE read or from connect alike, is handled like a missing
            // card.
            if (!readPaused) restartReading() else ready = true
        }
    }

    /** 获取dn码并发送给服务器 */
    override fun onReadSuccess() {
        try {
            // The dn is fetched on the first connect of a round, or when the kept one is not 64
            // hex characters (32 bytes); later retries reuse it.
            if (socketTries == 1 || TextUtils.isEmpty(dn) || dn.length != 64) {
                val reply = ReadCardUtils.localCmdBLE(0, 0, LocalCmd.CMD_USB_READ[0])
                // An all-zero dn means the board gave none; the retry keeps the cached sectors.
                if (reply == null || BytesUtils.isByteArrayAllZero(reply.copyOfRange(2, 34))) {
                    dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                    cancelPending(true)
                    return
                }
                val dnHex = BytesUtils.bytesToHexString(reply.copyOfRange(2, 34))
                if (dnHex != dn) {
                    // dn码变化后扇区缓存失效
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                dn = dnHex
            }
            requestData = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }
    }

    /** 内部认证：服务器数据第 10..17 字节交给读卡板 */
    override fun onServerResponse(data: RepSocketData?) {
        try {
            // data!! and copyOfRange(10, 18) throw on a null reply or one shorter than 18 bytes,
            // which lands in the catch and retries.
            val reply = ReadCardUtils.localCmdBLE(0, 1, LocalCmd.CMD_USB_READ[1] + data!!.data!!.copyOfRange(10, 18))
            if (reply == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // The board's answer goes back to the server as command 1, and the server's reply is
            // read with the "BBB2" argument.
            SocketManager.sendMsg(ReadCardUtils.socketCmd(1, reply)!!)
            val socketData = SocketManager.readMsg("BBB2")
            if (socketData == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!socketData.success) {
                // Expired-token, busy or timeout messages are retried with the kept data; any
                // other refusal ends the round, or restarts it from scratch.
                if (!isTokenExpired(socketData.msg) && !isBusy(socketData.msg) && !isOutTime(socketData.msg)) {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，${socketData.msg}")
                    if (!readPaused) restartReading() else ready = true
                } else {
                    cancelPending(true)
                }
                return
            }
            // 外部认证后读取扇区
            val checked = ReadCardUtils.localCmdBLE(0, 2, LocalCmd.CMD_USB_READ[2] + socketData.data!!.copyOfRange(10, 18))
            if (checked == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Must be set before the sector reads start, as onSectorRead ignores calls while it is
            // false.
            reading = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    override fun onSectorRead(sectorIndex: Int) {
        // After a cancel, reading is false, so late sector callbacks do nothing.
        if (!reading) return
        val data = ReadCardUtils.localCmdBLE(0, sectorIndex, LocalCmd.CMD_USB_READ[sectorIndex])
        // Only sectors 3 to 6 are kept, and a null result is stored too, replacing any cached
        // copy.
        when (sectorIndex) {
            3 -> sector3Data = data
            4 -> sector4Data = data
            5 -> sector5Data = data
            6 -> sector6Data = data
        }
        // A failed sector stops further sector reads and retries from the card search, keeping the
        // dn and the other sectors.
        if (data == null) {
            reading = false
            notifyState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            cancelPending(true)
        }
    }

    override fun isAvailable(): Boolean {
        return ready
    }

    override fun readCardStop() {
        reading = false
        // Returning to idle makes a queued findCard skip, makes restartReading a no-op and lets
        // the next readCard start.
        ready = true
        listener = null
        SocketManager.close()
        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }
    }

    override fun readCardReleaseDestory() {
        // Unlike readCardStop alone, this also drops the read data and disconnects BLE.
        readCardStop()
        idCardData = null
        passportData = null
        Ble2Manager.init.disconnect()
    }

    fun readSend(tvType: Int, sleep: Boolean, waitMillis: Long) {

        Ble2Manager.init.readSend(tvType, sleep, waitMillis)
    }

    /**
     * Reads the balance on the IO dispatcher and reports it with two decimals,
     * or "" when nothing was read or the read failed.
     */
    fun readBalanceTask(scope: CoroutineScope, callback: (Any) -> Unit) {
        // Any exception in the coroutine reaches the handler, which reports "" instead of a value.
        scope.launch(CoroutineExceptionHandler { _, _ -> callback.invoke("") }) {
            val byteArray = withContext(Dispatchers.IO) {
                Ble2Manager.init.readDataSync(500)
            }
            if (byteArray != null && byteArray.isNotEmpty()){
                // Two zero bytes are put in front of the reply, so a 2-byte reply fills four
                // bytes; a balance of 1234 is reported as 12.34.
                val balance = BytesUtils.byte4ToInt(byteArrayOf(0, 0)+byteArray)
                callback.invoke(TurnsUtils.keepTwoDecimalPlaces(balance/100.0))
            }else{
                callback.invoke("")
            }
        }
    }


    /**
     * Each APDU goes over BLE, and the board's reply is returned as it is.
     */
    private class ApduTransceiverImpl : SocialCardReader.Transceiver{
        override fun transceive(data: ByteArray): ByteArray {
            return Ble2Manager.init.sendAPDUWithReturn(data)
        }

    }

    /**
     * A new transceiver is made on each call; it holds no state.
     */
    fun getApduTransceiver(): SocialCardReader.Transceiver?  = ApduTransceiverImpl()

    // Hands the stored passport data to the listener when both are set
    val notifyPassportSuccess: Runnable = Runnable {
        val data = passportData
        if (data != null) {
            listener?.onReadPassportSuccess(data)
        }
    }

    fun processReadResult(byteArray: ByteArray?, length: Int, callback: (Any) -> Unit) {
        // A null array is passed on as an empty string.
        callback.invoke(byteArray ?: "")
    }


    fun onReadPassportSuccess(passportData: TalvaDexData) {
        // The dialog closes even when no listener is set.
        waitingDialog?.dismiss()
        listener.apply {
            this?.onReadPassportSuccess(passportData)
        }
    }


    fun onNfcTimeout(parcelableExtra: Any?) {
        waitingDialog?.dismiss()
        // Any other extra, null included, reports the layout_no_response failure.
        if (parcelableExtra is TalvaDexData) {
            // On timeout, the stored data and data newly read alike reach the listener.
            listener.apply {
                this?.onReadPassportSuccess(parcelableExtra)
            }
        } else {
            listener.apply {
                this?.onReadPassportFailure(R.layout.layout_no_response)
            }
        }
    }


    fun onNfcFailure(parcelableExtra: Any?) {
        waitingDialog?.dismiss()
        if (parcelableExtra is TalvaDexData) {
            // Compared with equals: data equal to the stored passportData is reported as a read
            // failure, while different data counts as a fresh successful read.
            if (parcelableExtra != passportData){
                listener.apply {
                    this?.onReadPassportSuccess(parcelableExtra)
                }
            }else{
                listener.apply {
                    this?.onReadPassportFailure(R.layout.layout_read_failure)
                }
            }
        } else {
            listener.apply {
                this?.onReadPassportFailure(R.layout.layout_read_failure)
            }
        }
    }
}
