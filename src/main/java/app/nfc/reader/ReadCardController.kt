/*
 * Drives a serial-port card reader: it opens the port, then polls on a single background thread
 * until a card answers, and picks the ID-card, passport or bank-card read path from the card-type
 * byte. Calls run in a fixed order: initReaderWithDevice must succeed first, then readCard or
 * readCardIntentWithMrz starts polling, and readCardStop or readCardReleaseDestory ends it. Worker
 * code never calls the listener directly; it posts status and result messages to a main-looper
 * handler, which invokes the listener. The volatile flags stopped and passportMode are shared
 * between those threads, and the read results are held in fields until the handler delivers them.
 */
package app.nfc.reader

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * 串口读卡控制器：轮询寻卡，按卡片类型读取二代证、护照或银行卡。
 *
 * 开启本地缓存时，若护照的证件号、出生日期、有效期与上次读取结果相同，
 * 则直接返回上次的结果，不再读取芯片。
 */
class ReadCardController : NfcReader, PBOCUtil.TransceiveApdu {

    /**
     * Runs on every construction and overwrites the global reader type, so the most recently built
     * controller sets it.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_Multid
    }

    /**
     * Replaced by a fresh client on each initReaderWithDevice; the old one is closed first only if
     * its serialHelper reports it open.
     */
    @JvmField internal var reader: SerialApduClient = SerialApduClient()
    /**
     * Used only for the probe open/close during init; it is not read after that.
     */
    private var serialDescriptor: FileDescriptor? = null

