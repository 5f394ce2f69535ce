/*
 * Reads ID cards from a SAM module over USB by polling on one background thread and sending the
 * results to a ReadCardListener on the main thread. readCard stores the listener and calls
 * scheduleFindCard, which submits one polling task at a time. The task sends a find command, then
 * a select command, then a read command, parses the card, and posts messages to a main-looper
 * handler. Its finally block queues another poll 200 ms later while Constant.OPEN_USB is set and
 * reading is not stopped, so the loop runs until readCardStop or readCardReleaseDestory.
 * SamInitListener wraps the caller's InitListener to run SAM setup after a successful init.
 */
package card.reader.sam.usb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.holder.NfcReader
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class SamUsbCardReader : NfcReader {

    companion object {
        private const val MSG_POLL_SAM = 1001
        private const val MSG_READ_SUCCESS = 1002
        private const val MSG_IC_SUCCESS = 1003
        private const val MSG_READ_STATE = 1005

        private const val POLL_INTERVAL_MS = 200L
        private const val FIND_CARD_READ_LENGTH = 64

        @JvmStatic
        private fun sendStateMessage(reader: SamUsbCardReader, code: Int, msg: String) {
            LogUtils.i("readcard", "$msg")
            val message = reader.handler.obtainMessage()
            message.what = MSG_READ_STATE
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            message.data = bundle
            reader.handler.sendMessage(message)
        }
    }

    /**
     * A single thread keeps SAM commands in order, and the pollTask check keeps at most one poll
     * submitted at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    private var pollTask: Future<*>? = null

    @Volatile
    private var cardFoundTime = 0L

    /**
     * The worker writes this after each read attempt and the handler reads it on MSG_READ_SUCCESS;
     * a later failed parse can reset it to null before the message is handled.
     */
    private var idCard: IdCardData? = null
    private var listener: ReadCardListener? = null
    /**
     * Cleared by readCard and set by readCardStop; it is checked before submitting and again in
     * the finally block.
     */
    private var stopped = false

    /**
     * Built on the main looper so every listener callback runs on the main thread, whichever
     * thread posted the message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            when (message.what) {
                MSG_POLL_SAM -> scheduleFindCard()
                MSG_READ_SUCCESS -> {
                    // Returns early if a later poll has already replaced the card with null.
                    val card = idCard ?: return true
                    val currentListener = listener
                    currentListener?.onReadIDCardSuccess(card)
                    LogUtils.i("STEPTIME",
                        "" + TurnsUtils.getIDCardShort(card.id) + " \uff0c \u5934\u50cfbitmap\u662f\u5426\u6b63\u5e38\uff1a" + (card.bitmap != null) + ", \u6307\u7eb9\u6570\u636e\u957f\u5ea6\uff1a" + card.fingerPrint.size + "" + card.distime + "")
                    ReadCardUtils.idCardPhoto(card, listener)
                }
                MSG_IC_SUCCESS -> {
                    val icNumber = message.data.getString("icNumber")
                    val iccListener = listener
                    iccListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
                }
                MSG_READ_STATE -> {
                    val code = message.data.getInt("code")
                    val msg = message.data.getString("str")
                    val stateListener = listener
                    stateListener?.onReadCardState(code, msg)
                }
            }
            return true
        }
    })

    init {
        // Sets the global reader type as soon as this reader is built.
        Constant.READCARD_TYPE = ReadCardType.SAM_USB
    }

    override fun isAvailable(): Boolean {
        return false
    }


    override fun initReaderWithDevice(context: Context, appid: String, device: File, readerType: Int, ip: String, timeout: Int, initListener: InitListener) {
        // Forwards to the interface default, dropping readerType and timeout.
        super.initReaderWithDevice(context, appid, device, ip, initListener)
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // Device init runs through this entry; ip and port are not used, and the listener is
        // wrapped so SAM setup runs before the caller is told.
        SamUsbDevice.init.initDevice(context, SamInitListener(initListener))
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        super.readCard(context, readCardListener)
        // The listener must be stored and stopped cleared before scheduling, because
        // scheduleFindCard returns at once while stopped is true.
        this.listener = readCardListener
        stopped = false
        scheduleFindCard()
    }

    override fun resumeReading() {
        // Does not clear stopped, so it has no effect after readCardStop until readCard is called
        // again.
        scheduleFindCard()
    }

    override fun readCardReleaseDestory() {
        // With OPEN_USB false, scheduleFindCard and the finally block both stop the polling loop.
        Constant.OPEN_USB = false
        SamUsbDevice.init.close()
    }

    override fun readCardStop() {
        listener = null
        stopped = true
        // Drops any pending poll, success or state messages; a task that is already running still
        // finishes, but its finally block will not queue another poll and its callbacks find no
        // listener.
        handler.removeCallbacksAndMessages(null)
    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    override fun checkFP(flag: Byte, timeout: Long) {

    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {

    }

    override fun openReader() {

    }

    override fun resetDevice() {

    }

    override fun closeReader() {

    }

    override fun readPassiveWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun sendApduReadCard(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }


    private fun scheduleFindCard() {
        // Calls from readCard, resumeReading and the handler all funnel here, so extra calls while
        // a task is still running are ignored.
        if (stopped || !Constant.OPEN_USB) {
            return
        }
        val task = pollTask
        if (task != null && !task.isDone) {
            return
        }
        pollTask = executor.submit(Runnable {
            try {
                // The first command gets a 64-byte read with the limits shown.
                val findResponse = SamUsbDevice.init.sendAndReadSAM(
                    CardProtocol.READ_ID_CARD_COMMAND,
                    FIND_CARD_READ_LENGTH,
                    200
                )
                // A response shorter than 10 bytes, or with a byte at index 9 other than 0x9F,
                // ends this poll with no state message, so an empty poll tells the listener
                // nothing.
                if (findResponse.size < 10 || findResponse[9] != 0x9F.toByte()) {
                    val error = "sam find card error: " + BytesUtils.bytesToHexString(findResponse)
                    return@Runnable
                }

                val selectResponse = SamUsbDevice.init.sendAndReadSAM(
                    CardProtocol.READ_PHOTO_COMMAND,
                    FIND_CARD_READ_LENGTH,
                    200
                )
                // From here on, any check that fails reports READCARD_FAILE to the listener.
                if (selectResponse.size < 10 || selectResponse[9] != 0x90.toByte()) {
                    val error = "sam select card error: " + BytesUtils.bytesToHexString(selectResponse)
                    sendStateMessage(this@SamUsbCardReader, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@Runnable
                }

                cardFoundTime = SystemClock.elapsedRealtime()
                // FIND_CARD_SUCCESS is sent before the long read so the listener hears about the
                // card early.
                sendStateMessage(this@SamUsbCardReader, StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                val packRequest = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
                    CardProtocol.wrapApdu(byteArrayOf())
                } else {
                    CardProtocol.wrapApdu(byteArrayOf())
                }
                // The full read uses a much larger buffer (2500) and wait (2000) than the 64-byte
                // find and select steps.
                val selectReadResponse = SamUsbDevice.init.sendAndReadSAM(packRequest, 2500, 2000)
                if (selectReadResponse.size < 10 || selectReadResponse[9] != 0x90.toByte()) {
                    val error = "sam read card error: " + BytesUtils.bytesToHexString(selectReadResponse)
                    sendStateMessage(this@SamUsbCardReader, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return@Runnable
                }

                // The response is parsed with the time the card was found.
                idCard = CardProtocol.parseCardResponse(selectReadResponse, cardFoundTime)
                if (idCard != null) {
                    SamUsbDevice.init.write(LocalCmd.Cmd_voice, LocalCmd.Cmd_voice.size)
                    sendStateMessage(this@SamUsbCardReader, StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    // Fingerprints are parsed on the worker thread before MSG_READ_SUCCESS is
                    // posted, so the handler sees fingerPrintData already filled in.
                    if (idCard != null && !idCard!!.fingerPrint.isEmpty()) {
                        idCard?.fingerPrintData = CardProtocol.parseFingerPrints(idCard!!.fingerPrint)
                    }
                    handler.sendEmptyMessage(MSG_READ_SUCCESS)
                    return@Runnable
                }
                // Reached when parseCardResponse returns null.
                sendStateMessage(this@SamUsbCardReader, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } catch (throwable: Exception) {
                // Any exception in the three steps is reported as a read failure, and the finally
                // block still queues the next poll.
                sendStateMessage(this@SamUsbCardReader, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // Keep polling while USB is open and reading has not been stopped
                if (Constant.OPEN_USB && !stopped) {
                    // Polls are queued through the handler rather than looped in place; when the
                    // message arrives, scheduleFindCard checks stopped, OPEN_USB and pollTask
                    // again.
                    handler.sendEmptyMessageDelayed(MSG_POLL_SAM, POLL_INTERVAL_MS)
                }
            }
        })
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return null
    }

    /**
     * Runs extra SAM commands on a successful init, then forwards the code with the SAM id
     * appended to the message.
     */
    class SamInitListener(private val listener: InitListener) : InitListener {
        override fun onResponse(code: Int, msg: String) {
            var result = msg
            if (code == StatusCode.ININ_OK.code) {
                // Sends the wrapped select command and reads up to 64 bytes; the checks below
                // index up to byte 12, so a shorter response throws.
                SamUsbDevice.init.write(CardProtocol.WRAPPED_SELECT_COMMAND, CardProtocol.WRAPPED_SELECT_COMMAND.size)
                val response = SamUsbDevice.init.readSAM(64, 600)
                val responseHex = "" + BytesUtils.bytesToHexString(response)
                // Further setup runs only when bytes 9 to 11 are 0x90, 0x05 and 0x00.
                if (response[9] == 0x90.toByte() && response[10] == 0x05.toByte() && response[11] == 0x00.toByte()) {
                    // When byte 12 is 0x21 and a samCode is configured, two commands carrying
                    // samCode are sent and their responses are only logged.
                    if (response[12] == 0x21.toByte() && Constant.samCode.size != 0) {
                        val input = byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode
                        val command1 = CardProtocol.wrapApdu(input)
                        SamUsbDevice.init.write(command1, command1.size)
                        val response1 = SamUsbDevice.init.readSAM(64, 300)
                        LogUtils.i("", "sam key result = " + BytesUtils.bytesToHexString(response1))
                        val input2 = byteArrayOf() + Constant.samCode
                        val command2 = CardProtocol.wrapAltApdu(input2)
                        val response2 = SamUsbDevice.init.sendAndReadSAM(command2, 64, 100)
                        LogUtils.i("", "sam key result2 = " + BytesUtils.bytesToHexString(response2))
                    }
                    // When byte 12 is 0x10, an empty wrapped APDU is sent and its response is read
                    // and thrown away.
                    if (response[12] == 0x10.toByte()) {
                        val command = CardProtocol.wrapApdu(byteArrayOf())
                        SamUsbDevice.init.write(command, command.size)
                        SamUsbDevice.init.readSAM(64, 300)
                    }
                }
                // The SAM id is appended for every ININ_OK code, even when the checks above did
                // not match.
                result += CardProtocol.parseSamId(response)
            }
            // Codes other than ININ_OK pass through with the message unchanged.
            listener.onResponse(code, result)
        }
    }
}
