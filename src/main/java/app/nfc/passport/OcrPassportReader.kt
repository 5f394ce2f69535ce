/*
 * Reads a passport's identity fields by camera OCR, after making sure a socket session with a
 * server is connected and logged in. A caller first runs initReaderNet to store the context,
 * device id, server address and appid, then readCardIntentWithMrz to register the listener and
 * start the task. scheduleConnect runs on a single-thread executor. It either connects the socket,
 * whose callbacks land in onSocketOK or in the error methods that reschedule, or, while the token
 * is recent, calls onSocketOK directly. onSocketOK logs in if needed and opens the scanning
 * activity on the main thread. The scan result is parsed into passportData and, like every
 * listener callback, delivered through mainHandler on the main looper.
 */
package app.nfc.passport

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader
import app.readcard.request.SocketManager
import app.readcard.request.ReadCardRequestBuilder
import cn.mtjsoft.ocr_android.ScanningManager
import cn.mtjsoft.ocr_android.config.Config
import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener
import com.vallerex.bean.TalvaDexData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

class OcrPassportReader : SocketDataListener, NfcReader {
    init {
        // Building an instance sets the process-wide read-card type in Constant, so the last
        // reader constructed decides it.
        Constant.READCARD_TYPE = ReadCardType.OCR_PASSPORT
    }

    private val logTag = "OcrPassportManager"
    private var readCardListener: ReadCardListener? = null
    /**
     * Holds the latest OCR result. It is written in the scan callback and read when message 1001
     * is handled, so it must be set before that message is sent.
     */
    private var passportData: TalvaDexData? = null

    /**
     * With one worker thread, connect tasks run one after another, and scheduleConnect cancels an
     * unfinished one before submitting a new one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile so that a task stored by scheduleConnect on one thread is seen by the next call on
     * another thread.
     */
    @Volatile
    private var pendingTask: Future<*>? = null
    @Volatile
    private var idle = true
    /**
     * Wall-clock time of the last successful login. It is zero until then, so the first
     * scheduleConnect always reconnects.
     */
    private var lastAuthTime: Long = 0

