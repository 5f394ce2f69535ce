/*
 * Reads identity cards from a serial SAM device by polling it on one background thread and passing
 * results to a ReadCardListener on the main thread. initReaderWithDevice stores the device path,
 * sets Constant.OPEN_SERIALPORT and fills cardHeader; readCard then stores the listener and calls
 * startPolling. Each poll sends up to three idSamDataExchange commands in order, each gated on the
 * previous response. When a poll ends, if the port is still open and reading was not stopped, it
 * posts message 1001 with a 600 ms delay, and the main-thread handler calls startPolling again.
 * The loop ends after readCardStop sets stopped or readCardReleaseDestory clears OPEN_SERIALPORT.
 */
package app.readcard.serial

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.holder.NfcReader
import card.reader.sam.usb.CardProtocol
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import com.reader.idCardUartDevice.JniReturnData
import com.reader.idCardUartDevice.publicSecurityIDCardLib
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class SerialIdCardReader : NfcReader {
    private val handler: Handler
    private var idCardData: IdCardData? = null
    private var readCardListener: ReadCardListener? = null
    /**
     * Holds the running poll so startPolling can skip a new submit while the previous one is still
     * running.
     */
    @Volatile private var pollFuture: Future<*>? = null
    /**
     * Set when the card-select response matches cardHeader, and passed to parseCardResponse as the
     * start of the read.
     */
    @Volatile private var startTimeMillis: Long = 0
    /**
     * Set by readCardStop and cleared by readCard; startPolling and the reschedule step both check
     * it.
     */
    private var stopped = false

    /**
     * Runs at construction, so creating this reader changes the shared Constant.READCARD_TYPE for
     * all code that reads it.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_L550
    }

    /**
     * A single thread keeps polls in sequence, so two exchanges never reach the device at the same
     * time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used until initReaderWithDevice replaces it with the absolute path of the given device.
     */
    private var devicePath: String = "/dev/ttyS3"
    private val samLib = publicSecurityIDCardLib()
    // Expected header of the card-select response, filled in by initReaderWithDevice
    private val cardHeader = ByteArray(19)

    constructor() {
        // Bound to the main looper, so every listener callback below runs on the main thread,
        // while the device exchange runs on the executor.
        handler = Handler(Looper.getMainLooper(), { msg ->
            when (msg.what) {
                // Delayed retry posted at the end of each poll, which turns the single-shot worker
                // task into a repeating loop.
                1001 -> {
                    startPolling()
                }
                // idCardData was written on the worker thread before this message was sent;
                // success is reported first and the photo is handled afterwards by
                // ReadCardUtils.idCardPhoto.
                1002 -> {
                    idCardData?.let {
                        readCardListener?.onReadIDCardSuccess(it)
                        LogUtils.i(
                            "STEPTIME",
                            "证件号：${TurnsUtils.getIDCardShort(it.id)} ，" +
                                    " 头像bitmap是否正常：${it.bitmap != null}, 总耗时：${it.distime}ms"
                        )
                        ReadCardUtils.idCardPhoto(
                            it,
                            readCardListener
                        )
                    }
                }
                // Delivers an IC number taken from the message bundle under the "icNumber" key.
                1003 -> {
                    val icNumber = msg.data.getString("icNumber")
                    readCardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
                }
                // Status messages built by postStatus carry their code and text in the bundle
                // under "code" and "str".
                1005 -> {
                    val state = msg.data.getInt("code")
                    val str = msg.data.getString("str")
                    readCardListener?.onReadCardState(state, str)
                }
            }
            // Returning true marks the message as handled in every case, including unknown what
            // values.
            true
        })
    }

    override fun openReader() { }

    override fun readPassive(context: Context, readCardListener: ReadCardListener) {
        NfcReader.readCard(context, readCardListener)
    }

    override fun readPassiveWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) { }

    override fun closeReader() { }

    /**
     * Always false for this reader, whatever the state of the serial port.
     */
    override fun isAvailable(): Boolean {
        return false
    }

    /**
     * Returns 0 after writing the value to /dev/l550_card, or 1 if the node does not exist or the
     * write throws.
     */
    fun writeDeviceNode(value: CharArray): Int {
        try {
            val file = File("/dev/l550_card")
            if (file.exists()) {
                BufferedWriter(FileWriter(file)).use { it.write(value) }
                LogUtils.i("readcard", "------------/dev/l550_card: ${String(value)}")
                return 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 1
    }

    override fun resetDevice() { }

    override fun readCardIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        NfcReader.readCardIntent(context, intent, readCardListener)
    }

    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        NfcReader.readCardIntentWithCan(context, intent, canNumber, readCardListener)
    }

    override fun readCardIntentWithMrz(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        NfcReader.readCardIntentWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun readCardTag(context: Context, tag: Tag, readCardListener: ReadCardListener) {
        NfcReader.readCardTag(context, tag, readCardListener)
    }

    override fun readCardTagWithCan(context: Context, tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        NfcReader.readCardTagWithCan(context, tag, canNumber, readCardListener)
    }

    override fun readCardTagWithMrz(context: Context, tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        NfcReader.readCardTagWithMrz(context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    /**
     * Passes the call to NfcReader.readPassive first, then stores the listener and starts serial
     * polling on top of it.
     */
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        NfcReader.readPassive(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false
        // Only on this model, the device node gets '1' before polling starts;
        // readCardReleaseDestory writes '0' on the same model.
        if ("SG7908" == Build.MODEL) {
            writeDeviceNode(charArrayOf('1'))
        }
        startPolling()
    }

    /**
     * The serial path is used only if the device file exists; otherwise the listener gets
     * ININ_FAILE and nothing else changes.
     */
    override fun initReaderWithDevice(context: Context, appid: String, device: File, baudRate: Int, ip: String, type: Int, initListener: InitListener) {
        NfcReader.initReaderWithDevice(context, appid, device, ip, initListener)
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        devicePath = device.absolutePath
        Constant.SNH = DevicesUtils.getDeviceId(context)
        Constant.OPEN_SERIALPORT = true
        SpManager.hardwareNumber = ""
        // ININ_OK is reported before cardHeader is filled, so the header is complete only once
        // this method returns.
        initListener.onResponse(StatusCode.ININ_OK.code)
        // The indices not set here stay 0, so the 19-byte check in startPolling also requires
        // zeros at those positions.
        cardHeader[0] = -86
        cardHeader[1] = -86
        cardHeader[2] = -86
        cardHeader[3] = -106
        cardHeader[4] = 105
        cardHeader[6] = 12
        cardHeader[9] = -112
        cardHeader[18] = -100
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, type: Int, initListener: InitListener) {
        NfcReader.initReaderNet(context, appid, ip, initListener)
    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}

    override fun getBLEVoltage(callBack: (String) -> Unit) {}

    override fun sendAPDUWithReturn(apdu: ByteArray, mode: Int): ByteArray? { return null }

    override fun checkFP(byte: Byte, time: Long) {}

    override fun closeOrOpenAutoFindCard(on: Boolean) {}

    /**
     * Returns without submitting if reading is stopped, the port is closed, or an earlier poll has
     * not finished.
     */
    fun startPolling() {
        if (stopped || !Constant.OPEN_SERIALPORT) return
        val f = pollFuture
        if (f != null && !f.isDone) return
        pollFuture = executor.submit(Runnable {
            try {
                var respData: ByteArray
                try {
                    var ret = JniReturnData()
                    ret = samLib.idSamDataExchange(ret, devicePath, CardProtocol.READ_ID_CARD_COMMAND)
                    // Only a result of 15 moves on; any other value ends this poll without a
                    // status, and the finally block still reschedules it.
                    if (ret.result == 15) {
                        val result = BytesUtils.hexStringToBytes(ret.iDCardData)
                        // Byte 9 is compared with 159.toByte(); converting both sides to Double
                        // keeps their signed values, so this is a plain byte equality test.
                        if (result[9].toDouble() == 159.toByte().toDouble()) {
                            ret = JniReturnData()
                            ret = samLib.idSamDataExchange(ret, devicePath, CardProtocol.READ_PHOTO_COMMAND)
                            if (ret.result == 19) {
                                var foundCard = true
                                respData = BytesUtils.hexStringToBytes(ret.iDCardData)
                                var i = 0
                                // Compares all 19 bytes, indices 0 through 18; a response shorter
                                // than 19 bytes throws here and is reported as a read failure by
                                // the catch below.
                                while (i <= 18) {
                                    if (cardHeader[i] != respData[i]) {
                                        foundCard = false
                                        break
                                    }
                                    i++
                                }
                                if (foundCard) {
                                    // Timing starts only when a card is confirmed, so the earlier
                                    // select commands are not counted.
                                    startTimeMillis = SystemClock.elapsedRealtime()
                                    postStatus(this, StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                    ret = JniReturnData()
                                    ret = samLib.idSamDataExchange(ret, devicePath, CardProtocol.READ_FINGER_COMMAND)
                                    val cardResponse = BytesUtils.hexStringToBytes(ret.iDCardData)
                                    // The third response is parsed only if its byte 9 matches
                                    // 144.toByte(); any other value is reported as READCARD_FAILE.
                                    if (cardResponse[9].toDouble() == 144.toByte().toDouble()) {
                                        // A null parse result is reported as a failure, and
                                        // message 1002 is sent only for a non-null result.
                                        idCardData = CardProtocol.parseCardResponse(cardResponse, startTimeMillis)
                                        if (idCardData != null) {
                                            postStatus(this, StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                            handler.sendEmptyMessage(1002)
                                        } else {
                                            postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                        }
                                    } else {
                                        postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the exchange sequence, including an index past the end of a
                    // response array, is turned into a READCARD_FAILE status.
                    postStatus(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            } finally {
                // Poll again while the serial port is open and reading was not stopped
                if (Constant.OPEN_SERIALPORT && !stopped) {
                    // Rescheduling goes through the main-thread handler, so readCardStop can
                    // cancel a pending retry by removing queued messages.
                    handler.sendEmptyMessageDelayed(1001, 600)
                }
            }
        })
    }

    /**
     * Clearing the listener and the queued messages stops pending retries and drops any status or
     * result not yet delivered.
     */
    override fun readCardStop() {
        stopped = true
        readCardListener = null
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Clearing OPEN_SERIALPORT makes startPolling return early and stops the finally block from
     * scheduling another poll.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        if ("SG7908" == Build.MODEL) {
            writeDeviceNode(charArrayOf('0'))
        }
    }

    override fun resumeReading() {}

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    companion object {
        /**
         * Logs the status text, then sends it as message 1005 so the main thread calls
         * onReadCardState with the code and text.
         */
        private fun postStatus(reader: SerialIdCardReader, code: Int, msg: String) {
            LogUtils.i("readcard", "------------状态信息：" + msg)
            val message = reader.handler.obtainMessage()
            message.what = 1005
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            message.data = bundle
            reader.handler.sendMessage(message)
        }
    }
}