    // 串口读卡相关
    private val pbocUtil = PBOCUtil(this)
    /**
     * Single thread, so at most one polling task runs at a time. It is shut down by
     * readCardReleaseDestory and never recreated.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because the main thread writes these and the polling thread reads them inside its
     * loop.
     */
    @Volatile private var pollingTask: Future<*>? = null
    @Volatile private var stopped = false
    @Volatile private var passportMode = false
    @Volatile internal var startTime: Long = 0L
    /**
     * Kept after a passport read so startPassportRead can reuse it when the next MRZ triple
     * matches; set to null before each fresh chip read.
     */
    internal var passportData: TalvaDexData? = null
    private var idCardData: IdCardData? = null
    private var listener: ReadCardListener? = null
    /**
     * These stay empty strings until readCardIntentWithMrz sets them, and startPassportRead passes
     * them to the chip read and compares them for the cache.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""

    /**
     * 通过串口初始化读卡器
     * @param context      上下文对象
     * @param appid        应用ID
     * @param device       串口设备对象
     * @param BAUDRATE     波特率
     * @param IP           服务器IP地址
     * @param PORT_        服务器连接端口号
     * @param initListener 初始化监听器
     */
    override fun initReaderWithDevice(context: Context, appid: String, device: File, BAUDRATE: Int, IP: String, PORT_: Int, initListener: InitListener) {
        super.initReaderWithDevice(context, appid, device, IP, initListener)

        // A missing device file fails init before any global setting or the current reader is
        // touched.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // 保存服务器地址与端口
        if (IP.isNotEmpty() && PORT_ != 0) {
            Constant.SOCKETIP = IP
            Constant.PORT = PORT_
            SpManager.serviceIp = IP
            SpManager.servicePort = PORT_
        }
        Constant.SNH = appid

        // 获取设备号
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, so any token from an earlier session is dropped.
        SpManager.token = ""
        SpManager.appid = appid

        // 主动复位
        if (reader.serialHelper.isOpen) {
            reader.close()
        }

        try {
            // 检查和设置串口权限
            if (!device.canRead() || !device.canWrite()) {
                try {
                    // 路径加单引号，避免被 shell 解释
                    val chmod = "chmod 666 '" + device.absolutePath.replace("'", "'\\''") + "'"
                    val process = Runtime.getRuntime().exec("/system/bin/su")
                    process.outputStream.write("$chmod\nexit\n".toByteArray())
                    process.outputStream.flush()
                    // A non-zero su exit code, or access still missing afterwards, fails init. If
                    // su cannot be run at all, the exception is swallowed and init carries on.
                    if (process.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // 忽略权限提升失败，继续尝试
                }
            }

            // 使用底层串口工具打开并关闭一次串口设备
            serialDescriptor = IotUtils.openSerialport(context, device.absolutePath, BAUDRATE, 0)
            if (serialDescriptor == null) {
                Constant.OPEN_SERIALPORT = false
                initListener.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // The probe descriptor is closed at once so SerialApduClient can open the same device
            // below. A null descriptor fails init, but an exception here only skips ahead to the
            // real open.
            IotUtils.closeSerialport(serialDescriptor!!)
        } catch (e: Exception) {
            // 忽略串口准备失败，继续尝试打开
        }

        // 初始化串口并打开
        reader = SerialApduClient()
        // The baud rate is passed as text. This open alone decides whether ININ_OK or ININ_FAILE
        // is reported.
        val isSuccess = reader.open(device.absolutePath, BAUDRATE.toString())

        // 根据初始化结果返回响应
        initListener.onResponse((if (isSuccess) StatusCode.ININ_OK else StatusCode.ININ_FAILE).code)
    }

    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        // Ends the search loop at its next check, and the executor's thread after it
        stopped = true
        // shutdown lets a task already running finish; the loop exits at its next check because
        // stopped is now true.
        executor.shutdown()
        try {
            if (reader.serialHelper.isOpen) {
                reader.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检测卡片类型 (串口方案).
     *
     * 寻卡应答中的卡类型字节决定后续流程:
     *   护照模式: 类型为 1 或 2 且选应用成功 -> 返回 2 (护照)
     *   其它模式: 类型为 3 -> 返回 1 (二代证); 类型为 1 且 PBOC 选应用成功 -> 返回 3 (银行卡)
     * 未识别时返回 0.
     */
    private fun checkCardState(): Int {
        // The result is 0 unless every check below passes. Any exception, including a response too
        // short to index, is logged and also yields 0.
        var state = 0
        try {
            val apduSelectCard = CardProtocol.SELECT_CARD_COMMAND
            val response = reader.transceiveSam(apduSelectCard, 500)
            // 命令状态: 成功
            if (response[9] == (0xF0).toByte()) {
                // Only the low nibble counts, e.g. 0x13 and 0x23 both give type 3. In passport
                // mode a type-1 card is only tried as a passport, never as a bank card.
                val cardType = (response[10].toInt() and 0x0F).toByte()
                LogUtils.i("$cardType")
                if (passportMode) {
                    if (cardType == 0x01.toByte() || cardType == 0x02.toByte()) {
                        // 需要: 再选一次应用
                        val selectRet = reader.transceiveFrame(CardProtocol.SELECT_APPLET_COMMAND, 500)
                        if (selectRet[0] == 0x90.toByte() && selectRet[1] == 0x00.toByte()) {
                            state = 2 // 护照
                        }
                    }
                } else {
                    if (cardType == 0x03.toByte()) {
                        state = 1 // 二代证
                    } else if (cardType == 0x01.toByte()) {
                        // 判断是否银行卡
                        val appResult = pbocUtil.pbocAppSelect()
                        if (appResult >= 0) {
                            state = 3 // 银行卡
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("${e.message}")
        }
        return state
    }

    /**
     * Can be called from the polling thread. The code and text travel in a Bundle and reach
     * listener.onReadCardState on the main thread.
     */
    internal fun sendStatus(code: Int, str: String) {
        LogUtils.i("readcard", "$str")
        val msg = handler.obtainMessage()
        msg.what = HANDSER_READCARD_STATE
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    private fun startCardPolling() {
        // Calls are ignored after a stop, while the port is closed, or while an earlier task is
        // still running. That last check stops the 2-second re-arm from starting a second loop.
        if (stopped || !reader.serialHelper.isOpen) return
        if (pollingTask?.isDone == false) return
        // Each pass costs the select exchange (up to 500 ms, more if a PBOC or applet select
        // follows) plus a 100 ms sleep. Because the flags are volatile, a mode change made while
        // the loop runs takes effect on its next check.
        pollingTask = executor.submit {
            try {
                sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                while (true) {
                    val state = checkCardState()
                    Thread.sleep(100)
                    // The loop ends when a card is recognised or on stop. Reading happens on this
                    // same thread, so polling pauses until the read returns.
                    if (state != 0 || stopped) {
                        if (state != 0) {
                            sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            sendStatus(StatusCode.READCARD_START.code, "")
                            startTime = SystemClock.elapsedRealtime()
                            when (state) {
                                1 -> readIdCardData()
                                2 -> startPassportRead()
                                3 -> reportBankCard()
                            }
                        }
                        break
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by a read path surfaces as a generic READCARD_FAILE; the
                // finally block still runs after it.
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // 延迟再次检测
                if (reader.serialHelper.isOpen && !stopped && !passportMode) {
                    handler.sendEmptyMessageDelayed(HANDSER_START_FIND_CARD, 2000)
                }
            }
        }
    }

    /**
     * 读取并解析身份证卡片数据
     */
    private fun readIdCardData() {
        // Three exchanges in sequence, each checked at response byte 9. The suffixes 01–04
        // appended to the failure text identify which step failed.
        var response = reader.transceiveSam(CardProtocol.READ_ID_CARD_COMMAND, 100)
        if (response[9] != 0x9f.toByte()) {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
            return
        }
        response = reader.transceiveSam(CardProtocol.READ_PHOTO_COMMAND, 100)
        if (response[9] != 0x90.toByte()) {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
            return
        }
        sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
        var apdu = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
            CardProtocol.wrapApdu(byteArrayOf())
        } else {
            CardProtocol.wrapApdu(byteArrayOf())
        }
        // The last frame gets a 2000 ms timeout, against 100 ms for the two commands before it.
        response = reader.receiveFrame(apdu, 2000)
        if (response[9] != 0x90.toByte()) {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
            return
        }
        // The result is stored rather than passed on, because the main-thread handler reads
        // idCardData when HANDSER_READCARD_SUCCESS arrives.
        idCardData = CardProtocol.parseCardResponse(response, startTime)
        if (idCardData != null) {
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(HANDSER_READCARD_SUCCESS)
        } else {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
        }
    }

    /**
     * 护照读取启动: 开启本地缓存且上次结果的 3 个字段与当前相同时, 直接重用上次结果.
     * 否则通过 SAMCardService + TalvaDexUtil 读取, 由 PassportResultHandler 处理结果.
     */
    private fun startPassportRead() {
        // 缓存命中: 如果开启了本地缓存, 且上次的卡信息与当前相同, 则重用结果
        if (Constant.isOpenLocalCache) {
            // With no previous result, each safe call yields null, and null never equals a String,
            // so the first read always goes to the chip. Empty MRZ strings also cannot match a
            // null field.
            if (passportData?.documentNumber == documentNumber &&
                passportData?.dateOfBirth == dateOfBirth &&
                passportData?.dateOfExpiry == dateOfExpiry) {
                // On a cache hit only the duration is refreshed, measured from card detection in
                // startCardPolling.
                passportData?.duration = SystemClock.elapsedRealtime() - startTime
                sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                handler.sendEmptyMessage(HANDSER_READCARD_SUCCESS)
                return
            }
        }
        // Cleared so that if this read yields no result, a success message cannot deliver the
        // previous passport.
        passportData = null
        val service = SAMCardService(ApduCallbackAdapter(this))
        TalvaDexUtil.logCallback = LogCallback()
        // The !! is evaluated here on the polling thread; if no context is held, the exception
        // reaches the polling task's catch and becomes READCARD_FAILE.
        TalvaDexUtil.startReadTask(
            AppHolder.contextRef.get()!!,
            service,
            documentNumber, dateOfBirth, dateOfExpiry,
            Constant.isPassportPhoto, 223, "",
            PassportResultHandler(this)
        )
    }

    /**
     * In serial mode the generic APDU entry points are inert: this returns null, the others below
     * do nothing, and isAvailable reports false.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeOut: Int): ByteArray? = null

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    override fun resumeReading() {}

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}

    override fun checkFP(type: Byte, time: Long) {}

    override fun closeOrOpenAutoFindCard(isClose: Boolean) {}

    override fun resetDevice() {}

    override fun isAvailable(): Boolean = false

    override fun initReaderNet(context: Context, appid: String, IP: String, PORT: Int, initListener: InitListener) {
        // PORT is not passed to the super call and is not stored here.
        super.initReaderNet(context, appid, IP, initListener)
    }

    override fun openReader() {}

    override fun closeReader() {}

    /**
     * 开始轮询读卡 (二代证 / 银行卡)
     */
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        super.readPassive(context, readCardListener)
        listener = readCardListener
        // Clearing stopped and passportMode before polling lets a loop that is already running
        // pick up ID/bank mode instead of a new loop being started.
        stopped = false
        passportMode = false
        startCardPolling()
    }

    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        super.readCard(context, readCardListener)
    }

    override fun readPassiveWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    /**
     * 利用手机NFC读取护照时使用，串口无需实现
     */
    override fun readCardIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.readCardIntent(context, intent, readCardListener)
    }

    /**
     * 利用手机NFC读取护照时使用，串口无需实现
     */
    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
    }

    /**
     * 开始读取护照: 保存 MRZ 信息后轮询寻卡
     */
    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        listener = readCardListener
        // The MRZ fields are stored before polling, because startPassportRead uses them for both
        // the cache check and the chip read.
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        stopped = false
        passportMode = true
        startCardPolling()
    }

    /**
     * 利用手机NFC读取护照时使用，串口无需实现
     */
    override fun readCardTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        super.readCardTag(context, tag, readCardListener)
    }

    /**
     * 利用手机NFC读取护照时使用，串口无需实现
     */
    override fun readCardTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        super.readCardTagWithCan(context, tag, canNumber, readCardListener)
    }

    /**
     * 利用手机NFC读取护照时使用，串口无需实现
     */
    override fun readCardTagWithMrz(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardTagWithMrz(context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readCardStop() {
        // Polling ends at its next check, and every queued handler message is dropped, including a
        // pending re-arm or an undelivered result. The serial port stays open.
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {}

    // ---- PBOCUtil.TransceiveApdu 回调 ----
    override fun transceive(data: ByteArray): ByteArray {
        // PBOCUtil sends its APDUs through this callback, using a 300 ms timeout.
        return reader.transceiveFrame(data, 300)
    }

    /**
     * 读取银行卡数据 (串口方案). 通过 PBOCUtil 读取:
     *   - pbocCertificateNum() 的结果
     *   - pbocGetTransDetail(): 交易明细
     * 转为 JSON 字符串后在主线程回调.
     */
    private fun reportBankCard() {
        val transInfo = pbocUtil.pbocCertificateNum()
        // pbocCertificateNum returns a mutable map; the transaction detail is added to it under
        // "transDetail" before serialising.
        transInfo["transDetail"] = pbocUtil.pbocGetTransDetail()
        val transContent: String = try {
            JsonUtils.gson.toJson(transInfo)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "${e.message}")
            ""
        }
        // A serialisation error produces "", which is reported as a failure, not an empty success.
        if (transContent.isBlank()) {
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        } else {
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // The bank result skips HANDSER_READCARD_SUCCESS and goes straight to
            // onReadICCardSuccess with CARD_BANK on the main thread.
            handler.post {
                listener?.onReadICCardSuccess(transContent, StatusCode.CARD_BANK.code)
            }
        }
    }

    companion object {
        /**
         * The what-codes for handler messages; each is matched in handleMessage below.
         */
        private const val HANDSER_READCARD_STATE = 1005
        private const val HANDSER_READCARD_SUCCESS = 1002
        private const val HANDSER_READIC_SUCCESS = 1003
        private const val HANDSER_START_FIND_CARD = 1001
    }

    /**
     * It runs on the main looper, so every listener callback from this class arrives on the main
     * thread. A null listener after readCardStop turns each delivery into a no-op.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                HANDSER_START_FIND_CARD -> {
                    startCardPolling()
                }
                HANDSER_READCARD_SUCCESS -> {
                    // passportMode is read when the message is handled, not when it was sent, so
                    // it picks passportData or idCardData by the mode at that moment.
                    if (passportMode) {
                        passportData?.let { listener?.onReadPassportSuccess(it) }
                    } else {
                        idCardData?.let {
                            listener?.onReadIDCardSuccess(it)
                            LogUtils.i("STEPTIME", "${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap!=null}" + "${it.distime}")
                            // onReadIDCardSuccess fires first, and the photo is handed to
                            // ReadCardUtils.idCardPhoto after it.
                            ReadCardUtils.idCardPhoto(it, listener)
                        }
                    }
                }
                HANDSER_READIC_SUCCESS -> {
                    // The IC number is read from the message Bundle under "icNumber" and passed on
                    // with CARD_IC.
                    val icNumber = msg.data.getString("icNumber")
                    listener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
                }
                HANDSER_READCARD_STATE -> {
                    val code = msg.data.getInt("code")
                    val str = msg.data.getString("str")
                    listener?.onReadCardState(code, str)
                }
            }
            return true
        }
    })
}