    /**
     * Set only in initReaderNet and read by onSocketOK to open the camera, so initReaderNet must
     * run first or access throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

    /** Handler 回调：统一的消息处理（1001 识别成功、1002/1003 关闭、1005 状态回调） */
    private val mainHandler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            // If passportData is null when 1001 is handled, nothing is delivered.
            1001 -> passportData?.let { data -> readCardListener?.onReadPassportSuccess(data) }
            // Both codes only close the socket; the listener is not told.
            1002, 1003 -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.close()
            }

            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // The !! throws if the bundle lacks "str"; notifyReadState always stores a
                // non-null string.
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        false
    }

    /** 通过 Handler 把状态统一回调给 listener */
    fun notifyReadState(code: Int, string: String) {
        LogUtils.i(logTag, "------------状态信息：${string}")
        // The code and text travel in a Bundle, so the listener is called on the main thread
        // whatever thread calls notifyReadState.
        val msg = Message.obtain()
        msg.what = 1005
        val bd = Bundle()
        bd.putInt("code", code)
        bd.putString("str", string)
        msg.data = bd
        mainHandler.sendMessage(msg)
    }

    /** 统一调度连接：取消旧任务、清理旧连接，再提交全新 Runnable */
    fun scheduleConnect(isReconnect: Boolean) {
        // Cancelling with interrupt stops a queued or running attempt so the single worker is free
        // for the new one.
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask?.cancel(true)
        }
        // Closing first means each attempt starts without the previous connection, even when the
        // cached token lets it skip connect.
        SocketManager.close()
        if (!isReconnect) {
            // 返回值未被使用
            SystemClock.elapsedRealtime()
        }
        pendingTask = executor.submit(Runnable {
            try {
                // token 为空或距离上次登录超过 5 分钟：清空 token 并重新连接
                if (SpManager.token == "" || System.currentTimeMillis() - lastAuthTime > 5 * 60 * 1000
                ) {
                    SpManager.token = ""
                    // Passing this registers the reader as SocketDataListener: success arrives in
                    // onSocketOK, and each failure callback calls scheduleConnect(true) again,
                    // with no retry limit here.
                    SocketManager.connect(this)
                } else {
                    // With a recent token it skips connecting and runs onSocketOK on the worker
                    // thread.
                    onSocketOK()
                }
            } catch (e: Exception) {
                // Exceptions in the task are reported as a failed read and are not retried.
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
                LogUtils.e(logTag, "未知异常${e.message}")
            }
        })
    }

    /** 启动读卡任务：在单线程执行器中发起连接 */
    fun startReadTask() {
        try {
            idle = false
            LogUtils.i(logTag, "开启任务")
            if (idle) return
            scheduleConnect(false)
        } catch (e: java.lang.Exception) {
            // If scheduling throws, the socket is closed and a failure carrying the unknown-error
            // message and code is reported.
            SocketManager.close()
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code
            )
        }
    }

    override fun onSocketOK() {
        // 连接成功：必要时先登录，再在主线程打开 OCR 识别页面
        var loginRes = Pair(true, "")
        // Login runs only without a token, and scheduleConnect clears the token before each
        // connect, so every fresh connection logs in.
        if (SpManager.token.isEmpty()) {
            val loginData = ReadCardRequestBuilder.buildLoginData(
                SpManager.deviceId,
                ""
            )
            SocketManager.sendMsg(loginData)
            // login() returns (success, message); the message is what the failure branch reports.
            loginRes = SocketManager.login()
        }
        if (loginRes.first) {
            // Refreshing the time opens the five-minute window in which scheduleConnect skips
            // reconnecting.
            lastAuthTime = System.currentTimeMillis()
            // onSocketOK can run on the worker thread, so the camera activity is started from a
            // post to the main looper.
            mainHandler.post {
                ScanningManager.getInstance().openCamera1Activity(
                    mContext,
                    Config(
                        false,
                        ScanTypeEnum.PASSPORT_ALL,
                        cameraId = Constant.cameraId,
                        displayOrientation = Constant.displayOrientation,
                        isPlayBeep = true, scanResultListener = object : ScanResultListener {
                            override fun onSuccessListener(data: String?, headBitmap: Bitmap?) {
                                try {
                                    // A null or empty result clears passportData so an earlier
                                    // result is not delivered.
                                    if (data == null || data.isEmpty()) {
                                        passportData = null
                                        notifyReadState(StatusCode.READCARD_FAILE.code, "识别失败")
                                    } else {
                                        // Malformed text makes JSONObject throw, which is caught
                                        // below; optString gives "" for missing keys, so a partial
                                        // result still builds data.
                                        val result = JSONObject(data)
                                        val documentNumber =
                                            result.optString("documentNumber", "")
                                        val dateOfBirth =
                                            result.optString("dateOfBirth", "")
                                        val dateOfExpiry =
                                            result.optString("dateOfExpiry", "")
                                        val nationality =
                                            result.optString("nationality", "")
                                        val primaryIdentifier =
                                            result.optString("primaryIdentifier", "")
                                        val secondaryIdentifier =
                                            result.optString("secondaryIdentifier", "")
                                        val gender = result.optString("gender", "")
                                        passportData = TalvaDexData(
                                            "",
                                            primaryIdentifier,
                                            secondaryIdentifier,
                                            gender,
                                            dateOfBirth,
                                            nationality,
                                            dateOfExpiry,
                                            documentNumber
                                        )
                                        passportData?.headBitmap = headBitmap
                                        // The socket is closed once a result is parsed, so the
                                        // next read goes through scheduleConnect again.
                                        SocketManager.close()
                                        notifyReadState(
                                            StatusCode.READCARD_SUCCESS.code,
                                            StatusCode.READCARD_SUCCESS.msg
                                        )
                                        // Both messages go to the same looper in order, so the
                                        // listener gets the success state before
                                        // onReadPassportSuccess.
                                        mainHandler.sendEmptyMessage(1001)
                                    }
                                } catch (e: Exception) {
                                    passportData = null
                                    LogUtils.e(logTag, "解码异常:1 ---> ${e.message}")
                                    notifyReadState(StatusCode.READCARD_FAILE.code, "解码异常")
                                }
                            }

                            // A scan failure only reports state; it neither reconnects nor closes
                            // the socket.
                            override fun onFailureListener(error: String) {
                                notifyReadState(StatusCode.READCARD_FAILE.code, "失败，${error}")
                            }
                        })
                )
            }
        } else {
            // A failed login closes the socket and reports the message returned by login().
            SocketManager.close()
            notifyReadState(StatusCode.READCARD_FAILE.code, "失败，${loginRes.second}")
        }
    }

    override fun onSocketError(type: Int) {
        // Socket errors report a reading state rather than a failure and retry by reconnecting.
        notifyReadState(StatusCode.READCARD_READING.code, "socket异常,重试中")
        scheduleConnect(true)
    }

    override fun onSocketReadError() {
        notifyReadState(StatusCode.READCARD_READING.code, "socket读取异常")
        scheduleConnect(true)
    }

    override fun onSocketWriteError() {
        notifyReadState(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        scheduleConnect(true)
    }

    override fun isAvailable(): Boolean {
        // Always reports unavailable.
        return false
    }

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    override fun resetDevice() {

    }

    override fun openReader() {

    }

    override fun closeReader() {

    }

    override fun checkFP(fpCode: Byte, timeout: Long) {

    }

    override fun readCardIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        // Delegates to the shared default in NfcReader, as the other card-read overrides below do.
        NfcReader.NfcReaderDefaults.readCardIntent(context, intent, readCardListener)
    }

    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCardIntentWithCan(context, intent, canNumber, readCardListener)
    }

    override fun readCardIntentWithMrz(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        // The MRZ values go only to the default implementation; the OCR path below does not use
        // them.
        NfcReader.NfcReaderDefaults.readCardIntentWithMrz(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        try {
            // Stored before starting, so later state callbacks reach this listener; it replaces
            // any earlier one.
            this.readCardListener = readCardListener
            startReadTask()
        } catch (e: Exception) {
            // e.message can be null here.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun readCardTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCardTag(context, tag, readCardListener)
    }

    override fun readCardTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCardTagWithCan(context, tag, canNumber, readCardListener)
    }

    override fun readCardTagWithMrz(context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCardTagWithMrz(
            context,
            tag,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readCard(context, readCardListener)
    }

    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReader.NfcReaderDefaults.readPassive(context, readCardListener)
    }

    override fun readPassiveWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {

    }

    override fun readCardStop() {

    }

    override fun resumeReading() {

    }

    override fun readCardReleaseDestory() {

    }

    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Neither baudRate nor port is passed on.
        NfcReader.NfcReaderDefaults.initReaderWithDevice(context, appid, device, ip, initListener)
    }

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        servicePort: Int,
        initListener: InitListener
    ) {
        // Keeping the application context rather than the given one avoids holding an Activity.
        mContext = context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)
        // Without a device id, init fails having changed only mContext.
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The address is replaced only when both ip and port are given; otherwise earlier stored
        // values stay.
        if (ip.isNotEmpty() && servicePort != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = servicePort
            SpManager.serviceIp = ip
            SpManager.servicePort = servicePort
        }
        // Clearing the token makes the next scheduleConnect connect and log in.
        SpManager.token = ""
        // For appid "a1" and deviceId "d9" this gives "a1&nfc&d9".
        Constant.SNH = "${appid}&nfc&${deviceId}"
        SpManager.SNH = Constant.SNH
        SpManager.appid = appid
        SpManager.deviceId = deviceId
        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        // Always returns null.
        return null
    }
}
