/*
 * Reads passports over NFC by relaying the chip's APDUs through a socket session. initReaderNet
 * checks that NFC is present and on, then stores the server address and an SNH identity in
 * Constant and SpManager. Each read entry point, whether given an Intent or a Tag and a CAN or MRZ
 * fields, checks the tag for IsoDep, installs a shared error listener, takes a fresh IsoDep,
 * stores the credentials on the base class and calls startTask. The companion startReading cancels
 * any earlier task, closes the socket and submits a PassportReadTask. During the session, transmit
 * sends each APDU to the current IsoDep.
 */
package app.nfc.passport

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.SystemClock
import android.text.TextUtils
import app.talvadex.readcard.TalvaDexReadCard
import app.nfc.m1.NfcApduTransceiver
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils

class NfcPassportManager : TalvaDexReadCard(),
    TalvaDexReadCard.ApduTransceiver {
    init {
        // This is set in a global when the object is built, so the manager created last decides
        // the read type recorded in Constant.
        Constant.READCARD_TYPE = ReadCardType.NFC_PASSPORT
    }

    val logTag = "NfcPassportManager"
    /**
     * This holds the connection to the current tag and is replaced on every Tag-based read;
     * transmit returns null while it is unset.
     */
    private var isoDep: IsoDep? = null
    /**
     * Clears the stop flag and starts a non-silent read. Any exception during submission closes
     * the socket and reports READCARD_FAILE with the unknown-error message followed by its code.
     */
    fun startTask() {
        try {
            stopRequested = false
            LogUtils.i(logTag, "开启任务")
            if (stopRequested) return
            startReading(
                this@NfcPassportManager
            )
        } catch (e: Exception) {
            SocketManager.close()
            notifyStatus(
                StatusCode.READCARD_FAILE.code,
                StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code
            )
        }
    }

    /**
     * Fails early through initListener when NFC is absent or off, or when no device ID can be
     * read. The server address and identity are stored only after these checks pass.
     */
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {

        val applicationContext = context.applicationContext

        // 获取 NfcAdapter 实例并检查设备是否支持 NFC
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)

        if (nfcAdapter == null ) {
            initListener.onResponse(StatusCode.ININ_FAILE.code,"请确认设备是否支持NFC功能")
            return
        } else if (!nfcAdapter.isEnabled) {
            initListener.onResponse(StatusCode.ININ_FAILE.code,"设备NFC功能未开启")
            return
        }

        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
    // Server settings are overwritten only when both values are given; an empty ip or a port of 0
    // keeps what Constant and SpManager already hold.
    if (ip.length > 0 && port != 0) {
        Constant.SOCKETIP = ip
        Constant.PORT = port
        SpManager.serviceIp = ip
        SpManager.servicePort = port
    }
    // For example, appid "A1" and device ID "D9" give SNH "A1&nfc&D9".
    Constant.SNH = appid + "&nfc&" + deviceId
    SpManager.SNH = Constant.SNH
    SpManager.appid = appid
    SpManager.deviceId = deviceId

        initListener.onResponse(StatusCode.ININ_OK.code)
    }

    override fun readCardTagWithCan(
        context: Context,
        tag: Tag,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardTagWithCan(context, tag, canNumber, readCardListener)
        try {
            val techList: Array<out String?>? = tag.techList
            // The JSON is used only for the log line; a serialisation error is logged and replaced
            // by an empty string so the read continues.
            val techListJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(logTag, "NFC标签： " + techListJson)
            // A null tech list passes this check. Only a list that lacks IsoDep is rejected, and
            // the read then ends with this failure callback.
            if (techList != null && !(techList.contains("android.nfc.tech.IsoDep"))) {
                readCardListener.onReadCardState(
                    StatusCode.READCARD_FAILE.code,
                    "不支持的标签"
                )
                return
            }
            // The listener lives on NfcApduTransceiver and is replaced on each read. Only lost-tag
            // or out-of-date errors stop the session; other errors are ignored here.
            NfcApduTransceiver.errorListener = object : NFCErrorListener {
                override fun onError(error: String) {
                    val lowerCase = error.lowercase()
                    if (lowerCase.contains("tag was lost") || lowerCase.contains("is out of date")) {
                        // 先设置停止标志
                        stopRequested = true
                        // 关闭 Socket
                        SocketManager.close()
                        // 通知上层状态
                        notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        // 最后取消任务
                        pendingTask?.let { task ->
                            if (!task.isDone) {
                                // cancel(true) interrupts the executor thread if the task is still
                                // running.
                                task.cancel(true)
                            }
                        }
                    }
                }

            }
            // The previous tag connection is closed before the new one is taken; any close error,
            // such as one from a tag already gone, is swallowed.
            try {
                isoDep?.close()
            } catch (e: Exception) {
            }
            isoDep = IsoDep.get(tag)
            // The MRZ fields are blanked so values from an earlier MRZ read are not left alongside
            // the CAN.
            documentNumber = ""
            dateOfBirth = ""
            dateOfExpiry = ""
            this.canNumber = canNumber
            this.readCardListener = readCardListener
            startTask()
        } catch (e: Exception) {
            // Any failure while preparing is reported straight to the caller's listener, not
            // through notifyStatus.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }


    }

    /**
     * Works like readCardTagWithCan, but it clears canNumber first, stores the three MRZ fields
     * instead and does not call the base-class method.
     */
    override fun readCardTagWithMrz(
        context: Context,
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        try {
            this.canNumber = ""
            val techList: Array<out String?>? = tag.techList
            val techListJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(logTag, "NFC标签： " + techListJson)
            if (techList != null && !(techList.contains("android.nfc.tech.IsoDep"))) {
                readCardListener.onReadCardState(
                    StatusCode.READCARD_FAILE.code,
                    "不支持的标签"
                )
                return
            }
            NfcApduTransceiver.errorListener = object : NFCErrorListener {
                override fun onError(error: String) {
                    val lowerCase = error.lowercase()
                    if (lowerCase.contains("tag was lost") || lowerCase.contains("is out of date")) {

                        // 先设置停止标志
                        stopRequested = true
                        // 关闭 Socket
                        SocketManager.close()
                        // 通知上层状态
                        notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        // 最后取消任务
                        pendingTask?.let { task ->
                            if (!task.isDone) {
                                task.cancel(true)
                            }
                        }
                    }
                }

            }
            try {
                isoDep?.close()
            } catch (e: Exception) {
            }
            isoDep = IsoDep.get(tag)
            documentNumber = documentNumberStr
            dateOfBirth = dateOfBirthStr
            dateOfExpiry = dateOfExpiryStr
            this.readCardListener = readCardListener
            startTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }


    }

    /**
     * Starts a non-silent read with the tag and credentials already stored, without clearing
     * stopRequested as startTask does.
     */
    override fun openReader() {
        startReading(this@NfcPassportManager)
    }

    // SocketManager.readPassportViaSocket 连接登录后：转发本卡的APDU
    override fun startReading() = readPassportViaSocket(this)


    /**
     * Takes the Tag out of an NFC Intent and passes it on; an Intent without EXTRA_TAG ends with
     * no listener callback.
     */
    override fun readCardIntentWithCan(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
        try {
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            if (tag != null) {
                readCardTagWithCan(context, tag, canNumber, readCardListener)
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }

    }

    /**
     * Same as the CAN variant; canNumber is cleared here and again in readCardTagWithMrz.
     */
    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithMrz(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        try {
            this.canNumber = ""
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            if (tag != null) {
                readCardTagWithMrz(
                    context,
                    tag,
                    documentNumberStr,
                    dateOfBirthStr,
                    dateOfExpiryStr,
                    readCardListener
                )
            }
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }

    }

    /**
     * Called for each APDU during the session; flag is ignored, and null means no tag is
     * connected.
     */
    override fun transmit(byteArray: ByteArray, flag: Int): ByteArray? {

        return if (isoDep == null) {
            null
        } else {
            return NfcApduTransceiver.transceive(isoDep!!, byteArray)
        }
    }

    companion object {
        /**
         * Keeps one read per manager. An unfinished earlier task is cancelled with interrupt and
         * the socket is closed before the new task is submitted. Its Future is kept in pendingTask
         * so the error listeners can cancel it.
         */
        fun startReading(
            manager: NfcPassportManager,
            silent: Boolean = false
        ) {
            if (manager.pendingTask != null) {
                manager.pendingTask?.apply {
                    if (!this.isDone) {
                        this.cancel(true)
                    }
                }
            }
            SocketManager.close()
            if (!silent) {
                // startTime is recorded only for non-silent reads; the cached-result path in
                // PassportReadTask measures duration from it.
                manager.startTime = SystemClock.elapsedRealtime()
                // a new random 16-character string is generated for each non-silent read; its value is not kept
                TurnsUtils.generateRandomAlphaNumericString(16)
            }
            manager.pendingTask = manager.executor
                .submit(PassportReadTask(manager, silent))
        }
    }


}
