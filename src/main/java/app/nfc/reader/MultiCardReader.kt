/*
 * Drives a USB SAM reader that finds a card, works out whether it is an ID card, a passport or a
 * bank card, then reads it and reports the result. The public read calls set the listener, the
 * mode flag and any passport keys, then call startFindCard. startFindCard runs a polling loop on a
 * single background thread. The loop calls detectCardType and hands a found card to readIdCard,
 * readPassport or sendBankCardData, which send APDUs through UsbSamReader. Status and results
 * return through a main-looper Handler, so listener callbacks run on the main thread; setting
 * stopped ends an idle loop.
 */
package app.nfc.reader

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.holder.AppHolder
import app.holder.NfcReader
import card.reader.sam.usb.CardProtocol
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * USB SAM 多卡类型读卡器实现：自动识别身份证、护照与银行卡。
 */
class MultiCardReader : NfcReader, PBOCUtil.TransceiveApdu {

    /**
     * Runs for each new instance, so creating this reader sets the process-wide read type.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_USB_Multid
    }

    /**
     * Written by the caller's thread and read by the search loop on the executor thread, hence
     * volatile; true makes startFindCard return at once and ends a loop that has found no card.
     */
    @Volatile private var stopped = false
    private val pbocUtil: PBOCUtil = PBOCUtil(this)
    @Volatile internal var readStartTime = 0L
    internal var passportData: TalvaDexData? = null
    private var idCardData: IdCardData? = null
    private var listener: ReadCardListener? = null
    /**
     * A single worker thread, so two searches never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the running search; while it is not done, a second startFindCard call returns without
     * submitting another.
     */
    @Volatile private var findCardFuture: Future<*>? = null

    /**
     * Read by detectCardType on every poll, so a mode change takes effect on the next pass of a
     * loop already running.
     */
    @Volatile private var passportMode = false  // 是否为护照模式

    /**
     * 护照读卡参数
     */
    private var documentNumber = ""
    private var dateOfBirth = ""
    private var dateOfExpiry = ""
    private var canNumber = ""

