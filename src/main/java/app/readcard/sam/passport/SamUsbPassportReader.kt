package app.readcard.sam.passport

import android.os.SystemClock
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import app.talvadex.readcard.TalvaDexReadCard
import card.reader.sam.usb.CardProtocol
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils

/**
 * The SAM module readers over USB (SamUsbDevice): the module looks for a card; an ID card is read on the module's
 * SAM, a passport by the decoding server's relay with the chip's APDUs passing through the module. Another card is
 * handed to the app (CardFoundRunnable). SocketPassportReader reads ID cards through the decoding server instead.
 */
open class SamUsbPassportReader : ReadCardBase(), TalvaDexReadCard.ApduTransceiver {

    @Volatile
    var stopped = false
    private val relay = TalvaDexReadCard()

    /** The module's SAM id; "" when it gives none. */
    val samId: String
        get() = CardProtocol.parseSamId(SamUsbDevice.init.sendAndReadSAM(CardProtocol.WRAPPED_SELECT_COMMAND, 64, 600))

    /** The module checks a finger against the prints of the card it read last. */
    val internalCheckSupported: Boolean
        get() = idCardData?.fingerPrint?.isNotEmpty() == true

    /** Looks for a card: an ID card, or a passport in passport mode. */
    fun startReading() {
        ready = false
        stopped = false
        restartReading()
    }

    override fun restartReading() {
        if (ready || stopped) return
        pendingTask = executor.submit { findCard() }
    }

    /** Asks the module for the card in its field (F0 41: kind, UID) until one of the kind sought is there. */
    private fun findCard() {
        notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
        try {
            while (!ready && !stopped && Constant.OPEN_USB) {
                Thread.sleep(POLL_INTERVAL_MS)
                val found = SamUsbDevice.init.sendAndReadSAM(CardProtocol.SELECT_CARD_COMMAND, 64, 200)
                if (found.size < 12 || found[9] != 0xF0.toByte()) continue
                val idCard = (found[10].toInt() and 0x0F) == 3
                val uid = found.copyOfRange(11, found.size - 1)
                if (idCard == passportMode) {
                    // another card: the app takes it over
                    if (!passportMode) {
                        ready = true
                        handler.post(CardFoundRunnable(this, uid))
                        return
                    }
                    continue
                }
                uuid = BytesUtils.bytesToHexString(uid)
                readStartTime = SystemClock.elapsedRealtime()
                notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                if (passportMode) clearMessages() else cancelPending(false)
                return
            }
        } catch (e: InterruptedException) {
        }
    }

    /** Reads the ID card found on the module's SAM: find, select, then its text, photo and prints. */
    override fun cancelPending(rest: Boolean) {
        pendingTask = executor.submit {
            if (ready || stopped) return@submit
            notifyState(StatusCode.READCARD_START.code, "读卡中...")
            val sam = SamUsbDevice.init
            val card = if (sam.sendAndReadSAM(CardProtocol.READ_ID_CARD_COMMAND, 64, 200)[9] == 0x9F.toByte()
                && sam.sendAndReadSAM(CardProtocol.READ_PHOTO_COMMAND, 64, 200)[9] == 0x90.toByte()
            ) {
                CardProtocol.parseCardResponse(sam.sendAndReadSAM(CardProtocol.wrapApdu(byteArrayOf()), 2500, 2000), readStartTime)
            } else {
                null
            }
            if (card != null) {
                handleIdCardResult(card)
            } else {
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                if (!readPaused) restartReading() else ready = true
            }
        }
    }

    /** Starts the passport read: the decoding server is connected, and once logged in (onSocketOK) it reads the chip. */
    override fun clearMessages() {
        super.clearMessages()
        pendingTask = executor.submit { if (!ready) SocketManager.connect(this) }
    }

    override fun onReadSuccess() {
        if (passportMode) readPassportViaApdu(this)
    }

    /** The relay reads the passport with the MRZ data (documentNumber, dateOfBirth, dateOfExpiry) or the CAN (canNumber). */
    fun readPassportViaApdu(transceiver: TalvaDexReadCard.ApduTransceiver) {
        relay.documentNumber = documentNumber
        relay.dateOfBirth = dateOfBirth
        relay.dateOfExpiry = dateOfExpiry
        relay.canNumber = canNumber
        relay.stopRequested = false
        relay.readPassportViaSocket(transceiver)
        passportData = relay.passportData
        ready = true
        if (passportData == null) {
            notifyState(StatusCode.READCARD_FAILE.code, "解码失败")
            return
        }
        notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        handler.sendEmptyMessage(MSG_READ_IDCARD)
    }

    /** An APDU to the card in the module's field; its answer keeps the status word. */
    override fun sendAPDUWithReturn(apdu: ByteArray, i: Int): ByteArray? = SamUsbDevice.init.sendAPDUWithReturn(apdu, i)

    override fun transmit(apdu: ByteArray, timeout: Int): ByteArray? = sendAPDUWithReturn(apdu, timeout)

    override fun readCardStop() {
        stopped = true
        ready = true
        reading = false
        listener = null
        relay.readCardStop()
        pendingTask?.cancel(true)
    }

    override fun readCardReleaseDestory() {
        readCardStop()
        Constant.OPEN_USB = false
        SamUsbDevice.init.close()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 200L
    }
}
