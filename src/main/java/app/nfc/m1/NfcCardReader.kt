package app.nfc.m1

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import android.text.TextUtils
import app.holder.ReadCardBase
import app.nfc.socialcard.CardReader
import app.nfc.socialcard.LctCardReader
import app.nfc.socialcard.SocialCardReader
import app.readcard.request.SocketManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reader that handles NFC taps. For NfcB tags it runs a server-assisted exchange on a background
 * task: it reads the UUID, connects a socket, sends the dn, relays the server's APDUs to the card,
 * and then reads sectors 3 to 6. For other tags it tries the enabled IsoDep readers in turn, then
 * falls back to reporting the tag ID.
 */
class NfcCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Each construction sets the shared Constant.READCARD_TYPE to NFC, so the most recently
     * created reader decides the value for everyone who reads it.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    // 读取dn码并发送给服务器解码
    override fun onReadSuccess() {
        // A cached dn is reused if present; otherwise it is read from the card. The dn is then
        // packed into requestData, and sendRequestAndDecode is called. Any failure or exception
        // leads to cancelPending(true), which retries over a new socket without re-reading the
        // UUID.
        try {
            LogUtils.i(logTag, "当前解码进度===========================dn===========================")
            // Only a 64-character hex string (32 bytes) counts as a valid cached dn; an empty or
            // malformed value makes the card be read again.
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                // The sector-select command must succeed before the read command; a null reply
                // means the exchange with the card failed.
                if (NfcApduTransceiver.transceiveStripFooter(NFcCmd.CMD_SectorDN) == null) {
                    cancelPending(true)
                    return
                }
                // This local dn shadows the field until this.dn is assigned below.
                val dn = NfcApduTransceiver.transceiveStripFooter(NFcCmd.CMD_READ_DN)
                if (dn == null) {
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                // An all-zero reply is treated as a failed read and retried, not accepted as a dn.
                if (BytesUtils.isByteArrayAllZero(dn)) {
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnHex = BytesUtils.bytesToHexString(dn)
                // A different dn means a different card, so sector data cached from the previous
                // card is dropped and not reused.
                if (dnHex != this.dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                this.dn = dnHex
            }
            // The local dn is out of scope here, so the field is logged and encoded.
            LogUtils.i(logTag, "dnData： $dn")
            val dnBytes = BytesUtils.hexStringToBytes(dn)
            requestData = ReadCardUtils.socketCmd(-1, dnBytes)
            sendRequestAndDecode()
        } catch (e: Exception) {
            LogUtils.e(logTag, "服务器解码异常:1 ---> " + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * The reply frame is trimmed and sent to the card. The card's answer is combined with an
     * internal-authentication result and returned to the server. A successful second reply is
     * passed to handleSocketResult on the same thread.
     */
    override fun onServerResponse(data: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================2===========================")
        try {
            // Missing data is turned into an exception so that it takes the same retry path as the
            // catch block below.
            val repData = data?.data ?: throw NullPointerException()
            // The payload is the reply minus its first three bytes and its last byte. For example,
            // a 20-byte reply yields bytes 3 to 18 (16 bytes). A reply shorter than 4 bytes gives
            // a negative size; the exception is caught and the read is retried.
            val settleData = ByteArray(repData.size - 4)
            System.arraycopy(repData, 3, settleData, 0, settleData.size)
            val tranData = NfcApduTransceiver.transceiveStripFooter(settleData)
            if (tranData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Only the first 8 bytes of this reply are used; a shorter reply makes copyOfRange
            // throw, which is caught and retried.
            val uidFs = NfcApduTransceiver.transceiveStripFooter(NFcCmd.CMD_InternalAuthentic)
            if (uidFs == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            val uidFsData = uidFs.copyOfRange(0, 8)
            // Layout: two zero bytes, then the card's answer, then 8 authentication bytes. With a
            // 16-byte answer, the request body is 2 + 16 + 8 = 26 bytes.
            val authFs = byteArrayOf(0, 0) + tranData + uidFsData
            val authRequest = ReadCardUtils.socketCmd(1, authFs) ?: throw NullPointerException()
            SocketManager.sendMsg(authRequest)
            val authReply = SocketManager.readMsg("BBB2")
            if (authReply == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }

            // Token-expired, busy and timeout replies are retried through cancelPending(true),
            // which is limited by socketTries. Any other failure closes the socket and reports a
            // final failure with the server message, with no retry.
            if (!authReply.success) {
                if (isTokenExpired(authReply.msg) || isBusy(authReply.msg) || isOutTime(authReply.msg)) {
                    cancelPending(true)
                    return
                }
                SocketManager.close()
                notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，${authReply.msg}")
                return
            }

            handleSocketResult(authReply)
        } catch (e: Exception) {
            LogUtils.e(logTag, "---------------------------服务器解码异常:2" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * The server's last reply is trimmed in the same way as in onServerResponse and sent to the
     * card. The card's answer is only checked for null. After that, the sector reads begin.
     */
    fun handleSocketResult(data: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================3===========================")
        try {
            val repData = data?.data ?: throw NullPointerException()
            val settleData = ByteArray(repData.size - 4)
            System.arraycopy(repData, 3, settleData, 0, settleData.size)
            val tranData = NfcApduTransceiver.transceiveStripFooter(settleData)
            if (tranData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // reading must be true before the sector reads start, because onSectorRead returns at
            // once while it is false.
            reading = true
            if (Constant.isOneReadAllCardData) readAllSectors() else readAllSectorsFirstTime()
        } catch (e: Exception) {
            LogUtils.e(logTag, "---------------------------服务器解码异常:3" + e.message)
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * Cancels the running task and closes the socket, then schedules the next attempt unless ready
     * is set. With reconnect false, it starts a fresh tap: it resets dn, the timer and the sector
     * data, and reads the UUID again. With reconnect true, it goes straight to the cache check and
     * a new socket connection.
     */
    override fun cancelPending(reconnect: Boolean) {
        pendingTask?.let {
            if (!it.isDone) {
                it.cancel(true)
            }
        }
        SocketManager.close()
        // ready is set after a cache hit or a lost tag, so once it is true no further attempt is
        // scheduled.
        if (ready) {
            return
        }
        if (!reconnect) {
            dn = ""
            // readStartTime is the base for the distime reported on a cache hit below.
            readStartTime = SystemClock.elapsedRealtime()
            // 生成随机串，结果未使用
            TurnsUtils.generateRandomAlphaNumericString(16)
        }
        // The work runs on the executor, so the caller returns at once. The Future is kept in
        // pendingTask so that the next call, or a tag-lost error, can cancel it.
        pendingTask = executor.submit(Runnable {
            try {
                if (!reconnect) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                    notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    try {
                        // The previous NfcB handle may already be dead, so errors while closing it
                        // are ignored.
                        NfcApduTransceiver.nfcB?.close()
                    } catch (e: Exception) {
                    }
                    // 连接NfcB并读取卡片UUID
                    val currentTag = tag
                    val uuid: ByteArray?
                    if (currentTag == null) {
                        LogUtils.i("NfcManager", "writeFirstMsg tag == null")
                        uuid = null
                    } else {
                        // The new NfcB handle replaces the shared NfcApduTransceiver.nfcB before
                        // the UUID command is sent.
                        NfcApduTransceiver.nfcB = NfcB.get(currentTag)
                        uuid = NfcApduTransceiver.transceiveStripFooter(NFcCmd.CMD_READ_UUID)
                    }
                    // A missing tag or a failed UUID read ends this tap: the code reports
                    // FIND_CARD_FAIL and then READCARD_FAILE, and schedules no retry.
                    if (uuid == null) {
                        notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        SocketManager.close()
                        notifyState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code
                        )
                        return@Runnable
                    } else {
                        notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        // The UUID is stored as hex so it can be compared with idCardData.uuid in
                        // the cache check.
                        this.uuid = BytesUtils.bytesToHexString(uuid)
                        LogUtils.i(logTag, "uuidData： ${this.uuid}")
                        notifyState(StatusCode.READCARD_START.code, "读卡中...")
                    }
                }

                // If the cached card data has the same UUID, success is reported without
                // contacting the server. distime is the time since the tap: with readStartTime
                // 10000 ms and now 10350 ms, it is 350. Setting ready stops further scheduling.
                if (Constant.isOpenLocalCache) {
                    if (idCardData?.uuid == this.uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                        notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(MSG_READ_IDCARD)
                        ready = true
                        return@Runnable
                    }
                }
                // Cleared before each server attempt, so the next cache check cannot match data
                // from an earlier card.
                idCardData = null
                // socketTries is reset to 0 per tap and raised once per connect. That allows 4
                // connects (at 0..3), and the fifth call fails the read.
                if (socketTries > 3) {
                    LogUtils.e(logTag, "任务失败")
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@Runnable
                }

                socketTries += 1
                LogUtils.i(logTag, "socket开启")
                // This reader is passed as the SocketDataListener for the connection.
                SocketManager.connect(this@NfcCardReader)
            } catch (e: Exception) {
                notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }

    /**
     * Checks that an NFC adapter exists and is enabled, and that a device ID is available. It then
     * stores the connection settings and identity, and reports ININ_OK. Each failed check reports
     * ININ_FAILE and returns early.
     */
    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        val checkNFC: Pair<Boolean, String> = if (adapter == null) {
            Pair(false, "请确认设备是否支持NFC功能")
        } else if (!adapter.isEnabled) {
            Pair(false, "设备NFC功能未开启")
        } else {
            Pair(true, "")
        }
        if (!checkNFC.first) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, checkNFC.second)
            return
        }
        var deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, "设备ID为空")
            return
        }
        // Server settings are overwritten only when both ip and port are given; otherwise the
        // stored values stay as they are.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.token = ""
        // The identity string joins the parts with "&"; for example, appid "a1" and device ID "d9"
        // give "a1&nfc&d9".
        Constant.SNH = "$appid&nfc&$deviceId"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    /**
     * An intent without a tag extra does nothing further and triggers no listener callback.
     */
    override fun readCardIntent(context: Context, intent: Intent, mListener: ReadCardListener) {
        super.readCardIntent(context, intent, mListener)
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        tag?.apply {
            readCardTag(context, this, mListener)
        }
    }

    /**
     * Dispatch order: NfcB tags take the server path and return. IsoDep tags try the social, bank,
     * CMCC SIM and LCT readers in that order, each only if its scan type is enabled. A tag that
     * none of them handles falls through to the plain ID report at the end.
     */
    override fun readCardTag(context: Context, tag: Tag, mListener: ReadCardListener) {
        super.readCardTag(context, tag, mListener)
        this.tag = tag
        val techList: Array<String>? = tag?.techList
        // If serialization fails, the tech list is logged as an empty string.
        val techJson = try {
            JsonUtils.gson.toJson(techList)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            ""
        }
        LogUtils.i(logTag, "NFC标签： $techJson")
        // The listener is replaced on every tap. Only "tag was lost" and "is out of date" errors,
        // matched case-insensitively, stop the read. Setting ready blocks rescheduling, clearing
        // reading ends the sector loops, and the pending task is cancelled. Other errors are only
        // logged.
        NfcApduTransceiver.errorListener = object : NFCErrorListener {
            override fun onError(error: String) {
                LogUtils.e(logTag, "NFC错误： $error")
                val lowerCase = error.lowercase()
                if (lowerCase.contains("tag was lost") || lowerCase.contains("is out of date")) {
                    ready = true
                    reading = false
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    if (pendingTask?.isDone == false) {
                        pendingTask?.cancel(true)
                    }
                }
            }
        }

        techList?.apply {
            if (this.contains("android.nfc.tech.NfcB")) {
                listener = mListener
                LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
                try {
                    // Per-tap state is reset here: the retry count and the cached dn and UUID.
                    // cancelPending(false) then starts a full attempt that includes the UUID read.
                    ready = false
                    findCardTries = 0
                    LogUtils.i(logTag, "开启任务")
                    if (!ready) {
                        requestData = ""
                        socketTries = 0
                        dn = ""
                        uuid = ""
                        cancelPending(false)
                    }
                } catch (e: Exception) {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
                }
                // NfcB tags always return here, so they never reach the IsoDep or plain ID
                // branches.
                return
            }

            if (this.contains("android.nfc.tech.IsoDep")) {
                val isoDep = IsoDep.get(tag)
                // readCard returns true when it has handled the card; false moves on to the next
                // card type.
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && SocialCardReader.readCard(isoDep, mListener)) {
                    return
                }
                // 银行卡
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {
                    val pboc = PBOCUtil(isoDep)
                    val pbocAppSelect = pboc.pbocAppSelect()
                    // A negative selection result skips the bank path and moves on to the SIM
                    // check.
                    if (pbocAppSelect >= 0) {
                        val scope = RxLifeScope()
                        scope.launch {
                            // The card is read on the IO dispatcher, and the listener calls run
                            // after withContext returns, in the scope's context.
                            val result = withContext(Dispatchers.IO) {
                                val map = pboc.pbocCertificateNum()
                                val transDetail = pboc.pbocGetTransDetail()
                                // 将transDetail添加到map中
                                map["transDetail"] = transDetail
                                try {
                                    JsonUtils.gson.toJson(map)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                    ""
                                }
                            }
                            // A blank result, which happens when JSON serialization fails, is
                            // reported as a read failure.
                            if (result.isNullOrBlank()) {
                                mListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                            } else {
                                mListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                mListener.onReadICCardSuccess(result, StatusCode.CARD_BANK.code)
                            }
                        }
                        // This returns as soon as the coroutine is launched; the result arrives
                        // later through the listener.
                        return
                    }
                }
                // 移动sim卡
                var cardDone = false
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)) {
                    // 选择应用
                    val selectApp = BytesUtils.hexStringToBytes("00A4040010D15600010180000000000004B0015200")
                    // Any exception during selection counts as "not this card type", and the LCT
                    // check is tried next.
                    cardDone = try {
                        if (!isoDep.isConnected) isoDep.connect()
                        val response = isoDep.transceive(selectApp)
                        CardReader.isSuccess(response)
                    } catch (e: Exception) {
                        false
                    }
                    // Once the SIM application is selected, this branch always returns, so LCT is
                    // not tried even if the read below fails.
                    if (cardDone) {
                        try {
                            if (isoDep != null) {
                                if (!isoDep.isConnected) {
                                    isoDep.connect()
                                }
                                val cardInfoBytes = CardReader.readCardData(isoDep)
                                val seidBytes = CardReader.readSeid(isoDep)
                                // 转换为十六进制并拼接 JSON 字符串
                                val jsonObject = JSONObject()
                                // Empty byte arrays are stored as empty strings, so both JSON keys
                                // are always present.
                                jsonObject.put(
                                    "cardInfo",
                                    if (cardInfoBytes.isEmpty()) "" else BytesUtils.bytesToHex(cardInfoBytes)
                                )
                                jsonObject.put(
                                    "seid",
                                    if (seidBytes.isEmpty()) "" else BytesUtils.bytesToHex(seidBytes)
                                )
                                val resultStr = jsonObject.toString()
                                val resultMessage = "读卡结果: $resultStr"
                                mListener.onReadICCardSuccess(resultStr, StatusCode.CARD_CMCC_SIM.code)
                            } else {
                                // 提示用户未检测到卡片
                                mListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                            }
                        } catch (e: Exception) {
                            val errorMessage = "Error communicating with card: ${e.message}"
                            mListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                        } finally {
                            try {
                                isoDep?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        return
                    }
                }

                // LCT is the last IsoDep reader; if it does not handle the card, the plain ID
                // report below runs.
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && LctCardReader.readLctCard(isoDep, mListener)) {
                    return
                }
            }
        }

        // Tags without NfcB, including IsoDep cards that no enabled reader handled, are reported
        // with their hex tag ID and the CARD_IC code.
        if (techList != null && !techList.contains("android.nfc.tech.NfcB")) {
            val icCardData = tag.id
            // For NfcA tags the UUID command is sent and only logged; the reported value is still
            // tag.id.
            if (techList.contains("android.nfc.tech.NfcA")) {
                val nfcA = NfcA.get(tag)
                val idA = NfcApduTransceiver.transceive(nfcA, NFcCmd.CMD_READ_UUID)
                LogUtils.i(logTag, "A卡号： ${BytesUtils.bytesToHexString(idA)}")
            }
            notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            mListener.onReadICCardSuccess(BytesUtils.bytesToHexString(icCardData), StatusCode.CARD_IC.code)
        }
    }

    override fun readCardStop() {
    }

    /**
     * Sends the command list for the sector, which picks row sector - 3 (sector 5 uses row 2). The
     * reply to command 0 is discarded, command 1 starts the data, and later replies are appended.
     * With four commands, the data is reply1 + reply2 + reply3.
     */
    override fun onSectorRead(sector: Int) {
        LogUtils.i(logTag, "nfcReadMsg")
        if (!reading) {
            return
        }
        var resultData: ByteArray? = null
        var readData: ByteArray? = null
        val keys = NFcCmd.CMD_READ_DATA[sector - 3]
        var k = 0
        while (true) {
            // If reading is cleared partway through the loop, whatever has been gathered so far
            // becomes the result.
            if (k >= keys.size || !reading) {
                resultData = readData
                break
            }
            val reply = NfcApduTransceiver.transceiveStripFooter(keys[k])
            // A failed exchange clears reading, so the loop and later sector reads stop, and the
            // null result below triggers a retry.
            if (reply == null) {
                //本地通信失败
                reading = false
                break
            }
            if (k == 1) {
                // An all-zero first data block in sector 6 is accepted as the complete result, and
                // the remaining commands are skipped.
                if (sector == 6 && BytesUtils.isByteArrayAllZero(reply)) {
                    resultData = reply
                    break
                }
                readData = reply
            } else if (k > 1) {
                readData = readData?.plus(reply)
            }
            k++
        }
        when (sector) {
            3 -> {
                sector3Data = resultData
            }

            4 -> {
                sector4Data = resultData
            }

            5 -> {
                sector5Data = resultData
            }

            6 -> {
                sector6Data = resultData
            }
        }
        // A null result covers both a failed exchange and a command list with no data commands;
        // either way the read is retried over a new socket.
        if (resultData == null) {
            notifyState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
            return
        }
    }


}
