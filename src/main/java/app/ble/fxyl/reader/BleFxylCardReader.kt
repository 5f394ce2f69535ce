/*
 * Drives ID-card, IC-card and passport reads through a Bluetooth reader (BleFXYLManager) paired
 * with a remote decoding socket, and reports each stage to the registered listener through
 * notifyState. A read starts in readPassive and passes through restartReading into cancelPending,
 * which queues a task on the executor to find a card and then either connects the socket or, in
 * passport mode with a fresh token, calls onReadSuccess directly. For ID cards, onReadSuccess gets
 * the card identifier and sends the first request. onServerResponse and handleStage3Response then
 * relay two more exchanges between server and card, and onSectorRead pulls the sector data.
 * Inherited flags coordinate the steps: ready is true when idle or stopped and makes queued tasks
 * exit, readPaused stops after one result instead of looping, and reading gates sector transfers.
 * The cached dn, sector buffers, idCardData and passportData survive retries, so a repeated read
 * of the same card can be answered locally.
 */
package app.ble.fxyl.reader

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader
import app.holder.ReadCardBase
import app.readcard.request.ReadCardRequestBuilder
import app.readcard.request.SocketManager
import com.vallerex.bean.BLEDataCacheBean
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.fx.BleFXYLManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.util.HashMap

/**
 * Every instance marks BLE_FX_YL as the global read type when it is built; all other state it uses
 * (ready, reading, dn, sector buffers, cached results, executor, handler) comes from ReadCardBase.
 */
class BleFxylCardReader : ReadCardBase() {

    init {
        Constant.READCARD_TYPE = ReadCardType.BLE_FX_YL
        val cacheBean = BLEDataCacheBean()
    }

