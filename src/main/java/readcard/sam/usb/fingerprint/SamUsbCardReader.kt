/*
 * Drives a SAM module over USB, reusing the passport reader's shared state. Each read entry point
 * stores the listener, resets the inherited flags and document fields, and then calls
 * startReading. checkFP polls the SAM on an IO coroutine until it sees a 0x90 status, a stop, a
 * USB disconnect or a timeout, and then reports the result to the listener. initReaderNet
 * initializes the device and, on success, adds the serial, SAM id and firmware version to the init
 * message.
 */
package readcard.sam.usb.fingerprint

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.holder.NfcReader.NfcReaderDefaults
import app.readcard.sam.passport.SamUsbPassportReader
import card.reader.sam.usb.CardProtocol
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SamUsbCardReader: SamUsbPassportReader(){
    init {
        // Sets a global value, so each new instance overwrites whatever read type another reader
        // set.
        Constant.READCARD_TYPE = ReadCardType.SAM_202_USB
    }
    /**
     * Locks on this instance so that concurrent passive reads cannot interleave the ready check
     * with its reset below.
     */
    @Synchronized
    override fun readPassive(context: Context, readCardListener: ReadCardListener){
        NfcReaderDefaults.readCard(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        readPaused = true
        listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "USB未正常连接")
            return
        }
        // Returns without notifying the listener; because ready is cleared below, further calls
        // are dropped while it stays false.
        if (!ready) {
            return
        }
        dn = ""
        ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        passportMode = false
        startReading()
    }
    override fun checkFP(fp: Byte, outTime: Long) {
        if (!internalCheckSupported) {
            listener?.onCheckFP(false, "当前设备不支持内部核验", ByteArray(0))
            return
        }
        // An empty description means CardProtocol does not recognise the finger code, so the check
        // fails before any USB traffic.
        val fingerDesc = CardProtocol.fingerName(fp)
        if (fingerDesc.isEmpty()) {
            listener?.onCheckFP(false, "核验失败，指位信息不符合", ByteArray(0))
            return
        }
        // The clock starts before launch, so outTime covers the whole polling loop; with a zero or
        // negative outTime, the loop makes one round.
        val startTime = SystemClock.elapsedRealtime()
        RxLifeScope().launch({
            val (matched, hitData) = withContext(Dispatchers.IO) {
                var checkData = ByteArray(0)
                var shouldSend = true
                var ok = false
                // The loop leaves only on stop, USB loss, a successful status or an elapsed time
                // of at least outTime.
                while (true) {
                    if (stopped || !Constant.OPEN_USB) break
                    // a new request with a fresh random part is sent only after a non-empty response
                    if (shouldSend) {
                        val prefix = byteArrayOf(0x31, 0x00)
                        val random = TurnsUtils.randomHexString(16)
                        val randomBytes = random.toByteArray()
                        // The payload is the two-byte prefix, then the random string's bytes, then
                        // the finger byte, and CardProtocol wraps it as an APDU.
                        val command = CardProtocol.wrapApdu(prefix + (randomBytes + fp))
                        SamUsbDevice.init.write(command, command.size)
                    }
                    // Each read may block for its 1000 timeout argument, so the total time can
                    // pass outTime by up to one read.
                    val reply = SamUsbDevice.init.readSAM(1024, 1000)
                    // An all-zero reply is treated as no answer yet, so the next round only reads
                    // again and does not resend.
                    shouldSend = !BytesUtils.isByteArrayAllZero(reply)
                    // status byte 0x90 at offset 9 marks a successful check
                    ok = reply.size >= 10 && (reply[9].toInt() and 0xFF) == 0x90
                    if (ok) {
                        // Keeps the bytes after the status and drops the final byte; for example,
                        // a 20-byte reply gives bytes 10 to 18, which is nine bytes.
                        checkData = reply.copyOfRange(10, reply.size - 1)
                        break
                    }
                    val now = SystemClock.elapsedRealtime()
                    if (now - startTime >= outTime) break
                }
                Pair(ok, checkData)
            }
            if (matched) {
                listener?.onCheckFP(true, "核验完成", hitData)
            } else {
                listener?.onCheckFP(false, "核验失败", ByteArray(0))
            }
        }, { e ->
            listener?.onCheckFP(false, "核验异常，${e.message}", ByteArray(0))
        }, {
            // Reports CHECK_FP_START with the finger description found above.
            listener?.onReadCardState(StatusCode.CHECK_FP_START.code, fingerDesc)
        }, {

        })
    }
    /**
     * Unlike readPassive, this checks neither OPEN_USB nor ready; it only clears stopped before
     * reading.
     */
    override fun readCard(context: Context, readCardListener: ReadCardListener){
        NfcReaderDefaults.readPassive(context, readCardListener)
        listener = readCardListener
        stopped = false
        passportMode = false
        startReading()
    }

    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
        listener = readCardListener
        // CAN mode blanks the MRZ fields, so the CAN is the only stored key.
        documentNumber = ""
        dateOfBirth = ""
        dateOfExpiry = ""
        this.canNumber = canNumber
        stopped = false
        passportMode = true
        startReading()
    }

    override fun readCardIntentWithMrz(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.readCardIntentWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        listener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        // MRZ mode mirrors the CAN path and blanks canNumber instead.
        canNumber = ""
        stopped = false
        passportMode = true
        startReading()
    }


    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener,
    ) {

        SamUsbDevice.init.initDevice(
            context
            , object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    var responseMsg = msg
                    if (code == StatusCode.ININ_OK.code) {
                        // Asks for the serial with command A0 12, reading up to 64 bytes with
                        // timeout 50; it is appended only if splitResponse returns a non-empty
                        // payload.
                        val snResp = CardProtocol.splitResponse(
                            SamUsbDevice.init.sendAndReadSAM(
                                CardProtocol.wrapAltApdu(byteArrayOf(0xA0.toByte(), 0x12)),
                                64,
                                50
                            )
                        )
                        if (snResp != null && snResp.second.isNotEmpty()) {
                            responseMsg += " SN:${String(snResp.second)}"
                        }
                        responseMsg += " Sam ID编号:${samId}"
                        responseMsg += " 固件版本号:${Constant.firmwareVersion}"
                    }
                    // The code is forwarded unchanged, and failure messages pass through without
                    // the extra details.
                    initListener.onResponse(code, responseMsg)
                }
            })
    }



}
