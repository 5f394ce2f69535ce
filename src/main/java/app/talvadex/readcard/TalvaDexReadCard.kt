/*
 * Runs a passport read as a relay between a card link and a remote decoding service reached
 * through SocketManager, and reports progress and results to a ReadCardListener on the main
 * thread. A read begins when the socket reports ready: onSocketOK logs in if no token is cached
 * and then calls startReading, which subclasses supply. readPassportViaSocket sends the MRZ and
 * CAN values, then answers the service's card requests through an ApduTransceiver until a result
 * arrives. readPassportDataGroups first fetches data groups through the transceiver and uploads
 * them, then answers further requests the same way. Both share passportData, startTime and a 12000
 * ms limit, and both end in notifyStatus or finishReading, which post to uiHandler; the other
 * NfcReader overrides forward to NfcReader's defaults, return fixed values or are empty.
 */
package app.talvadex.readcard

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.card.config.CardSerialReader
import app.holder.NfcReader
import app.readcard.request.ReadCardRequestBuilder
import app.readcard.request.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.Util
import org.jmrtd.protocol.DESedeSecureMessagingWrapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 护照读取逻辑
 */
open class TalvaDexReadCard : SocketDataListener, NfcReader {
    private val logTag = "TalvadexReadCardParent"
    var readStatus = 0
    /**
     * Cleared at the start of each read and set only from a resultOk message. uiHandler reads it
     * when message 1001 is handled, not when that message is posted.
     */
    var passportData: TalvaDexData? = null
    /**
     * These four values are read as they stand when a read starts. readPassportViaSocket sends all
     * four, while readPassportDataGroups builds its key from the three MRZ fields only.
     */
    var documentNumber: String = ""
    var dateOfBirth: String = ""
    var dateOfExpiry: String = ""
    var canNumber: String = ""

    /**
     * In this class it is called only from uiHandler, so its callbacks run on the main thread.
     */
    var readCardListener: ReadCardListener? = null