    @Synchronized
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        // This reader does not offer continuous reading: the listener is handed to NfcReader and
        // then told right away that the read failed, with a not-supported message.
        NfcReader.readPassive(context, readCardListener)
        readCardListener.onReadCardState(
            StatusCode.READCARD_FAILE.code,
            "暂不支持循环读取"
        )
    }

    /**
     * 单次读卡
     */
    @Synchronized
    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        // The listener is handed to NfcReader first. The Bluetooth path then starts only if the
        // reader is idle; a call made while a read is running returns silently.
        NfcReader.readPassive(context, readCardListener)
        LogUtils.i(logTag, "开启外部调用单次读卡")
        if (!ready) {
            return
        }
        // Clearing ready marks the reader busy so queued tasks keep running. readPaused = true
        // makes each ending branch set ready back to true instead of calling restartReading, so
        // the read ends after its first result.
        ready = false
        readPaused = true
        listener = readCardListener
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (listener != null) {
            notifyState(StatusCode.READCARD_READING.code, "")
            // restartReading resets the retry counters and uuid, then calls cancelPending(false),
            // which wipes dn and the sector caches and queues the card-finding task.
            findCardTries = 0
            restartReading()
        }
    }

    /**
     * MRZ护照/通行证读取
     */
    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        // The base handling runs first, then the listener is told that passport/permit reading by
        // MRZ is not supported here.
        super.readCardIntentWithMrz(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        readCardListener.onReadCardState(
            StatusCode.READCARD_FAILE.code,
            "暂不支持护照/通行证读取"
        )
    }

    /**
     * Second exchange of the ID-card decode. It takes the server's reply to the first request,
     * builds the next card command from it, sends the card's answer back to the socket and reads
     * the next reply synchronously on the same worker thread.
     */
    override fun onServerResponse(repSocketData: RepSocketData?) {
        LogUtils.i(
            logTag,
            "当前解码进度===========================2===========================")

        try {
            val byteArrays = repSocketData?.data

            LogUtils.i(logTag, "byteArrays： " + BytesUtils.bytesToHexString(byteArrays))
            // Eight bytes from offset 10 of the server payload are appended to the second
            // CMD_USB_READ command. A null payload or one shorter than 18 bytes makes arraycopy
            // throw, which lands in the catch below and retries.
            val sfid = ByteArray(8)
            System.arraycopy(byteArrays, 10, sfid, 0, sfid.size)
            val cardCmd = LocalCmd.CMD_USB_READ[1]
            BleFXYLManager.init.sendCCAPDUData(cardCmd + sfid, true);
            // Requests a 30-byte reply from the reader; null means the Bluetooth exchange gave
            // nothing back.
            val cardReply = BleFXYLManager.init.receiveCCData(30, 500, false);
            if (cardReply == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                // cancelPending(true) keeps dn and the cached sectors and queues a fresh
                // card-finding task, which counts one more socket attempt.
                cancelPending(true);
                return
            }
            // The card reply is wrapped by socketCmd with argument 1, where onReadSuccess uses -1
            // for the first request; the !! below throws if it returns null, and the catch then
            // retries.
            val request = ReadCardUtils.socketCmd(1, cardReply)

            SocketManager.sendMsg(request!!);

            // readMsg blocks this worker thread; a null reply is treated like a local failure and
            // retried.
            val rep = SocketManager.readMsg("")
            if (rep == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    ""
                )
                cancelPending(true)
                return
            }

            // 拦截 Token过期/繁忙/响应超时 错误
            if (!rep.success) {
                // Errors other than an expired token, busy or timeout are final for this card. The
                // socket is closed, the server's message goes to the listener, and the reader
                // either loops or goes idle depending on readPaused. The three passing errors
                // instead retry through cancelPending(true), which reconnects.
                if (!isTokenExpired(rep.msg) && !isBusy(rep.msg) && !isOutTime(rep.msg)) {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, rep.msg + "")
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                } else {
                    cancelPending(true)
                }
            } else {
                // A successful reply carries the data for the third exchange with the card.
                handleStage3Response(rep)
            }
        } catch (e: Exception) {
            // Any exception here, including a short or null server payload, is reported as still
            // reading and retried.
            LogUtils.e(logTag, "")
            notifyState(
                StatusCode.READCARD_READING.code,
                ""
            )
            cancelPending(true)
        }
    }

    /**
     * Third exchange. Like onServerResponse, it appends 8 bytes from offset 10 of the server
     * payload to a card command (the third CMD_USB_READ entry), but asks for a 64-byte reply. On
     * success it switches to sector reading instead of answering the socket.
     */
    fun handleStage3Response(repSocketData: RepSocketData?) {
        LogUtils.i(
            logTag,
            "当前解码进度===========================3===========================")

        try {
            var cardCmd = LocalCmd.CMD_USB_READ[2]
            val byteArrays = repSocketData?.data
            val sfid = ByteArray(8)
            System.arraycopy(byteArrays, 10, sfid, 0, sfid.size)
            cardCmd = cardCmd + sfid
            BleFXYLManager.init.sendCCAPDUData(cardCmd, true)
            val cardReply = BleFXYLManager.init.receiveCCData(64, 500, false)
            if (cardReply == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true);
                return
            } else {
                // reading must be true before the sector reads start, because onSectorRead returns
                // without any device traffic while it is false.
                reading = true

                // Constant.isOneReadAllCardData chooses between the two inherited sector-reading
                // routines.
                if (Constant.isOneReadAllCardData) {
                    this.readAllSectors()
                } else {
                    readAllSectorsFirstTime()
                }
            }
        } catch (e: java.lang.Exception) {
            LogUtils.e(logTag, "")
            notifyState(
                StatusCode.READCARD_READING.code,
                ""
            )
            cancelPending(true)
        }
    }

    /**
     * In passport mode this drives the whole decode as a message loop with the server. In ID-card
     * mode it makes sure dn holds the card identifier, then sends the first decode request.
     */
    override fun onReadSuccess() {
        if (passportMode) {
            // 启动护照模式
            passportData = null
            // readStartTime is both the start of the 12-second decode limit below and the
            // reference for reported durations.
            val startTime = SystemClock.elapsedRealtime();
            readStartTime = startTime
            val sendMap = hashMapOf<String, Any?>()
            try {
                sendMap["type"] = MsgTypeEnums.startTalvadex.typeName
                sendMap["documentNumberStr"] = documentNumber
                sendMap["dateOfBirthStr"] = dateOfBirth
                sendMap["dateOfExpiryStr"] = dateOfExpiry
                sendMap["canNumberStr"] = canNumber
                sendMap["isPassportPhoto"] = Constant.isPassportPhoto
                sendMap["decodePhotoType"] = 2
                sendMap["token"] = SpManager.token
                val readCardTypeCode = ReadCardRequestBuilder.getCardTypeCode()
                if (readCardTypeCode != null) {
                    sendMap["sdkCode"] = readCardTypeCode
                }
                // The start message is one JSON line ended by a newline; if serialization fails,
                // toJsonString returns an empty string and only the newline is sent.
                SocketManager.sendMsg("${toJsonString(sendMap)}\n")
                // 收到解码结果、处理出错或超时后结束循环
                var finished = false
                // Reads one server message per pass. sendApdu and startTalvaDexImage2 are served
                // by forwarding APDUs to the card and replying. talvaDexKeySeed, unknown types and
                // unparsable text are ignored. resultOk or resultFail end the loop, as does any
                // exception while handling a message.
                while (true) {
                    val responseData = SocketManager.readResponse()
                    try {
                        val sdkMsgBean = parseJson(responseData, SDKMsgBean::class.java)
                        if (sdkMsgBean != null) {
                            val type = sdkMsgBean.type
                            when (type) {
                                MsgTypeEnums.sendApdu.typeName -> {
                                    // apdu 消息转发 byte[] 数组
                                    sendApduResponse(sdkMsgBean, sendMap)
                                }

                                MsgTypeEnums.talvaDexKeySeed.typeName -> {
                                }

                                MsgTypeEnums.startTalvaDexImage2.typeName -> {
                                    // 协议2 byte[]数组分块回传 byte[]
                                    multiApduResponse(sdkMsgBean, sendMap)
                                }

                                MsgTypeEnums.resultOk.typeName -> {
                                    // 服务解码成功
                                    passportData = parseJson(sdkMsgBean.msg, TalvaDexData::class.java)
                                    finished = true
                                }

                                MsgTypeEnums.resultFail.typeName -> {
                                    // 服务解码错误或失败
                                    passportData = null
                                    finished = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        finished = true
                    }
                    // Without a final message the loop keeps polling until 12000 ms have passed
                    // since readStartTime. For example, a server that only sends APDU requests for
                    // 15 s is cut off at 12 s and, with passportData still null, reported as a
                    // failure.
                    if (!finished && SystemClock.elapsedRealtime() - readStartTime < 12000) {
                        continue
                    }
                    // A resultFail, a resultOk whose msg could not be parsed, and a timeout all
                    // leave passportData null here.
                    if (passportData == null) {
                        notifyState(StatusCode.READCARD_FAILE.code, "")
                        return
                    }
                    // On success the socket is closed and PassportSuccessRunnable is posted to the
                    // handler, so the result is delivered on the handler's thread.
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    handler.post(PassportSuccessRunnable(this))
                    return
                }
            } catch (e: Exception) {
                LogUtils.e(logTag, "" + e.message)
                notifyState(StatusCode.READCARD_FAILE.code, "")
            }
        } else {
            // 启动身份证模式
            LogUtils.i(logTag, "")
            try {
                // 首次读取、dn 无效时重新获取 dn
                if (socketTries == 1 || TextUtils.isEmpty(dn) || dn?.length != 64) {
                    val getUUIDCmd = LocalCmd.CMD_USB_READ[0]
                    BleFXYLManager.init.sendCCAPDUData(getUUIDCmd, true)
                    val uuidData = BleFXYLManager.init.receiveCCData(50, 500, false)
                    if (uuidData == null) {
                        dn = ""
                        notifyState(
                            StatusCode.READCARD_READING.code,
                            "" + StatusCode.LOCAL_DATA_ERROR.code
                        )
                        cancelPending(true);
                        return
                    } else {
                        // Thirty-two bytes from offset 2 of the reply become dn; as hex that is 64
                        // characters, which matches the length check above.
                        val sfid = ByteArray(32)
                        System.arraycopy(uuidData, 2, sfid, 0, sfid.size)
                        // The all-zero test covers the whole reply, not only the 32 copied bytes;
                        // such a reply clears dn and retries.
                        if (BytesUtils.isByteArrayAllZero(uuidData)) {
                            dn = ""
                            notifyState(
                                StatusCode.READCARD_READING.code,
                                ""
                            )
                            cancelPending(true)
                            return
                        }
                        val dnData = BytesUtils.bytesToHexString(sfid)

                        // A different identifier means a different card, so sector data cached
                        // from the previous card must not be reused.
                        if (dnData != dn) {
                            // 换卡：清除扇区缓存
                            sector3Data = null
                            sector4Data = null
                            sector5Data = null
                            sector6Data = null
                        }

                        dn = dnData
                    }
                }
                LogUtils.i(logTag, "dnData： " + dn)
                val sfid = BytesUtils.hexStringToBytes(dn)
                // requestData is built by socketCmd with argument -1 and sent by the inherited
                // sendRequestAndDecode.
                requestData = ReadCardUtils.socketCmd(-1, sfid)
                sendRequestAndDecode()
            } catch (e: Exception) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    ""
                )
                cancelPending(true)
            }
        }
    }

    /**
     * Reads one sector into the matching sectorNData field. The command and the expected length
     * come from the same index into CMD_USB_READ and CMD_READ_LENGTH, so both tables must stay
     * aligned. For an index outside 3 to 6, the device is still read but nothing is stored.
     */
    override fun onSectorRead(sectorIndex: Int) {
        val len = LocalCmd.CMD_READ_LENGTH[sectorIndex]
        val bleCmd = LocalCmd.CMD_USB_READ[sectorIndex]
        var currBleCmd = byteArrayOf()
        currBleCmd += bleCmd

        // A cleared reading flag (set by cancelPending, readCardStop or an earlier failed sector)
        // stops further sectors before any Bluetooth traffic.
        if (!reading) return

        BleFXYLManager.init.sendCCAPDUData(currBleCmd, false)
        var rev: ByteArray? = BleFXYLManager.init.receiveCCData(len, 800, false)
        when (sectorIndex) {
            3 -> {
                // Sectors 3 to 5 need at least len bytes. Longer replies are trimmed to len, and
                // shorter ones count as a failure. For example, with len 100 a 120-byte reply
                // keeps bytes 0 to 99, while an 80-byte reply becomes null.
                rev = if (rev != null && rev.size >= len) rev.copyOfRange(
                    0,
                    len
                ) else null
                sector3Data = rev
            }

            4 -> {
                rev = if (rev != null && rev.size >= len) rev.copyOfRange(
                    0,
                    len
                ) else null
                sector4Data = rev
            }

            5 -> {
                rev = if (rev != null && rev.size >= len) rev.copyOfRange(
                    0,
                    len
                ) else null
                sector5Data = rev
            }

            6 -> {
                // 全零数据原样保存，否则截取指定长度
                rev = if (rev != null && rev.isNotEmpty()) {
                    if (BytesUtils.isByteArrayAllZero(rev)) {
                        rev
                    } else {
                        rev.copyOfRange(0, len)
                    }
                } else null
                sector6Data = rev
            }
        }
        // A null result stops the sector sequence and retries through cancelPending(true). That
        // call keeps the sectors already stored, because they are cleared only on a card change or
        // a fresh start.
        if (rev == null) {
            reading = false
            notifyState(
                StatusCode.READCARD_READING.code,
                "ReadDGDatav" + sectorIndex + " 本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            cancelPending(true)
            return
        }
    }

    /**
     * 服务响应 发送单个 apdu 数组
     */
    private fun sendApduResponse(sdkMsgBean: SDKMsgBean, sendMap: HashMap<String, Any?>) {
        // The server's APDU goes to the card, and the card's answer goes back under the same uid
        // so the server can match it. The shared sendMap is cleared and reused, so the fields of
        // the passport start message are gone after the first reply.
        sendMap.clear()
        sendMap["type"] = MsgTypeEnums.apduResponse.typeName
        sendMap["uid"] = sdkMsgBean.uid
        val sendApduWithReturn = BleFXYLManager.init.sendAPDUWithReturn(
            sdkMsgBean.data, 256, 500, false
        )
        sendMap["data"] = sendApduWithReturn
        sendMap["token"] = SpManager.token
        val readCardTypeCode = ReadCardRequestBuilder.getCardTypeCode()
        if (readCardTypeCode != null) {
            sendMap["sdkCode"] = readCardTypeCode
        }
        SocketManager.sendMsg("${toJsonString(sendMap)}\n")
    }

    /**
     * 服务响应 发送 apdu 数组集合，出错时仍回传已取得的结果
     */
    private fun multiApduResponse(sdkMsgBean: SDKMsgBean, sendMap: HashMap<String, Any?>) {
        val dataList = arrayListOf<ByteArray?>()
        try {
            // Empty APDUs are skipped, so dataList can be shorter than dataMulti, and positions
            // may not line up one-to-one with the request.
            sdkMsgBean.dataMulti?.forEach { apduArr ->
                // 当前发送apdu数组非空
                if (apduArr.isNotEmpty()) {
                    val sendApduWithReturn = BleFXYLManager.init.sendAPDUWithReturn(
                        apduArr, 256, 500, false
                    )
                    dataList.add(sendApduWithReturn)
                }
            }
        } catch (e: Exception) {
        } finally {
            // The finally block sends the reply even when a card exchange throws midway, carrying
            // the answers gathered up to that point.
            sendMap.clear()
            sendMap["type"] = MsgTypeEnums.apduResponseMulti.typeName
            sendMap["uid"] = sdkMsgBean.uid
            sendMap["dataMulti"] = dataList
            sendMap["token"] = SpManager.token
            val readCardTypeCode = ReadCardRequestBuilder.getCardTypeCode()
            if (readCardTypeCode != null) {
                sendMap["sdkCode"] = readCardTypeCode
            }
            SocketManager.sendMsg("${toJsonString(sendMap)}\n")
        }
    }

    /**
     * 转为 json，失败时返回空字符串
     */
    private fun toJsonString(bean: Any): String {
        return try {
            JsonUtils.gson.toJson(bean)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "" + e.message)
            ""
        }
    }

    /**
     * 解析 json，失败时返回 null
     */
    private fun <T> parseJson(json: String?, clazz: Class<T>): T? {
        // Gson returns null for null or empty input without throwing, so the message loop skips
        // such responses the same way as unparsable ones.
        return try {
            JsonUtils.gson.fromJson(json, clazz)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "" + e.message)
            null
        }
    }

    /**
     * Stops the work in flight and, if the Bluetooth channel is still connected, queues a new
     * card-finding task. notify = true is the retry path and keeps dn, readStartTime and the
     * sector caches; notify = false (from restartReading) wipes them for a fresh read. If the
     * channel is lost, reading stops entirely and a local-data error is reported.
     */
    override fun cancelPending(notify: Boolean) {
        reading = false
        SocketManager.close()

        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }

        if (!ChannelInstance.isConnected()) {
            readCardStop()
            notifyState(StatusCode.READCARD_FAILE.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
        } else {
            if (!notify) {
                dn = ""
                readStartTime = SystemClock.elapsedRealtime()

                // 初始化扇区缓存（3~6扇区都置空，全新开始读取）
                sector3Data = null
                sector4Data = null
                sector5Data = null
                sector6Data = null
            }

            // The ready check at the start lets readCardStop end a queued task that has not yet
            // begun.
            pendingTask = executor.submit(Runnable {
                if (ready) {
                    return@Runnable
                }
                try {
                    if (passportMode) {
                        notifyState(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg
                        )
                        notifyState(StatusCode.READCARD_START.code, "")
                        // 配置照片数据
                        val isOpenLocalCache = Constant.isOpenLocalCache
                        // If photos are requested but the cached passport result has no image, the
                        // cache is dropped so the document is decoded again.
                        if (Constant.isPassportPhoto && passportData?.image == null) {
                            // 当前设置读取照片,但是返回照片数据为空,清空从服务端获取到的数据重新解码
                            passportData = null
                        }
                        if (isOpenLocalCache) {
                            // A cache hit needs all three MRZ fields to match the previous result;
                            // the reported duration then runs from readStartTime to now.
                            if (passportData?.documentNumber == documentNumber
                                && passportData?.dateOfBirth == dateOfBirth
                                && passportData?.dateOfExpiry == dateOfExpiry
                            ) {
                                // 当前设置进行本地缓存 && 当前护照/通行证信息相同 -> 显示上次读卡数据
                                val startTime = SystemClock.elapsedRealtime()
                                asyncStartTime = startTime
                                val distime = startTime - readStartTime
                                passportData?.duration = distime
                                if (!Constant.isPassportPhoto) {
                                    passportData?.headBitmap = null
                                }
                                notifyState(StatusCode.READCARD_SUCCESS.code, "")
                                handler.post(PassportSuccessRunnable(this))
                                if (!readPaused) {
                                    restartReading()
                                } else {
                                    ready = true
                                }
                                return@Runnable
                            } else {
                                // 护照/通行证信息不同 -> 清空数据重新解码
                                passportData = null
                            }
                        } else {
                            // 未进行本地缓存
                            passportData = null
                        }
                        // 发起解码
                        idCardData = null
                        passportData = null
                        LogUtils.i(logTag, "")
                        // Reconnects when no token is stored, no socket start time exists, or the
                        // socket started more than 3 * 60 * 1000 = 180000 ms ago. Otherwise the
                        // existing socket is reused and the decode starts directly.
                        if (SpManager.token == "" || socketStartTime == 0L || (SystemClock.elapsedRealtime() - socketStartTime) > (3 * 60 * 1000)) {
                            // token 为空或已过期，重新连接
                            SpManager.token = ""
                            SocketManager.connect(this)
                            return@Runnable
                        }
                        onReadSuccess()
                    } else {
                        passportData = null
                        LogUtils.i("readcard", "" + "发送寻卡指令")
                        notifyState(
                            StatusCode.FIND_CARD_START.code,
                            StatusCode.FIND_CARD_START.msg
                        )
                        // Card finding first tries the ID-card UID command and asks for a 24-byte
                        // reply; if nothing comes back, it falls back to the IC-card command.
                        BleFXYLManager.init.sendCCAPDUData(LocalCmd.Cmd_Uid, true)
                        val bytes = BleFXYLManager.init.receiveCCData(24, 300, false)
                        if (bytes == null) {
                            // 未寻到身份证，尝试按 IC 卡寻卡
                            BleFXYLManager.init.sendCCAPDUData(LocalCmd.Cmd_ic, true)
                            val devRevUid = BleFXYLManager.init.receiveCCData(64, 300, false)
                            // When neither command answers, the failure path after the let block
                            // sets ready = true, so the read ends even in continuous mode.
                            if (devRevUid == null) {
                                notifyState(
                                    StatusCode.FIND_CARD_FAIL.code,
                                    StatusCode.FIND_CARD_FAIL.msg + ""
                                )
                                if (ready) {
                                    return@Runnable
                                }
                            }

                            devRevUid?.let {
                                // 指令错误
                                if (devRevUid[0] != LocalCmd.Cmd_ic_OK[0] ||
                                    devRevUid[1] != LocalCmd.Cmd_ic_OK[1]
                                ) {
                                    notifyState(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    notifyState(
                                        StatusCode.READCARD_FAILE.code,
                                        ""
                                    )
                                    ready = true
                                    return@Runnable
                                } else {
                                    notifyState(
                                        StatusCode.FIND_CARD_SUCCESS.code,
                                        StatusCode.FIND_CARD_SUCCESS.msg
                                    )
                                    // 响应第 4 字节为 UID 长度，其后为 UID
                                    val uidHex: String =
                                        BytesUtils.bytesToHexString(devRevUid)
                                    // In the hex string, the length byte sits at characters 6 to 8
                                    // and the UID starts at character 8. A length byte of 04
                                    // selects characters 8 to 16, the four bytes that follow it.
                                    val snLen = BytesUtils.hexToDec(
                                        uidHex.subSequence(6, 8).toString()
                                    )

                                    val substring = uidHex.subSequence(
                                        8,
                                        8 + snLen * 2
                                    ).toString()
                                    uuid = substring

                                    icCardType = StatusCode.CARD_IC.code

                                    notifyState(
                                        StatusCode.READCARD_SUCCESS.code,
                                        "其他类型卡类型，解码完成"
                                    )
                                    // IC-card results go out through MSG_IC_CARD_SUCCESS on the
                                    // handler, and the reader goes idle even in continuous mode.
                                    handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                    ready = true
                                    return@Runnable
                                }
                            }
                            notifyState(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            notifyState(
                                StatusCode.READCARD_FAILE.code,
                                ""
                            )
                            ready = true
                            return@Runnable
                        }

                        Constant.count = 0L
                        if (ready) return@Runnable
                        // Same two-byte status check as for IC cards, this time against
                        // Cmd_Uid_OK.
                        if (bytes[0] != LocalCmd.Cmd_Uid_OK[0] ||
                            bytes[1] != LocalCmd.Cmd_Uid_OK[1]
                        ) {
                            // 指令错误
                            notifyState(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            notifyState(
                                StatusCode.READCARD_FAILE.code,
                                ""
                            )
                            ready = true
                            return@Runnable
                        }

                        // The card UID is the 8 bytes after the status, kept as 16 hex characters
                        // in uuid; it is the key for the cache check below.
                        val data = ByteArray(8)
                        System.arraycopy(bytes, 2, data, 0, data.size);
                        val sn = BytesUtils.bytesToHexString(data)
                        uuid = sn
                        Constant.count = 0L
                        LogUtils.i("readcard", "" + uuid)
                        readStartTime = SystemClock.elapsedRealtime()

                        notifyState(
                            StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg + ""
                        )
                        notifyState(StatusCode.READCARD_START.code, "")
                        val isOpenLocalCache = Constant.isOpenLocalCache
                        if (isOpenLocalCache) {
                            // A cache hit needs only the same uuid. The stored result is sent
                            // again through MSG_READ_IDCARD, with distime counted from the
                            // readStartTime set just above, so it covers only the time since the
                            // card was found.
                            if (idCardData?.uuid == uuid) {
                                // 当前设置进行本地缓存 && 当前身份证信息相同 -> 显示上次读卡数据
                                val startTime = SystemClock.elapsedRealtime()
                                asyncStartTime = startTime
                                val distime = startTime - readStartTime
                                idCardData?.distime = distime
                                notifyState(StatusCode.READCARD_SUCCESS.code, "")

                                handler.sendEmptyMessage(MSG_READ_IDCARD)

                                if (!readPaused) {
                                    restartReading()
                                } else {
                                    ready = true
                                }
                                return@Runnable
                            }
                        }
                        idCardData = null
                        // restartReading sets socketTries to zero, and it is raised before each
                        // connect. One read therefore makes at most four connection attempts
                        // (values 1 to 4) before the fifth pass reports SOCKET_SYS_CODE.
                        if (socketTries > 3) {
                            // 重试次数超过 3 次
                            LogUtils.i(logTag, "")
                            notifyState(
                                StatusCode.READCARD_FAILE.code,
                                StatusCode.SOCKET_SYS_CODE.code.toString() + ""
                            )
                            if (!readPaused) {
                                restartReading()
                            } else {
                                ready = true
                            }
                            return@Runnable
                        }
                        socketTries++
                        LogUtils.i(logTag, "")
                        // 重接socket
                        SocketManager.connect(this)
                    }
                } catch (e: Exception) {
                    // An unexpected error in the task passes its message to the listener, then
                    // ends or restarts the read depending on readPaused.
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        "" + e.message
                    )
                    LogUtils.e(logTag, "" + e.message)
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
     * true means no read is in progress (idle or stopped), not that the device is connected.
     */
    override fun isAvailable(): Boolean {
        return ready
    }

    /**
     * The Bluetooth path is used only when isF4Hardware() is true and the channel is connected,
     * with outTime 350; otherwise the base class handles the exchange.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return if (isF4Hardware() && ChannelInstance.isConnected()) {
            BleFXYLManager.init.sendAPDUWithReturn(
                data,
                256,
                350,
                false
            )
        } else {
            super.transceive(data)
        }
    }

    /**
     * 发送指令并读取返回信息
     * @param apdu 发送指令
     * @param outTime 超时时间
     * @return Card 返回的数据
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        // Unlike transceive, there is no fallback: without F4 hardware or a live channel the
        // caller gets null.
        return if (isF4Hardware() && ChannelInstance.isConnected()) {
            BleFXYLManager.init.sendAPDUWithReturn(
                apdu,
                256,
                outTime,
                false
            )
        } else {
            null
        }
    }

    /**
     * Stores the service endpoint and client identity, then asks the reader for its hardware
     * number and reports the outcome through initListener.
     */
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // An empty ip or a zero port leaves the previously stored endpoint unchanged.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // Clearing the token forces the next passport read to reconnect, because cancelPending
        // treats an empty token as expired.
        SpManager.token = ""
        SpManager.appid = appid
        val reqCode: Int
        var reqMsg: String
        if (ChannelInstance.isConnected()) {

            // An empty command is sent and a 17-byte reply requested. At least 6 bytes must come
            // back, and those 6 bytes, as 12 hex characters, become the hardware number.
            BleFXYLManager.init.sendCCAPDUData(byteArrayOf())
            val hardwareReply = BleFXYLManager.init.receiveCCData(17, 1000, false)
            if (hardwareReply != null && hardwareReply.size >= 6) {
                val hardwareNumber = BytesUtils.bytesToHexString(hardwareReply.copyOfRange(0, 6))
                Constant.hardwareNumber = hardwareNumber
                // SNH joins the three parts with '&', so it reads appid, then the 12 hex
                // characters, then the device id.
                Constant.SNH = appid + "&" + hardwareNumber + "&" + deviceId
                SpManager.SNH = Constant.SNH
                SpManager.hardwareNumber = hardwareNumber
                reqCode = StatusCode.ININ_OK.code
                reqMsg = "${StatusCode.ININ_OK.msg}"
            } else {
                reqCode = StatusCode.ININ_FAILE.code
                reqMsg = "${StatusCode.ININ_FAILE.msg}"
            }
        } else {
            reqCode = StatusCode.ININ_FAILE.code
            reqMsg = "${StatusCode.ININ_FAILE.msg},请检查蓝牙设备是否连接成功"
        }
        initListener.onResponse(reqCode, reqMsg)
    }


    /**
     * Starts a fresh read cycle unless the reader was stopped. Retry counters and uuid are reset,
     * and cancelPending(false) clears the card caches before queueing the find task.
     */
    override fun restartReading() {
        LogUtils.i(logTag, "")
        try {
            if (ready) {
                // 已停止读卡
                return
            }
            requestData = ""
            socketTries = 0
            findCardTries = 0
            uuid = ""
            cancelPending(false)
        } catch (e: Exception) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e(logTag, "" + e.message)
            restartReading()
        }
    }

    /**
     * 释放读卡资源
     */
    override fun readCardReleaseDestory() {
        // Drops the cached ID-card and passport results and forgets the stored Bluetooth address,
        // so a later read cannot reuse an earlier result.
        idCardData = null
        passportData = null
        listener = null
        SpManager.bluetoothAddress = ""
        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }
        BleFXYLManager.init.disConnectBtDevice()
    }

    /**
     * 停止读卡
     */
    override fun readCardStop() {
        LogUtils.i(logTag, "")
        // Setting ready = true makes queued tasks return early and lets readPassive accept a new
        // call.
        reading = false
        ready = true
        listener = null
        SocketManager.close()
        val task = pendingTask
        if (task != null && !task.isDone) {
            task.cancel(true)
        }
        notifyState(StatusCode.READCARD_READING.code, "读卡关闭成功")
        BleFXYLManager.init.disConnectBtDevice()
    }
}