    /**
     * Bound to the main looper, so worker code only posts messages here and listener calls stay on
     * the main thread. Code 1002 delivers whichever of passportData or idCardData matches the
     * current mode, 1003 an IC number, and 1005 a status pair.
     */
    internal val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1001 -> startFindCard()
            1002 -> {
                if (passportMode) {
                    passportData?.let { listener?.onReadPassportSuccess(it) }
                } else {
                    idCardData?.let {
                        listener?.onReadIDCardSuccess(it)
                        LogUtils.i("STEPTIME", "${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap != null}${it.distime}")
                        ReadCardUtils.idCardPhoto(it, listener)
                    }
                }
            }
            1003 -> {
                val ic = msg.data.getString("icNumber")
                listener?.onReadICCardSuccess(ic, StatusCode.CARD_IC.code)
            }
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }
        }
        // Returning true marks every message as handled, including unknown codes.
        true
    }

    override fun openReader() {}

    override fun readPassive(context: Context, callBack: ReadCardListener) {
        super.readCard(context, callBack)
    }

    override fun closeReader() {}

    /**
     * 自动侦测卡类型：发选卡命令，解析返回的卡类型。
     * 返回: 0=未侦测到卡; 1=身份证(03); 2=护照(01/02); 3=银行卡(01)
     */
    private fun detectCardType(): Int {
        // Any exception, including a response shorter than 11 bytes, is logged and counted as no
        // card.
        return try {
            val selectResp = UsbSamReader.getInstance().writeAndReadResponse(
                CardProtocol.SELECT_CARD_COMMAND, READ_APDU_LENGTH, 500
            )
            // Byte 9 equal to 0xF0 means a card answered. The type is the low nibble of byte 10,
            // so 0x13 gives 0x03, which a non-passport read maps to 1.
            if (selectResp[9] == 0xF0.toByte()) {
                val cardType = (selectResp[10].toInt() and 0x0F).toByte()
                LogUtils.i("$cardType")

                // In passport mode only types 01 and 02 are tried, and an ID or bank result is
                // never returned.
                if (passportMode) {
                    // 护照模式：卡类型为 01/02 且选择小程序成功时才算护照
                    if (cardType == 0x01.toByte() || cardType == 0x02.toByte()) {
                        val appResponse = UsbSamReader.getInstance().transceiveApdu(
                            CardProtocol.SELECT_APPLET_COMMAND,
                            500
                        )
                        // Counts as a passport only when the first two bytes are the status word
                        // 90 00.
                        if (appResponse != null && appResponse.size >= 2
                            && appResponse[0] == 0x90.toByte() && appResponse[1] == 0x00.toByte()
                        ) {
                            2 // 护照
                        } else {
                            0 // 01/02 但不是护照，不处理
                        }
                    } else {
                        0 // 不是护照卡，不处理
                    }
                } else {
                    when (cardType) {
                        0x03.toByte() -> 1
                        0x01.toByte() -> {
                            // Type 01 is shared with passports; outside passport mode it counts as
                            // a bank card only when the PBOC application selection returns zero or
                            // more.
                            val appResult = pbocUtil.pbocAppSelect()
                            if (appResult >= 0) 3 else 0
                        }
                        else -> 0
                    }
                }
            } else {
                0
            }
        } catch (e: Exception) {
            LogUtils.e("${e.message}")
            0
        }
    }

    /**
     * 持续寻卡：检测到卡后按卡类型读卡，读完一张即结束。
     */
    private fun startFindCard() {
        // If a search is already in progress this does nothing, and the running loop uses the
        // updated listener and mode fields.
        if (stopped || !Constant.OPEN_USB) return
        if (findCardFuture != null && findCardFuture?.isDone == false) return
        findCardFuture = executor.submit(Runnable {
            try {
                sendReadStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                // Polls until a card is found or stopped is set, pausing 100 ms after each
                // detection.
                while (true) {
                    val cardType = detectCardType()
                    Thread.sleep(100)
                    // A card found on the same pass that stopped was set is still read. Only a
                    // stop with no card leaves the loop, and it sends no status.
                    if (cardType != 0 || stopped) {
                        if (cardType == 0) break // stopped 且未找到卡
                        sendReadStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        sendReadStatus(StatusCode.READCARD_START.code, "")
                        // Marks the start time used for ID card timing and for the passport cache
                        // duration.
                        readStartTime = SystemClock.elapsedRealtime()
                        when (cardType) {
                            1 -> readIdCard()        // 身份证
                            2 -> readPassport()      // 护照
                            3 -> sendBankCardData()  // 银行卡
                        }
                        // Ends the task after one card, so the next card needs another read call.
                        return@Runnable
                    }
                }
            } catch(e: Exception) {
                // Any exception from a read, including a missing context in readPassport, ends the
                // search with a failure status.
                sendReadStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            }
        })
    }

    /**
     * 身份证读卡。
     */
    private fun readIdCard() {
        // Three steps must pass in order: the find reply needs 0x9F at byte 9, and the photo and
        // data replies need 0x90. The suffixes 01 to 04 in failure messages tell which step
        // failed.
        val findResponse = UsbSamReader.getInstance().writeAndReadResponse(CardProtocol.READ_ID_CARD_COMMAND, READ_APDU_LENGTH, 500)
        if (findResponse[9] != 0x9F.toByte()) {
            sendReadStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}01")
            return
        }

        val selectResponse = UsbSamReader.getInstance().writeAndReadResponse(CardProtocol.READ_PHOTO_COMMAND, READ_APDU_LENGTH, 500)
        if (selectResponse[9] != 0x90.toByte()) {
            sendReadStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}02")
            return
        }

        sendReadStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
        // 两种解码类型目前使用相同命令
        val fingerCmd = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
            CardProtocol.wrapApdu(byteArrayOf())
        } else {
            CardProtocol.wrapApdu(byteArrayOf())
        }
        // The full read asks for up to 2500 bytes with a 2000 ms timeout, much more than the
        // 64-byte, 500 ms control exchanges.
        val readResponse = UsbSamReader.getInstance().writeAndReadResponse(fingerCmd, 2500, 2000)
        if (readResponse[9] != 0x90.toByte()) {
            sendReadStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}03")
            return
        }
        // Stored in the field before message 1002 is sent, because the handler reads it from there
        // on the main thread.
        idCardData = CardProtocol.parseCardResponse(readResponse, readStartTime)
        if (idCardData != null) {
            sendReadStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(1002)
        } else {
            sendReadStatus(StatusCode.READCARD_FAILE.code, "${StatusCode.READCARD_FAILE.msg}04")
        }
    }

    /**
     * 护照读卡。开启本地缓存且证件信息与上次一致时直接返回上次结果。
     */
    private fun readPassport() {
        // With the local cache on, if the document number, birth date and expiry date match the
        // last passport, the chip read is skipped and the old data is reported with a fresh
        // duration.
        if (Constant.isOpenLocalCache && passportData?.documentNumber == documentNumber
            && passportData?.dateOfBirth == dateOfBirth
            && passportData?.dateOfExpiry == dateOfExpiry
        ) {
            passportData?.let { it.duration = SystemClock.elapsedRealtime() - readStartTime }
            sendReadStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(1002)
            return
        }
        // Cleared so that a failed read cannot deliver the previous passport through message 1002.
        passportData = null

        val samService = SAMCardService(ApduSendCallback())
        TalvaDexUtil.setLogCallback(LogCallback())

        // The chip read runs inside TalvaDexUtil with a SAM card service that sends its APDUs
        // through ApduSendCallback. Results come back through PassportCallback, which is given
        // this reader.
        TalvaDexUtil.startReadTask(
            AppHolder.contextRef.get()!!,
            samService,
            documentNumber,
            dateOfBirth,
            dateOfExpiry,
            Constant.isPassportPhoto,
            TIMEOUT,
            canNumber,
            PassportCallback(this)
        )
    }

    /**
     * Can be called from the worker thread: the code and text travel in a 1005 message under the
     * keys the handler reads back.
     */
    fun sendReadStatus(code: Int, str: String) {
        LogUtils.i("readcard", str)
        handler.obtainMessage().let {
            it.what = 1005
            it.data = Bundle().apply {
                putInt("code", code)
                putString("str", str)
            }
            handler.sendMessage(it)
        }
    }

    override fun readCardIntent(context: Context, intent: Intent, callBack: ReadCardListener) {
        super.readCardIntent(context, intent, callBack)
    }

    /**
     * A CAN read clears the MRZ fields, and an MRZ read clears the CAN, so only the key just given
     * reaches the passport task. stopped is reset first because startFindCard returns at once
     * while it is set.
     */
    override fun readCardIntentWithCan(context: Context, intent: Intent, can: String, callBack: ReadCardListener) {
        super.readCardIntentWithCan(context, intent, can, callBack)
        listener = callBack
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        canNumber = can
        stopped = false
        passportMode = true
        startFindCard()
    }

    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        passportNumber: String,
        dataOfBirth: String,
        dataOfExpiry: String,
        callBack: ReadCardListener
    ) {
        super.readCardIntentWithMrz(context, intent, passportNumber, dataOfBirth, dataOfExpiry, callBack)
        listener = callBack
        documentNumber = passportNumber
        this.dateOfBirth = dataOfBirth
        this.dateOfExpiry = dataOfExpiry
        canNumber = ""
        stopped = false
        passportMode = true
        startFindCard()
    }

    override fun readCardTag(context: Context, tag: Tag, callBack: ReadCardListener) {
        super.readCardTag(context, tag, callBack)
    }

    override fun readCardTagWithCan(context: Context, tag: Tag, can: String, callBack: ReadCardListener) {
        super.readCardTagWithCan(context, tag, can, callBack)
    }

    override fun readCardTagWithMrz(
        context: Context,
        tag: Tag,
        passportNumber: String,
        dataOfBirth: String,
        dataOfExpiry: String,
        callBack: ReadCardListener
    ) {
        super.readCardTagWithMrz(context, tag, passportNumber, dataOfBirth, dataOfExpiry, callBack)
    }

    /**
     * Outside passport mode, detection chooses between an ID card and a bank card.
     */
    override fun readCard(context: Context, callBack: ReadCardListener) {
        super.readPassive(context, callBack)
        listener = callBack
        stopped = false
        passportMode = false
        startFindCard()
    }

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        callBack: InitListener
    ) {
        super.initReaderNet(context, appid, ip, callBack)
        // The server address is stored only when ip is non-empty and port is non-zero; otherwise
        // earlier values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The stored token is cleared on each init.
        SpManager.token = ""
        SpManager.appid = appid
        val usbReader = UsbSamReader.getInstance()
        context.applicationContext
        // The init callback and the VID/PID pair are set on the shared USB reader before the USB
        // broadcast receiver is registered and findDevice runs.
        usbReader.initListener = callBack
        usbReader.vendorId = Constant.SAM_USB_VID_2
        usbReader.productId = Constant.SAM_USB_PID_2
        BoardCastUtils.registUsbBoard(context)
        usbReader.findDevice(context)
    }

    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        usbDevice: File,
        boundRate: Int,
        serId: String,
        serPort: Int,
        callBack: InitListener
    ) {
        super.initReaderWithDevice(context, appid, usbDevice, serId, callBack)
    }

    override fun isAvailable(): Boolean {
        return false
    }

    // PBOC 银行卡读取
    private fun sendBankCardData() {
        // Adds the transaction details to the card map and sends it as JSON. A serialization error
        // yields an empty string, which is reported as a failed read.
        val hashMap = pbocUtil.pbocCertificateNum().apply {
            put("transDetail", pbocUtil.pbocGetTransDetail())
        }
        val json = try {
            JsonUtils.gson.toJson(hashMap)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "${e.message}")
            ""
        }

        if (json.isNullOrBlank()) {
            sendReadStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        } else {
            sendReadStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // Posted so the bank result reaches the listener on the main thread, tagged with the
            // CARD_BANK code.
            handler.post {
                listener?.onReadICCardSuccess(json, StatusCode.CARD_BANK.code)
            }
        }
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, time: Int): ByteArray? {
        return null
    }

    override fun resetDevice() {}

    override fun sendApduReadCard(data: ByteArray, callBack: ReadCardListener, intent: Intent?) {}

    override fun resumeReading() {}

    override fun checkFP(type: Byte, level: Long) {}

    override fun readPassiveWithIntent(data: ByteArray, callBack: ReadCardListener, intent: Intent?) {}

    override fun sendApduRaw(data: ByteArray, callBack: ReadCardListener, intent: Intent?) {}

    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        // Ends the search loop at its next check (a USB detach releases the reader, and a read
        // after the board is back starts the search again)
        stopped = true
        try {
            // When USB is not open there is nothing to release, so only the flags change.
            if (!Constant.OPEN_USB) return
            UsbSamReader.getInstance().run {
                // The interface is released before the connection is closed; errors are only
                // printed.
                usbInterface?.let { connection?.releaseInterface(it) }
                connection?.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun readCardStop() {
        // With the listener cleared and all queued messages removed, no status or result reaches
        // the old caller, even from a read that is still running.
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun transceive(data: ByteArray): ByteArray? {
        // PBOCUtil uses this for its bank card APDUs, with a 300 ms timeout.
        return UsbSamReader.getInstance().transceiveApdu(data, 300)
    }

    override fun getBLEVoltage(callback: (String) -> Unit) {}

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {}
    override fun changeBleName(name: String, callback: (Boolean, String) -> Unit) {}

    companion object {
        /**
         * Response length requested for the short control commands.
         */
        private const val READ_APDU_LENGTH = 64
        private const val TIMEOUT = 223
    }
}