    /**
     * Reset at the start of each read. The 12000 ms loop limit and the reported duration are both
     * measured from it on the elapsedRealtime clock, which does not jump with wall-clock changes.
     */
    var startTime: Long = SystemClock.elapsedRealtime()
    @Volatile
    open var pendingTask: Future<*>? = null
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posted to from the reading thread and handled on the main looper. 1001 delivers
     * passportData, 1002 and 1003 close the socket, and 1005 carries a status code and text packed
     * by notifyStatus. Returning false lets the Handler's own handleMessage run as well.
     */
    val uiHandler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1001 -> passportData?.let { data -> readCardListener?.onReadPassportSuccess(data) }
            1002, 1003 -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.close()
            }
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // In this class, notifyStatus is the only sender of 1005, and it always sets the
                // text.
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        false
    }
    @Volatile
    var stopRequested = true

    override fun readCardIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        // This and the other card-entry overrides forward unchanged to NfcReader's default through
        // super<NfcReader>, which names the interface explicitly.
        super<NfcReader>.readCardIntent(context, intent, readCardListener)
    }

    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super<NfcReader>.readCardIntentWithCan(context, intent, canNumber, readCardListener)
    }

    override fun readCardIntentWithMrz(
        context: Context, intent: Intent, documentNumberStr: String,
        dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        super<NfcReader>.readCardIntentWithMrz(
            context, intent, documentNumberStr, dateOfBirthStr,
            dateOfExpiryStr, readCardListener
        )
    }

    override fun readPassiveWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}


    override fun readCardTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        super<NfcReader>.readCardTag(context, tag, readCardListener)
    }

    override fun readCardTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        super<NfcReader>.readCardTagWithCan(context, tag, canNumber, readCardListener)
    }

    override fun readCardTagWithMrz(
        context: Context, tag: Tag, documentNumberStr: String,
        dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        super<NfcReader>.readCardTagWithMrz(
            context, tag, documentNumberStr, dateOfBirthStr,
            dateOfExpiryStr, readCardListener
        )
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        super<NfcReader>.readCard(context, readCardListener)
    }

    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        super<NfcReader>.readPassive(context, readCardListener)
    }

    override fun openReader() {}
    override fun closeReader() {}

    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener,
    ) {
        // Forwards context, appid, device, ip and initListener; baudrate and port are not passed
        // on.
        super<NfcReader>.initReaderWithDevice(context, appid, device, ip, initListener)
    }


    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super<NfcReader>.initReaderNet(context, appid, ip, initListener)
    }

    override fun isAvailable(): Boolean {
        return false
    }

    override fun resumeReading() {}

    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return null
    }

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        //没有处理
    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        //没有处理
    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    override fun checkFP(index: Byte, timeout: Long) {
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
    }

    override fun resetDevice() {
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    open fun readPassportViaSocket(apduTransceiver: ApduTransceiver) {
        // Clearing passportData first means any exit before a resultOk message ends in the failure
        // status after the loop, whether by break, timeout, stop or error.
        passportData = null
        startTime = SystemClock.elapsedRealtime()
        try {
            // jMap is reused for every outgoing message and cleared before each reply, so no key
            // from one message carries into the next.
            val jMap: MutableMap<String, Any?> = HashMap()

            // The opening message carries the MRZ fields, the CAN and the photo flag; the service
            // answers with the work requests handled in the loop.
            jMap["type"] = MsgTypeEnums.startTalvadex.typeName
            jMap["documentNumberStr"] = documentNumber
            jMap["dateOfBirthStr"] = dateOfBirth
            jMap["dateOfExpiryStr"] = dateOfExpiry
            jMap["canNumberStr"] = canNumber
            jMap["isPassportPhoto"] = Constant.isPassportPhoto
            jMap["decodePhotoType"] = 2
            jMap["token"] = SpManager.token
            // sdkCode is added only when getCardTypeCode returns a value, and the same rule holds
            // for every message sent below.
            ReadCardRequestBuilder.getCardTypeCode()?.let {
                jMap["sdkCode"] = it
            }
            // If serialization fails, the empty string is still sent.
            val send = try {
                JsonUtils.gson.toJson(jMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            SocketManager.sendMsg(send)

            // finished becomes true on resultOk, resultFail or any exception. Otherwise the loop ends
            // only by break, by stopRequested or after 12000 ms from startTime.
            var finished = false
            do {
                // readResponse is called once per pass. A continue inside this do-while jumps to
                // the while condition, so empty or unparseable replies still count against the
                // stop flag and the time limit.
                val data = SocketManager.readResponse()
                if (data.isEmpty()) {
                    continue
                }
                try {
                    val pd: SDKMsgBean? = try {
                        JsonUtils.gson.fromJson(data, SDKMsgBean::class.java)
                    } catch (e: Exception) {
                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                        null
                    }
                    if (pd == null) {
                        continue
                    }
                    //返回失败，结束读取
                    if (!pd.msg.isNullOrEmpty()) {
                        if (pd.msg.isTokenExpired() ||
                            pd.msg.isBusy() ||
                            pd.msg.isOutTime()
                        ) {
                            LogUtils.e(logTag, "护照解码异常: ---> ${pd.msg}")
                            break
                        }
                    }

                    //返回失败，结束读取
                    if (!pd.code.isNullOrEmpty()) {
                        if (pd.code != "00") {
                            LogUtils.e(logTag, "护照解码异常: ---> ${pd.msg}")
                            break
                        }
                    }
                    //执行读卡命令
                    if (pd.type == MsgTypeEnums.sendApdu.typeName) {
                        val data = pd.data
                        val data02 = apduTransceiver.transmit(data, 0)
                        if (data02 != null) {
                            jMap.clear()
                            jMap["type"] = MsgTypeEnums.apduResponse.typeName
                            jMap["uid"] = pd.uid
                            jMap["data"] = data02
                            jMap["token"] = SpManager.token
                            ReadCardRequestBuilder.getCardTypeCode()?.let {
                                jMap["sdkCode"] = it
                            }
                            val send2 = try {
                                JsonUtils.gson.toJson(jMap)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                ""
                            }
                            SocketManager.sendMsg(send2)
                        }

                    } else if (pd.type == MsgTypeEnums.talvaDexKeySeed.typeName) {//返回key
                        // 无需处理
                    } else if (pd.type == MsgTypeEnums.startTalvaDexImage2.typeName) {
                        // p1 times only this batch, for the log line in the finally block.
                        val p1 = SystemClock.elapsedRealtime()
                        val responses: MutableList<ByteArray?> = ArrayList()

                        try {
                            // An empty entry or a null response gives a null answer, so each
                            // answer keeps its request's position. The finally block replies with
                            // whatever was collected, even after an exception.
                            val dataAll = pd.dataMulti
                            dataAll?.forEach {
                                responses.add(if (it.isNotEmpty()) apduTransceiver.transmit(it, 0) else null)
                            }

                        } catch (e: java.lang.Exception) {
                            LogUtils.e(logTag, "startTalvaDexImage2 照片解码异常 ---> ${e.message}")
                        } finally {
                            LogUtils.e(logTag, "=======读取护照照片耗时：" + (SystemClock.elapsedRealtime() - p1) + "ms}")

                            jMap.clear()
                            jMap["type"] = MsgTypeEnums.apduResponseMulti.typeName
                            jMap["uid"] = pd.uid
                            jMap["dataMulti"] = responses
                            jMap["token"] = SpManager.token
                            ReadCardRequestBuilder.getCardTypeCode()?.let {
                                jMap["sdkCode"] = it
                            }
                            val send2 = try {
                                JsonUtils.gson.toJson(jMap)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                ""
                            }
                            SocketManager.sendMsg(send2)
                        }

                    } else if (pd.type == MsgTypeEnums.startTalvaDexImage.typeName) {
                        // Starts empty and is replaced only after the head and body reads below,
                        // so a failed status or a thrown exception sends an empty data array from
                        // the finally block.
                        var resultData: ByteArray = ByteArray(0)

                        try {
                            val cmd =
                                BytesUtils.hexStringToBytes("00A4020C020102")
                            // The ENC and MAC keys are both derived from the seed in pd.data, and
                            // pd.ssc supplies the starting send sequence counter. The wrapper
                            // advances that counter on each wrap and unwrap, so every command must
                            // be wrapped, sent and unwrapped one at a time in this order.
                            val encKey = Util.deriveKey(pd.data, Util.ENC_MODE)
                            val macKey = Util.deriveKey(pd.data, Util.MAC_MODE)
                            val wrap = DESedeSecureMessagingWrapper(
                                encKey, macKey, 0x10000,
                                false, pd.ssc
                            )

                            val mCommand = wrap.wrap(CommandAPDU(cmd))
                            val apdu = apduTransceiver.transmit(mCommand.bytes, 0)
                            val response = wrap.unwrap(ResponseAPDU(apdu))
                            // Only a 0x9000 status goes on to the reads; any other status leaves
                            // resultData empty.
                            if (response.sw == 0x9000) {
                                val byte1 = ByteArrayOutputStream()
                                val read =
                                    wrap.wrap(CommandAPDU(BytesUtils.hexStringToBytes("00B0000008")))
                                val response0 =
                                    wrap.unwrap(ResponseAPDU(apduTransceiver.transmit(read.bytes, 0)))
                                // The head must be exactly 8 bytes and start with 0x75; it is kept
                                // as the start of the result.
                                if (response0.sw == 0x9000 && response0.data[0] == 0x75.toByte() && response0.data.size == 8) {
                                    byte1.write(response0.data)
                                    val lengthBytes = ByteArray(2)
                                    // Bytes 2 and 3 of the head are read as a big-endian length.
                                    // For 0x01 0xF4 the hex is "01F4", which gives 500.
                                    lengthBytes[0] = response0.data.copyOfRange(2, 4)[0]
                                    lengthBytes[1] = response0.data.copyOfRange(2, 4)[1]
                                    val lengthHex = BytesUtils.bytesToHexString(lengthBytes)
                                    val totalLength = BytesUtils.hexToDec(lengthHex)
                                    // bodyLength counts the bytes to read after the head, so the
                                    // loop starts at offset 8 and stops once hasRead reaches bodyLength.
                                    // A failed chunk also stops it early, leaving a partial
                                    // result.
                                    val bodyLength = totalLength - 0x4
                                    var index = bodyLength
                                    val dg = ByteArray(5)
                                    // 读数据值和偏移量的数据
                                    dg[0] = 0x00
                                    dg[1] = 0xB0.toByte()
                                    dg[2] = 0x00
                                    dg[3] = 0x08
                                    // 每次最多读取223字节
                                    dg[4] = 0xDF.toByte()
                                    var max = 0xDF
                                    var hasRead = 0
                                    var offset = 8
                                    // Worked example: a header length of 500 gives bodyLength 496, read
                                    // as 223 bytes at offset 8, 223 at 231 and 50 at 454. The
                                    // offset moves by the previous chunk's size, which is always
                                    // 223 except on the last read.
                                    do {
                                        if (hasRead > 0) {
                                            offset += max
                                        }
                                        // The offset is split into high and low bytes, so 454
                                        // becomes 0x01 and 0xC6.
                                        dg[2] = (offset shr 8 and 0xFF).toByte()
                                        dg[3] = (offset and 0xFF).toByte()
                                        index = bodyLength - hasRead

                                        // max only shrinks and never grows back, so the final read
                                        // asks for exactly the remaining bytes.
                                        if (index <= max) {
                                            max = index
                                        }

                                        dg[4] = max.toByte()
                                        // hasRead counts requested bytes, not received ones, so a
                                        // short but successful reply still advances the loop by
                                        // max.
                                        hasRead += max
                                        val dgapdu = CommandAPDU(dg)
                                        val outdgapdu = wrap.wrap(dgapdu)
                                        val indgapdu =
                                            apduTransceiver.transmit(outdgapdu.bytes, 0)
                                        val dgw = wrap.unwrap(ResponseAPDU(indgapdu))
                                        // A chunk without 0x9000 is not written, and the while
                                        // condition then stops the loop.
                                        if (dgw != null && dgw.sw == 0x9000) {
                                            byte1.write(dgw.data)
                                        }

                                    } while (bodyLength > hasRead && dgw != null && dgw.sw == 0x9000)


                                    resultData = byte1.toByteArray()

                                }

                            }

                        } catch (e: Exception) {
                            // 读取失败时发送空数据
                        } finally {
                            jMap.clear()
                            jMap["type"] = MsgTypeEnums.apduResponse.typeName
                            jMap["uid"] = pd.uid
                            jMap["data"] = resultData
                            jMap["token"] = SpManager.token
                            ReadCardRequestBuilder.getCardTypeCode()?.let {
                                jMap["sdkCode"] = it
                            }
                            val send2 = try {
                                JsonUtils.gson.toJson(jMap)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                ""
                            }
                            SocketManager.sendMsg(send2)
                        }

                    } else if (pd.type == MsgTypeEnums.resultOk.typeName) {
                        // finished is set before parsing. A resultOk whose msg fails to parse
                        // therefore still ends the loop, with passportData null and the failure
                        // status.
                        finished = true
                        passportData = try {
                            JsonUtils.gson.fromJson(pd.msg, TalvaDexData::class.java)
                        } catch (e: Exception) {
                            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                            null
                        }

                    } else if (pd.type == MsgTypeEnums.resultFail.typeName) {
                        // resultFail ends the loop with no data, which leads to the failure
                        // status.
                        finished = true
                        passportData = null
                    }
                } catch (e: Exception) {
                    // An exception anywhere in handling a message ends the loop, including a
                    // transmit failure in a sendApdu request, which has no try block of its own.
                    LogUtils.e(logTag, "解码异常01: ---> " + e.message)
                    finished = true
                }
                // 12秒内未读完或已停止，结束读卡
            } while (!finished && !stopRequested && (SystemClock.elapsedRealtime() - startTime) < 12000)

            // Reached after every loop exit; only a parsed resultOk gets past this check.
            if (passportData == null) {
                notifyStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            // duration covers the whole read from startTime, including the socket waits.
            passportData!!.duration = SystemClock.elapsedRealtime() - startTime
            finishReading()
        } catch (e1: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> " + e1.message)
            notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常，" + e1.message)
        }
    }

    //先读DG1 DG11 DG2
    open fun readPassportDataGroups(apduTransceiver: ApduTransceiver) {
        // Unlike readPassportViaSocket, the card's data groups are fetched through the transceiver
        // first and uploaded in one message. Only after that does the loop answer the service's
        // further requests.
        passportData = null
        startTime = SystemClock.elapsedRealtime()
        try {
            // The key is each MRZ field followed by the value checkDigit returns for it, in the
            // order document number, birth date, expiry date. It is sent as UTF-8 bytes in hex
            // after a fixed prefix.
            val documentNumber1 =
                documentNumber + CardSerialReader.holder.reader.checkDigit(documentNumber) +
                        dateOfBirth + CardSerialReader.holder.reader.checkDigit(dateOfBirth) +
                        dateOfExpiry + CardSerialReader.holder.reader.checkDigit(dateOfExpiry)
            // 获取开始MRZ信息
            val read =
                documentNumber1.toByteArray(Charset.forName("UTF-8"))
            val cmd01 = "AA1930" + BytesUtils.bytesToHexString(read)
            val cmd0 = BytesUtils.hexStringToBytes(cmd01)
            val response0 = apduTransceiver.transmit(cmd0, 500)
            val data = BytesUtils.bytesToHexString(response0)

            // The reply must match "AA01FE", ignoring letter case. Anything else closes the socket
            // and fails before any data group is read.
            if (data.uppercase() != "AA01FE") {
                SocketManager.close()
                notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
            var DG1file: ByteArray? = null
            passportData = null
            // 获取设置DG1信息
            try {
                val cmd11 = BytesUtils.hexStringToBytes("aa023101")

                // A null reply becomes an empty array. Indexing that array at -1 throws, and the
                // catch leaves DG1file null.
                val response1 = apduTransceiver.transmit(cmd11, 200) ?: ByteArray(0)

                // 最后一位是异或校验位
                var dg1Check: Byte = 0
                // Each data-group reply ends in a check byte equal to the XOR of all bytes before
                // it. For the reply 01 02 03, the XOR of 01 and 02 is 03, so it passes. The group
                // is the reply with its first 4 bytes and the check byte removed.
                for (index in 0 until response1.size - 1) {
                    dg1Check = (response1[index].toInt() xor dg1Check.toInt()).toByte()
                }
                // A DG1 check mismatch fails the whole read; a DG11 mismatch does not.
                if (dg1Check != response1[response1.size - 1]) {
                    notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "DG1和校验失败")
                    return
                }
                DG1file = response1.copyOfRange(4, response1.size - 1)
            } catch (e: java.lang.Exception) {
                // 赋值为空不影响后续流程
                DG1file = null
                passportData = null
            }

            // 获取设置受支持信息
            var DGFile11: ByteArray? = null

            // DG11 and DG2 are read only when DG1 was read, and a DG11 check mismatch just leaves
            // DGFile11 null.
            if (DG1file != null) {
                try {
                    val cmd11 = BytesUtils.hexStringToBytes("aa02310B")
                    val response1 = apduTransceiver.transmit(cmd11, 200) ?: ByteArray(0)

                    // 最后一位是异或校验位
                    var dg11Check: Byte = 0
                    for (index in 0 until response1.size - 1) {
                        dg11Check = (response1[index].toInt() xor dg11Check.toInt()).toByte()
                    }
                    if (dg11Check == response1[response1.size - 1]) {
                        DGFile11 = response1.copyOfRange(4, response1.size - 1)
                    }
                } catch (e: java.lang.Exception) {
                    // 赋值为空不影响后续流程
                    DGFile11 = null
                }
            }
            var DG2file: ByteArray? = null
            try {
                // DG2 is fetched only when Constant.isPassportPhoto is set, with a 10000 ms
                // timeout. Its last byte is stripped without being checked, and a reply shorter
                // than 5 bytes makes copyOfRange throw, leaving DG2file null.
                if (Constant.isPassportPhoto && DG1file != null) {
                    val cmd02 = "aa023102" //护照读取命令
                    val cmdData = BytesUtils.hexStringToBytes(cmd02)

                    val response2 = apduTransceiver.transmit(cmdData, 10000) ?: byteArrayOf()
                    DG2file = response2.copyOfRange(4, response2.size - 1)
                }
            } catch (e: Exception) {
                LogUtils.e(logTag, "DG2File ERROR---> ${e.message}")
                DG2file = null
            }

            val jMap: MutableMap<String, Any?> = HashMap()
            jMap["type"] = MsgTypeEnums.startTalvadexDG.typeName
            // Missing groups are sent as empty arrays, so the message always has all three keys.
            jMap["dg1"] = DG1file ?: ByteArray(0)
            jMap["dg11"] = DGFile11 ?: ByteArray(0)
            jMap["dg2"] = DG2file ?: ByteArray(0)
            jMap["token"] = SpManager.token
            ReadCardRequestBuilder.getCardTypeCode()?.let {
                jMap["sdkCode"] = it
            }
            val send = try {
                JsonUtils.gson.toJson(jMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            // Messages from this method end with a newline, unlike those from
            // readPassportViaSocket.
            SocketManager.sendMsg("${send}\n")

            // This loop ends only on a result, an exception, a failing msg or code, a transmit
            // failure, or after 12000 ms; stopRequested is not checked here.
            var finished = false
            do {
                // There is no empty-reply check here. A reply that parses to null is skipped by
                // continue, which jumps to the while condition.
                val data = SocketManager.readResponse()
                try {
                    val pd: SDKMsgBean? = try {
                        JsonUtils.gson.fromJson(data, SDKMsgBean::class.java)
                    } catch (e: Exception) {
                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                        null
                    }
                    if (pd == null) {
                        continue
                    }

                    //返回失败，结束读取
                    if (!pd.msg.isNullOrEmpty()) {
                        if (pd.msg.isTokenExpired() ||
                            pd.msg.isBusy() ||
                            pd.msg.isOutTime()
                        ) {
                            LogUtils.e(logTag, "护照解码异常: ---> ${pd.msg}")
                            break
                        }
                    }

                    //返回失败，结束读取
                    if (!pd.code.isNullOrEmpty()) {
                        if (pd.code != "00") {
                            LogUtils.e(logTag, "护照解码异常: ---> ${pd.msg}")
                            break
                        }
                    }
                    //执行读卡命令
                    if (pd.type == MsgTypeEnums.sendApdu.typeName) {
                        // Only sendApdu, resultOk and resultFail are handled here; other types are
                        // ignored until the next reply. A transmit exception breaks out with
                        // passportData still null, which gives the failure status.
                        val data = pd.data
                        var data02: ByteArray?
                        try {
                            data02 = apduTransceiver.transmit(data, 0)
                        } catch (e: java.lang.Exception) {
                            break
                        }
                        if (data02 != null) {
                            jMap.clear()
                            jMap["type"] = MsgTypeEnums.apduResponse.typeName
                            jMap["uid"] = pd.uid
                            jMap["data"] = data02
                            jMap["token"] = SpManager.token
                            ReadCardRequestBuilder.getCardTypeCode()?.let {
                                jMap["sdkCode"] = it
                            }
                            val send2 = try {
                                JsonUtils.gson.toJson(jMap)
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                ""
                            }
                            SocketManager.sendMsg("${send2}\n")
                        }

                    } else if (pd.type == MsgTypeEnums.resultOk.typeName) {
                        passportData = try {
                            JsonUtils.gson.fromJson(pd.msg, TalvaDexData::class.java)
                        } catch (e: Exception) {
                            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                            null
                        }
                        finished = true

                    } else if (pd.type == MsgTypeEnums.resultFail.typeName) {
                        passportData = null
                        finished = true
                    }
                } catch (e: Exception) {
                    // 异常时结束读取
                    finished = true
                }
                // 12秒内未读完，结束读卡
            } while (!finished && (SystemClock.elapsedRealtime() - startTime) < 12000)

            if (passportData == null) {
                notifyStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            passportData!!.duration = SystemClock.elapsedRealtime() - startTime
            finishReading()
        } catch (e1: java.lang.Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> ${e1.message}")
            notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常，${e1.message}")
        }
    }

    //完成
    fun finishReading() {
        // Closes the socket, then posts the success status and message 1001 to the same
        // main-looper handler with no delay. onReadCardState therefore runs before
        // onReadPassportSuccess.
        SocketManager.close()
        notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        uiHandler.sendEmptyMessage(1001)
    }

    //读取中的停止
    override fun readCardStop() {
        // readPassportViaSocket sees the flag at its next loop check.
        stopRequested = true
        SocketManager.close()
    }

    override fun readCardReleaseDestory() {}

    fun notifyStatus(code: Int, string: String) {
        LogUtils.i(logTag, "------------状态信息：" + string)
        // Message.obtain reuses a pooled message. The code and text travel in a Bundle under the
        // keys uiHandler reads, so the listener gets them on the main thread.
        val message = Message.obtain()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        message.data = bundle
        uiHandler.sendMessage(message)
    }

    /**
     * Carries raw command bytes to the card and returns its reply or null. The timeout is passed
     * through unchanged: 0 for commands the service relays, and 200, 500 or 10000 for the
     * data-group commands here.
     */
    interface ApduTransceiver {
        /**
         * 采用本地读卡的 apdu指令，转交APP进行发送，并返回响应
         */
        fun transmit(apdu: ByteArray, timeout: Int): ByteArray?
    }

    override fun onSocketReadError() {
        // The socket callbacks only post a failure status; they neither close the socket nor
        // change stopRequested.
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket读取异常")
    }

    override fun onSocketWriteError() {
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket写入异常")
    }

    override fun onSocketOK() = loginThen { startReading() }

    /** Logs in on the open socket when needed, then runs read; SocketManager.bindReader passes the relay itself. */
    fun loginThen(read: () -> Unit) {

        // With no cached token, a login request built from the device id is sent, and
        // SocketManager.login supplies the success flag and message. A cached token is taken as
        // logged in without checking.
        val pair = if (SpManager.token.isEmpty()) {
            SocketManager.sendMsg(ReadCardRequestBuilder.buildLoginData(SpManager.deviceId))
            SocketManager.login()
        } else {
            Pair(true, "")
        }

        if (pair.first) {
            read()
        } else {
            // On failure the socket is closed and the message is reported. stopRequested is also
            // set, so a running readPassportViaSocket loop stops at its next check.
            SocketManager.close()
            notifyStatus(StatusCode.READCARD_FAILE.code, "读卡失败，${pair.second}")
            stopRequested = true
        }
    }

    override fun onSocketError(type: Int) {
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket异常")
    }

    // 由子类实现
    open fun startReading() {
        // Subclasses override this to begin a read once the socket is ready and login has
        // succeeded; this base version throws.
        throw NullPointerException()
    }

}
