/*
 * Reads identity documents by having overridable hooks fill raw sector buffers (sectors 3 to 6),
 * uploading those bytes to a decoding server through SocketManager, and turning the reply into an
 * IdCardData or TalvaDexData for a ReadCardListener. Blocking socket work runs off the main
 * thread. Results and state notices reach the listener through a main-looper handler keyed by the
 * MSG_* codes. Before most blocking reads a delayed timeout message is queued that closes the
 * socket, and it is removed once the read returns. Failures either call cancelPending or close the
 * socket and then restart reading or only mark the reader ready, depending on readPaused. The
 * NfcReader entry points either forward to NfcReaderDefaults or have empty bodies.
 */
package app.holder

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import card.reader.sam.usb.CardProtocol
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import app.readcard.request.ReadCardRequestBuilder
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The open hooks (onReadSuccess, onReadFinished, onServerResponse, restartReading, onSectorRead)
 * and cancelPending do nothing here beyond clearing messages, so the reading flow below does only
 * what an override adds.
 */
open class ReadCardBase : NfcReader, SocketDataListener, PBOCUtil.TransceiveApdu {
    /**
     * pbocUtil is constructed with this object as its TransceiveApdu, so any APDU exchanged
     * through it gets this empty reply unless a subclass overrides it.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return byteArrayOf()
    }

    /**
     * Uses the simple name of ReadCardBase itself, not of the runtime subclass, so subclasses log
     * under the same tag. The fallback applies only when simpleName is null.
     */
    @JvmField
    protected val logTag: String = ReadCardBase::class.simpleName ?: "ReadCardParent"

    /**
     * Start of the current read on the elapsedRealtime clock. handleIdCardResult stores now minus
     * this as distime. For example, a start at 10000 ms and a result at 10850 ms give 850 ms. If
     * it stays 0, the difference is the whole uptime since boot.
     */
    @Volatile
    var readStartTime = 0L
    private val startTime = SystemClock.elapsedRealtime()

    /**
     * Raw bytes of sectors 3 to 6, marked volatile so a write made on one thread is seen by
     * another. isSectorReadable validates them against LocalCmd.CMD_READ_LENGTH, and
     * sendMergedDataToServer concatenates them into one packet.
     */
    @Volatile
    var sector3Data: ByteArray? =
        null
    @Volatile var sector4Data: ByteArray? = null
    @Volatile var sector5Data: ByteArray? = null
    @Volatile var sector6Data: ByteArray? = null

    var context: Context? = null
    var intent: Intent? = null
    var tag: Tag? = null
    /**
     * Holds the last decoded passport. The handler delivers it on MSG_READ_IDCARD only while
     * passportMode is true.
     */
    var passportData: TalvaDexData? = null
    /**
     * Holds the last decoded ID card. handleIdCardResult sets it to null on any rejected result,
     * so a later MSG_READ_IDCARD cannot deliver stale data.
     */
    var idCardData: IdCardData? = null
    /**
     * Request sent by sendRequestAndDecode. When it is null or empty, that method returns
     * silently, with no state notice and no retry.
     */
    var requestData: String? = ""
    var listener: ReadCardListener? = null
    @Volatile var pendingTask: Future<*>? = null
    @Volatile var findCardTries = 0
    @Volatile var socketTries = 0

    var dateOfBirth = ""
    /**
     * Set on the elapsedRealtime clock in onSocketOK once the token check passes, just before
     * onReadSuccess runs.
     */
    var socketStartTime: Long = 0L

    /**
     * Gates the sector reading and upload steps: every stage checks it and stops once it is false.
     * readAllSectors sets it to true, and the failure paths in readAllSectorsFirstTime clear it.
     */
    @Volatile var reading = false
    /**
     * Becomes true when a read ends while readPaused is set, in place of calling restartReading.
     */
    @Volatile var ready = true
    /**
     * Selects the passport or ID-card branch in the handler and in onSocketOK.
     */
    @Volatile var passportMode = false

    // 置位后读卡结束不再自动重启读卡，只标记为就绪
    @Volatile var readPaused = false
    var documentNumber: String = ""
    var canNumber: String = ""
    var dateOfExpiry: String = ""
    /**
     * Copied into IdCardData.uuid on the non-async result path. It is also reported with
     * icCardType when MSG_IC_CARD_SUCCESS is handled.
     */
    var uuid = ""
    var icCardType = 0

    val pbocUtil = PBOCUtil(this)
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order.
     */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * Stamped on the elapsedRealtime clock in both result branches of handleIdCardResult, just
     * before the socket is closed.
     */
    var asyncStartTime: Long = 0L

    /**
     * Copied into each accepted IdCardData and logged at the start of sendRequestAndDecode.
     */
    var dn = ""

    /**
     * The what-codes are distinct values. MSG_SOCKET_TIMEOUT and MSG_READ_SOCKET both just close
     * the socket and differ only in which method schedules them.
     */
    companion object {
        const val MSG_READ_IDCARD = 1001
        const val MSG_READ_SOCKET = 1003
        const val MSG_SOCKET_TIMEOUT = 1002
        const val MSG_IC_CARD_SUCCESS = 1004
        const val MSG_READ_CARD_STATE = 1005
        const val MSG_READ_IDCARD_ASYN = 1006
    }

    /**
     * Bound to the main looper, so every listener callback below runs on the main thread while the
     * socket code blocks elsewhere. Every message returns true, and a code not listed is ignored.
     * clearMessages and cancelPending remove everything queued here, including undelivered results
     * and pending timeouts.
     */
    val handler =
        Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                when (msg.what) {
                    MSG_READ_IDCARD -> {
                        // passportMode decides which stored result is delivered. If the matching
                        // field is null, nothing is sent to the listener.
                        if (passportMode) {
                            passportData?.let { passport ->
                                LogUtils.i(
                                    "STEPTIME",
                                    "护照号：${passport.documentNumber} ， 头像bitmap是否正常：${passport.headBitmap != null}, 总耗时：${SystemClock.elapsedRealtime() - readStartTime}ms"
                                )
                                listener?.onReadPassportSuccess(passport)
                            }
                        } else {
                            // Logs only a shortened ID number. After the success callback,
                            // ReadCardUtils.idCardPhoto is handed the same card and listener.
                            idCardData?.let { idCard ->
                                LogUtils.i(
                                    "STEPTIME",
                                    "证件号：${TurnsUtils.getIDCardShort(idCard.id)} ， 头像bitmap是否正常：${idCard.bitmap != null}, 指纹数据长度：${idCard.fingerPrint.size} , 总耗时：${idCard.distime}ms"
                                )
                                listener?.onReadIDCardSuccess(idCard)
                                ReadCardUtils.idCardPhoto(idCard, listener)
                            }
                        }
                    }

                    // Queued with a delay before a blocking socket read and removed after the read
                    // returns, so it fires only if the read is still pending when the delay ends.
                    MSG_SOCKET_TIMEOUT -> {
                        SocketManager.close()
                    }

                    MSG_IC_CARD_SUCCESS -> {
                        LogUtils.i("readcard", "ic寻卡成功：$uuid")
                        listener?.onReadICCardSuccess(uuid, icCardType)
                    }

                    // Unpacks the Bundle keys "code" and "str" written by notifyState. The two
                    // must stay in sync.
                    MSG_READ_CARD_STATE -> {
                        val code = msg.data.getInt("code")
                        val str = msg.data.getString("str")
                        listener?.onReadCardState(code, str)
                    }

                    // Reads the keys "isSuccess", "msg" and "requestId" that the async branch of
                    // handleIdCardResult puts into the Bundle.
                    MSG_READ_IDCARD_ASYN -> {
                        LogUtils.i("STEPTIME", "总耗时：${idCardData?.distime}ms")
                        val isSuccess = msg.data.getBoolean("isSuccess")
                        val errMsg = msg.data.getString("msg")
                        val requestId = msg.data.getString("requestId")
                        listener?.onAsynResult(isSuccess, errMsg, requestId)
                    }
                    // Scheduled by sendRequestAndDecode with a 2000 ms delay around
                    // readSocketData.
                    MSG_READ_SOCKET -> {
                        SocketManager.close()
                    }
                }
                return true
            }
        })


    /**
     * Called from onSocketOK after checkAuth succeeds.
     */
    open fun onReadSuccess() {
    }

    /**
     * Called only after a success result message has been queued, never on the failure paths.
     */
    open fun onReadFinished() {
    }

    /**
     * A read error only reports state. It does not call cancelPending, unlike the write and
     * connect errors.
     */
    override fun onSocketReadError() {
        notifyState(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    override fun onSocketWriteError() {
        notifyState(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        cancelPending(true)
    }

    /**
     * Drops every queued message, including pending socket timeouts and results the listener has
     * not yet received.
     */
    open fun clearMessages() {
        handler.removeCallbacksAndMessages(null)
    }

    fun getLogTag(): String {
        return logTag
    }

    // 公共辅助方法
    open fun notifyState(code: Int, string: String) {
        // Listener delivery goes through the main-looper handler, so worker threads can call this.
        // The Bundle keys here must match the MSG_READ_CARD_STATE branch of the handler.
        LogUtils.i(logTag, "------------状态信息：$string")
        val message = Message.obtain()
        message.what = MSG_READ_CARD_STATE
        val data = Bundle()
        data.putInt("code", code)
        data.putString("str", string)
        message.data = data
        handler.sendMessage(message)
    }

    /**
     * This body ignores skipFindCard and only empties the handler queue. Many retry paths below
     * rely on whatever an override adds here.
     */
    open fun cancelPending(skipFindCard: Boolean) {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Central sink for a decoded card. A null card leads to a retry notice and cancelPending.
     * Otherwise the card is stamped with dn and distime, and then either the async requestId path
     * or the image-decoding path runs. Both paths close the socket, and afterwards restartReading
     * or ready = true follows. Any exception closes the socket, reports a failure and takes the
     * same restart-or-ready step.
     */
    fun handleIdCardResult(idCard: IdCardData?) {
        try {
            // This path returns before the restart logic at the end, so any further attempt
            // depends on cancelPending.
            if (idCard == null) {
                LogUtils.i("readcard", "---------------------------服务器解码异常:")
                notifyState(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
                cancelPending(true)
                return
            }
            this.idCardData = idCard
            idCard.dn = dn
            // distime is measured from readStartTime, so it covers the whole read and not only the
            // server round trip.
            this.idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
            // The async path applies only when both Constant.isAsyn and NativeUtils.isKey() are
            // true. It delivers a requestId through onAsynResult in place of the card itself.
            if (Constant.isAsyn && NativeUtils.isKey()) {
                asyncStartTime = SystemClock.elapsedRealtime()
                SocketManager.close()
                val requestId = this.idCardData?.requestId
                // Without a requestId the card is discarded and a failure is reported.
                // onReadFinished is not called, but the restart step below still runs.
                if (requestId.isNullOrEmpty()) {
                    this.idCardData = null
                    notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                } else {
                    notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)

                    // The keys must match the MSG_READ_IDCARD_ASYN branch of the handler. An
                    // absent requestId is written as an empty string.
                    val data = Bundle()
                    data.putBoolean("isSuccess", true)
                    data.putString("msg", StatusCode.READCARD_SUCCESS.msg)
                    data.putString("requestId", idCard.requestId ?: "")

                    val message =
                        Message.obtain().apply {
                            what = MSG_READ_IDCARD_ASYN
                            this.data = data
                        }
                    handler.sendMessage(message)
                    onReadFinished()
                    LogUtils.i("readcard", "解码完成：")
                }
            } else {
                // 设置UUID
                this.idCardData?.uuid = uuid

                // Server-side decode types use getBitmapNoDecode and every other type uses
                // getBitmap. Empty or null image bytes leave bitmap null.
                if (this.idCardData?.image?.isNotEmpty() == true) {
                    if (Constant.decodeImageType == DecodeImageType.SERVER_DECODE || Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER) {
                        this.idCardData?.bitmap = ImageUtil.getBitmapNoDecode(this.idCardData?.image)
                    } else {
                        this.idCardData?.bitmap = ImageUtil.getBitmap(this.idCardData?.image)
                    }
                } else {
                    this.idCardData?.bitmap = null
                }

                asyncStartTime = SystemClock.elapsedRealtime()
                SocketManager.close()
                // A card is accepted when no image is expected (NO_IMAGE) or a bitmap was
                // produced. With any other type, a missing bitmap rejects the card.
                if (Constant.decodeImageType == DecodeImageType.NO_IMAGE || this.idCardData?.bitmap != null) {
                    // 发送成功消息
                    notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    // The fingerprint templates are parsed before MSG_READ_IDCARD is queued, so
                    // fingerprintData is already set when the handler delivers the card on the
                    // main thread.
                    this.idCardData?.let { idCard ->
                        if (idCard.fingerPrint.isNotEmpty()) {
                            idCard.fingerPrintData = CardProtocol.parseFingerPrints(idCard.fingerPrint)
                        }
                    }
                    handler.sendEmptyMessage(MSG_READ_IDCARD)
                    onReadFinished()
                    LogUtils.i("readcard", "解码完成：")
                } else {
                    // The card is rejected with a photo error, and no success message is queued.
                    this.idCardData = null
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，照片解析错误")
                }
            }
            // 重启读卡
            if (!readPaused) {
                restartReading()
            } else {
                // While paused, only ready is set and no new read is started here.
                ready = true
            }
        } catch (ex: Exception) {
            // Catches failures anywhere above, including in image decoding. The code of
            // SOCKET_SYS_CODE is appended to the failure text.
            SocketManager.close()
            notifyState(StatusCode.READCARD_FAILE.code,
                "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
            if (!readPaused) {
                restartReading()
            } else {
                ready = true
            }
        }
    }

    /**
     * Receives a successful server reply that carries no idCard.
     */
    open fun onServerResponse(data: RepSocketData?) {

    }

    open fun restartReading() {

    }


    /**
     * Runs over USB HID. It writes Cmd_ic and requires the first two bytes of the 64-byte reply to
     * equal those of Cmd_ic_OK. It then writes 0x20 followed by the key bytes and requires a reply
     * starting with 0x20, 0x00. For example, a 6-byte key is sent as 7 bytes. Each failure posts
     * several state notices and returns false.
     */
    open fun authenticateKey(keyArray: ByteArray): Boolean {
        if (!Constant.OPEN_USB) {
            notifyState(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)
            return false
        } else {
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_ic)
            val msg = UsbHidDevice.instance.usbReadMsg(64)
            // A null reply or a mismatch in either byte counts as a failed card search.
            if (msg != null && msg[0] == LocalCmd.Cmd_ic_OK[0] && msg[1] == LocalCmd.Cmd_ic_OK[1]) {
                notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                UsbHidDevice.instance
                    .usbWriteMsg(
                        byteArrayOf(0x20) + keyArray
                    )
                val rmsg = UsbHidDevice.instance.usbReadMsg(64)
                if (rmsg != null && rmsg[0] == 0x20.toByte() && rmsg[1] == 0x00.toByte()) return true
                else {
                    // The unexpected reply is logged as hex before the key-failure notices are
                    // posted.
                    LogUtils.e("密钥返回：${BytesUtils.bytesToHexString(rmsg)}")
                    notifyState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                    notifyState(StatusCode.READCARD_FAILE.code, "密钥错误")
                }
            } else {
                notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                notifyState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            }
            return false
        }
    }

    /**
     * The prefix test is case-sensitive. For example, "F4A1" matches and "f4A1" does not.
     */
    fun isF4Hardware(): Boolean {
        return Constant.hardwareNumber.startsWith("F4")
    }


    /**
     * The error type is ignored: every connection error is reported the same way and passed to
     * cancelPending.
     */
    override fun onSocketError(type: Int) {
        notifyState(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        cancelPending(true)
    }

    /**
     * After the socket connects, checkAuth must succeed before onReadSuccess continues the read.
     * On failure, the socket is closed, the reason is reported, and the reader restarts or becomes
     * ready. In passport mode, socketStartTime is also stamped before the check, so it holds the
     * connect time even when the check fails.
     */
    override fun onSocketOK() {
        if (passportMode) {
            socketStartTime = SystemClock.elapsedRealtime()
            val result = checkAuth();
            if (result.first) {
                socketStartTime = SystemClock.elapsedRealtime()
                onReadSuccess()
            } else {
                SocketManager.close()
                notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，${result.second}")
                if (!readPaused) {
                    restartReading()
                } else {
                    ready = true
                }
            }
        } else {
            val result = checkAuth();
            if (result.first) {
                socketStartTime = SystemClock.elapsedRealtime()
                onReadSuccess()
            } else {
                SocketManager.close()
                notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，${result.second}")
                if (!readPaused) {
                    restartReading()
                } else {
                    ready = true
                }
            }
        }
    }

    /**
     * When the stored token is empty, this sends a login request built from the device id and
     * returns the result of SocketManager.login(). A non-empty token is accepted without
     * contacting the server. The second value of the pair is the error text used in the failure
     * notice.
     */
    fun checkAuth(): Pair<Boolean, String> {
        if (SpManager.token.length == 0) {
            SocketManager.sendMsg(
                ReadCardRequestBuilder.buildLoginData(
                    SpManager.deviceId
                )
            )
            return SocketManager.login()
        }
        return Pair(true, "")
    }

    /**
     * When all four sectors already pass isSectorReadable, they are uploaded as one merged packet.
     * Otherwise this sends a RESET_SAM request, reads each missing sector in the order 3 to 6
     * through onSectorRead, and finally calls cancelPending. The sectors read here are not
     * uploaded by this call; only a call that finds all four valid on entry sends them.
     */
    fun readAllSectors() {
        if (isSectorReadable(3) && isSectorReadable(4) && isSectorReadable(5) && isSectorReadable(6)) {
            // The early return happens before reading is set, so sendMergedDataToServer sends only
            // if reading was already true.
            sendMergedDataToServer()
            return
        }
        val send = ReadCardRequestBuilder.buildRequestJson(LocalCmd.Cmd_RESET_SAM, "RESET")
        // The non-null assertion throws if the builder returned null.
        SocketManager.sendMsg(send!!)
        reading = true
        LogUtils.e("----全扇区读卡数据----")
        var time = 0L;
        var startTime = SystemClock.elapsedRealtime()

        var longestSectorTime = 0;

        // Every stage re-checks reading, so the remaining sectors are skipped as soon as reading
        // becomes false.
        if (reading) {
            if (!isSectorReadable(3)) {
                onSectorRead(3)
                time += (SystemClock.elapsedRealtime() - startTime)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                LogUtils.e("11扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }
        if (reading) {
            if (!isSectorReadable(4)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(4)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                time += (SystemClock.elapsedRealtime() - startTime)
                LogUtils.e("12扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }
        if (reading) {
            if (!isSectorReadable(5)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(5)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                time += (SystemClock.elapsedRealtime() - startTime)
                LogUtils.e("13扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }

        if (reading) {
            if (!isSectorReadable(6)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(6)
                time += (SystemClock.elapsedRealtime() - startTime)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                LogUtils.e("21扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }
        LogUtils.e("读扇区总耗时 $time")


        // Reached with reading still true only after the sector pass, and it hands the attempt to
        // cancelPending.
        if (reading) cancelPending(true)
    }

    /**
     * Unlike readAllSectors, this does not set reading, so it does nothing but log unless reading
     * is already true. It first reads the missing sectors and checks the slowest single read. It
     * then walks sectors 3 to 6, uploading sectors 3 to 5 one by one. Sector 6 ends in
     * readFingerprintData, which delivers the card through handleIdCardResult.
     */
    fun readAllSectorsFirstTime() {
        LogUtils.e("第一次进入，直接先读取四个扇区数据")
        var longestSectorTime = 0;
        var time = 0L;
        var startTime = SystemClock.elapsedRealtime()

        if (reading) {
            if (!isSectorReadable(3)) {
                onSectorRead(3)
                time += (SystemClock.elapsedRealtime() - startTime)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                LogUtils.e("11扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }
        if (reading) {
            if (!isSectorReadable(4)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(4)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                time += (SystemClock.elapsedRealtime() - startTime)
                LogUtils.e("12扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }
        if (reading) {
            if (!isSectorReadable(5)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(5)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                time += (SystemClock.elapsedRealtime() - startTime)
                LogUtils.e("13扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }

        if (reading) {
            if (!isSectorReadable(6)) {
                startTime = SystemClock.elapsedRealtime()
                onSectorRead(6)
                time += (SystemClock.elapsedRealtime() - startTime)
                longestSectorTime = Math.max(longestSectorTime.toLong(), SystemClock.elapsedRealtime() - startTime).toInt()
                LogUtils.e("21扇区耗时 ${SystemClock.elapsedRealtime() - startTime}")
            }
        }

        LogUtils.e("读扇区总耗时 $time")

        // longestSectorTime holds the longest single sector read in ms. For example, reads of 120,
        // 400, 90 and 80 ms give 400, which is over 360, so the per-sector upload below is skipped
        // and the attempt is handed to cancelPending. The sector 3 time counts from method entry.
        if (longestSectorTime > 360 && reading) {
            cancelPending(true)
            return
        }

        // The range 3 until 7 covers sectors 3, 4, 5 and 6.
        for (sector in 3 until 7) {
            if (!reading) break
            LogUtils.i(
                "readcard",
                "当前解码进度=========================== readSQData: ${sector} ======= readData: ${reading} ===================="
            )

            // If a sector is still invalid at this point, it is read once more before upload.
            if (!isSectorReadable(sector)) {
                onSectorRead(sector)
            }

            if (reading) {
                LogUtils.i(
                    "readcard",
                    "当前解码进度===========================${sector + 1}==========================="
                )
                try {
                    if (reading) {
                        // Stays null when the sector's buffer is null or empty. For sector 6, only
                        // a non-empty buffer takes the fingerprint path.
                        var sectorData: ByteArray? = null

                        if (sector == 3 && sector3Data?.isNotEmpty() == true) {
                            sectorData = sector3Data
                        } else if (sector == 4 && sector4Data?.isNotEmpty() == true) {
                            sectorData = sector4Data
                        } else if (sector == 5 && sector5Data?.isNotEmpty() == true) {
                            sectorData = sector5Data
                        } else if (sector == 6 && sector6Data?.isNotEmpty() == true) {
                            // Sector 6 is the last pass, so continue ends the loop after the
                            // fingerprint upload and its result handling.
                            readFingerprintData()
                            continue
                        }

                        // A buffer of all zeros stops the sequence with reading set to false and a
                        // retry notice, and falls through to cancelPending.
                        if (BytesUtils.isByteArrayAllZero(sectorData)) {
                            reading = false
                            LogUtils.e(
                                "readcard",
                                "---------------------------扇区数据为空或全0:${sector + 1}"
                            )
                            notifyState(StatusCode.READCARD_READING.code, "扇区数据为空或全0，重试中")
                        } else {
                            // Each sector is wrapped by socketCmd with its own index. A true
                            // result from readResult moves straight on to the next sector, without
                            // calling cancelPending.
                            val readData = ReadCardUtils.socketCmd(sector, sectorData!!)
                            SocketManager.sendMsg(readData!!)

                            val sr = SocketManager.readResult()
                            // An empty server message is replaced by a default retry text.
                            if (!sr.first) {
                                reading = false
                                val msg = sr.second
                                notifyState(
                                    StatusCode.READCARD_READING.code,
                                    if (msg.isEmpty()) "解码异常，重试中" else msg
                                )
                            } else {
                                continue

                            }
                        }
                        // Reached only after an all-zero buffer or a failed server result. A
                        // successful upload never gets here.
                        cancelPending(true)
                    }
                } catch (ex: Exception) {
                    LogUtils.e(
                        "readcard",
                        "---------------------------服务器解码异常:${sector + 1}"
                    )
                    notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
                    reading = false
                    cancelPending(true)
                }
            }
        }
    }

    /**
     * An all-zero sector 6 means no fingerprint: command 7 is sent with an empty payload and the
     * card is read directly. Otherwise command 6 carries the sector 6 bytes. The HTTP_S net type
     * then reads the card at once, while other types first wait for readResult and then read the
     * card. Every read is guarded by a 3000 ms MSG_SOCKET_TIMEOUT, and the card goes to
     * handleIdCardResult.
     */
    fun readFingerprintData() {
        try {
            if (BytesUtils.isByteArrayAllZero(sector6Data)) {
                LogUtils.i("readcard", "无指纹信息 -- ")
                val message = ReadCardUtils.socketCmd(7, byteArrayOf())
                SocketManager.sendMsg(message!!)

                // The guard is queued, the read blocks, and the guard is removed, so the socket is
                // closed only if readIdCard takes longer than 3000 ms.
                handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 3000)
                val idCard = SocketManager.readIdCard()
                handler.removeMessages(MSG_SOCKET_TIMEOUT)
                handleIdCardResult(idCard)
            } else {
                val message = ReadCardUtils.socketCmd(6, sector6Data!!)
                SocketManager.sendMsg(message!!)

                handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 3000)

                // HTTP_S returns the card in one response, so no separate result read happens
                // first.
                if (SocketManager.netType == NetType.HTTP_S) {
                    val idCard = SocketManager.readIdCard()
                    handler.removeMessages(MSG_SOCKET_TIMEOUT)
                    handleIdCardResult(idCard)
                    return;
                }

                val rs = SocketManager.readResult()
                handler.removeMessages(MSG_SOCKET_TIMEOUT)
                if (!rs.first) {
                    LogUtils.i(
                        "readcard",
                        "---------------------------服务器  解码异常:7 "
                    )
                    val msg = rs.second
                    // The default text replaces the message only when it is null. An empty message
                    // is passed on as it is.
                    notifyState(StatusCode.READCARD_READING.code, msg ?: "解码异常，重试中")
                    cancelPending(true)
                    return
                }
                // The first guard was removed after the result arrived, so a new 3000 ms guard
                // covers the card read.
                handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 3000)
                val idCard = SocketManager.readIdCard()
                handler.removeMessages(MSG_SOCKET_TIMEOUT)
                handleIdCardResult(idCard)
            }
        } catch (ex: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常: 7"
            )
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // The pending timeout is removed so a late socket close is not left queued for a later
            // attempt.
            handler.removeMessages(MSG_SOCKET_TIMEOUT)
            cancelPending(true)
        }
    }


    /**
     * Builds one packet from two 0xBB bytes, four length fields, the payloads of sectors 3 to 5
     * (plus sector 6 when it has fingerprint data), and a trailing single-byte XOR checksum. The
     * packet is sent as command 8. For example, if toHexBytes yields two bytes, payloads of 100,
     * 200 and 300 bytes without a fingerprint give 2 + 8 + 600 + 1 = 611 bytes.
     */
    fun sendMergedDataToServer() {
        // Returns without any notice when reading is false.
        if (!reading) return
        try {
            var sectorData = byteArrayOf(0xBB.toByte(), 0xBB.toByte())
            // Sectors 3 to 5 must be non-null here. readAllSectors calls this only after
            // isSectorReadable has confirmed that, and other callers must do the same.
            sectorData += CardProtocol.toHexBytes(sector3Data!!.size)
            sectorData += CardProtocol.toHexBytes(sector4Data!!.size)
            sectorData += CardProtocol.toHexBytes(sector5Data!!.size)
            // Without fingerprint data, the sector 6 length field is written as two zero bytes and
            // its payload is left out.
            val noFingerprint = BytesUtils.isByteArrayAllZero(sector6Data)
            if (!noFingerprint) {
                sectorData += CardProtocol.toHexBytes(sector6Data!!.size)
            } else {
                LogUtils.i("readcard", "无指纹信息 -- ")
                sectorData += byteArrayOf(0x00.toByte(), 0x00.toByte())
            }

            sectorData += sector3Data!!
            sectorData += sector4Data!!
            sectorData += sector5Data!!
            if (!noFingerprint) {
                sectorData += sector6Data!!
            }
            // The checksum covers every byte before it, the header included, and is appended after
            // all the payloads.
            val checksum = CardProtocol.xorChecksum(sectorData)
            sectorData += checksum
            LogUtils.i(
                "readcard",
                "--- LastAllData --- 合并数据包发送 Len: ${sectorData.size}, 异或值：${checksum.toInt()}"
            )

            val message = ReadCardUtils.socketCmd(8, sectorData)
            SocketManager.sendMsg(message!!)

            // HTTP_S gets a single response, guarded for 2000 ms.
            if (SocketManager.netType == NetType.HTTP_S) {
                handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 2000)
                val idCard = SocketManager.readIdCard()
                handler.removeMessages(MSG_SOCKET_TIMEOUT)
                handleIdCardResult(idCard)
                return
            }

            // Other net types get 2000 ms for the result and then a fresh 3000 ms guard for the
            // card read.
            handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 2000)

            val rs = SocketManager.readResult()
            handler.removeMessages(MSG_SOCKET_TIMEOUT)
            if (!rs.first) {
                LogUtils.i(
                    "readcard",
                    "---------------------------服务器  解码异常:7 "
                )
                val msg = rs.second
                notifyState(StatusCode.READCARD_READING.code, msg ?: "解码异常，重试中")
                cancelPending(true)
                return
            }

            handler.sendEmptyMessageDelayed(MSG_SOCKET_TIMEOUT, 3000)
            val idCard = SocketManager.readIdCard()
            handler.removeMessages(MSG_SOCKET_TIMEOUT)
            handleIdCardResult(idCard)

        } catch (ex: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常: 7"
            )
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            handler.removeMessages(MSG_SOCKET_TIMEOUT)
            cancelPending(true)
        }
    }


    /**
     * Sectors 3 to 5 count as readable only when the buffer is non-null, not all zero, and exactly
     * CMD_READ_LENGTH[sector] long. Sector 6 passes at the exact length even when all zero. At any
     * other length, it passes only if it is non-empty and all zero. For example, three zero bytes
     * pass and three bytes with one non-zero byte fail. The length is looked up before the when,
     * so the index must lie within that array.
     */
    fun isSectorReadable(sector: Int): Boolean {
        val len = LocalCmd.CMD_READ_LENGTH[sector]
        when (sector) {
            3 -> {
                if (BytesUtils.isByteArrayAllZero(sector3Data)) {
                    return false
                }
                if (sector3Data == null) return false
                if (sector3Data!!.size != len) return false
            }

            4 -> {
                if (BytesUtils.isByteArrayAllZero(sector4Data)) {
                    return false
                }
                if (sector4Data == null) return false

                if (sector4Data!!.size != len) return false
            }

            5 -> {
                if (BytesUtils.isByteArrayAllZero(sector5Data)) {
                    return false
                }
                if (sector5Data == null) return false
                if (sector5Data!!.size != len) return false
            }

            6 -> {
                // For sector 6, an all-zero buffer means there is no fingerprint, so zeros are
                // accepted here, unlike for sectors 3 to 5.
                if (sector6Data == null) return false
                if (sector6Data!!.size != len) {
                    if (sector6Data == null || sector6Data!!.isEmpty()) {
                        return false
                    }
                    return BytesUtils.isByteArrayAllZero(sector6Data)

                }
            }

            else -> return false
        }
        return true
    }

    /**
     * Sends requestData and waits on readSocketData under a 2000 ms MSG_READ_SOCKET guard. A null
     * reply retries through cancelPending, and a reply carrying an idCard goes to
     * handleIdCardResult. A reply that is not a success is either retried or ends the read. A
     * success without a card goes to onServerResponse.
     */
    fun sendRequestAndDecode() {
        try {
            LogUtils.i(
                "readcard",
                "当前解码进度===========================0==========================="
            )
            LogUtils.i("readcard", "DN: $dn")
            if (TextUtils.isEmpty(requestData)) {
                return
            }
            LogUtils.i(
                "readcard",
                "当前解码进度===========================1==========================="
            )
            SocketManager.sendMsg(requestData!!)
            handler.sendEmptyMessageDelayed(MSG_READ_SOCKET, 2000)
            val data = SocketManager.readSocketData()
            handler.removeMessages(MSG_READ_SOCKET)
            if (data == null) {
                LogUtils.i(
                    "readcard",
                    "---------------------------服务器  解码异常:1"
                )
                notifyState(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                cancelPending(true)
                return
            }
            if (data.idCard != null) {
                handleIdCardResult(data.idCard)
                return
            }
            if (!data.success) {
                // Replies marked as token-expired, busy or timed out are retried through
                // cancelPending. Any other failure closes the socket, reports the server message,
                // and restarts or marks the reader ready.
                if (!isTokenExpired(data.msg) && !isBusy(data.msg) && !isOutTime(data.msg)) {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，${data.msg}")
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                } else {
                    cancelPending(true)
                }
                return
            }
            onServerResponse(data)
        } catch (ex: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:1"
            )
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * Callers take no return value from this. Afterwards they look only at sector3Data to
     * sector6Data and at reading.
     */
    open fun onSectorRead(sectorIndex: Int) {
    }

    /**
     * The NFC read entry points forward unchanged to NfcReader.NfcReaderDefaults. The rest of the
     * interface methods below have empty or fixed bodies.
     */
    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readPassive(context, readCardListener)
    }

    override fun readPassiveWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun readCardIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
       NfcReader.NfcReaderDefaults.readCardIntent(context,intent,readCardListener)
    }

    override fun readCardIntentWithCan(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
       NfcReader.NfcReaderDefaults.readCardIntentWithCan(context,intent,canNumber,readCardListener)
    }

    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        NfcReader.NfcReaderDefaults.readCardIntentWithMrz(context,intent,documentNumberStr,dateOfBirthStr,dateOfExpiryStr,readCardListener)
    }

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun readCardTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCardTag(context, tag, readCardListener)
    }

    override fun readCardTagWithCan(
        context: Context,
        tag: Tag,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        NfcReader.NfcReaderDefaults.readCardTagWithCan(context,tag,canNumber,readCardListener)
    }

    override fun readCardTagWithMrz(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        NfcReader.NfcReaderDefaults.readCardTagWithMrz(context,tag,documentNumberStr,dateOfBirthStr,dateOfExpiryStr,readCardListener)
    }

    /**
     * The callback is never invoked here, so a caller waiting on it gets no answer. The same holds
     * for getBLEVoltage.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
       NfcReader.NfcReaderDefaults.readCard(context,readCardListener)
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    override fun readCardStop() {
    }

    override fun readCardReleaseDestory() {
    }

    /**
     * baudRate and port are accepted but not passed on to NfcReaderDefaults.
     */
    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        NfcReader.NfcReaderDefaults.initReaderWithDevice(context,appid,device,ip,initListener)
    }

    /**
     * port is accepted but not passed on.
     */
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        NfcReader.NfcReaderDefaults.initReaderNet(context,appid,ip,initListener)
    }

    override fun openReader() {
    }

    override fun closeReader() {
    }

    override fun resumeReading() {
    }

    override fun resetDevice() {
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    /**
     * Returns null for every APDU in this class.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        return null
    }

    override fun checkFP(mode: Byte, timeout: Long) {
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
    }

    /**
     * Reports false for every instance of this class.
     */
    override fun isAvailable(): Boolean {
        return false
    }

}
