/*
 * Reads passports over a Bluetooth board for the BLE_ZG_BJ read type. initReaderNet saves the
 * server address, app id and device id, then asks the board for its hardware number and builds the
 * SNH string from those values. Both read entry points pass their credentials to readPassport,
 * which fills the shared relay and starts the socket connection on the base class's executor.
 * onReadSuccess runs the relay's read with this object as its transceiver and reports failure or
 * success. Stopping resets the relay and the listener, and releasing also disconnects the board.
 */
package passport.read

import android.content.Context
import android.content.Intent
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import app.talvadex.readcard.TalvaDexReadCard
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils

/**
 * 至高背夹蓝牙读卡: reads passports through the BLE board that BleZGManager talks to. Once logged in, TalvaDexReadCard's
 * relay lets the decoding server read the chip, each APDU going to the board through transmit.
 */
class BleZgPassportReader : ReadCardBase(), TalvaDexReadCard.ApduTransceiver {

    /**
     * Credentials written by readPassport are read back in onReadSuccess, so both must use this
     * one instance.
     */
    private val relay = TalvaDexReadCard()

    init {
        // Set when an instance is built, so the global read type switches to this board as soon as
        // the reader exists.
        Constant.READCARD_TYPE = ReadCardType.BLE_ZG_BJ
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The address is saved only when both parts are given; an empty ip or a port of 0 keeps
        // what Constant and SpManager already held.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // Cleared on every init, so no token from before this init is kept.
        SpManager.token = ""
        SpManager.appid = appid
        // Without a connected board the init fails at once, before any bytes are sent.
        if (!BleZGManager.init.isConnected()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, "${StatusCode.ININ_FAILE.msg},请检查蓝牙设备是否连接成功")
            return
        }
        // 查询硬件编号
        BleZGManager.init.sendCCAPDUData(byteArrayOf())
        val hardwareReply = BleZGManager.init.receiveCCData(17, 1000, false)
        // A missing reply, or one shorter than 6 bytes, fails the init with no hardware number
        // stored.
        if (hardwareReply == null || hardwareReply.size < 6) {
            initListener.onResponse(StatusCode.ININ_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // The first 6 bytes as upper-case hex, e.g. B6 00 00 00 00 01 gives "B60000000001".
        val hardwareNumber = BytesUtils.bytesToHexString(hardwareReply.copyOfRange(0, 6))
        Constant.hardwareNumber = hardwareNumber
        // The app id, hardware number and device id are joined by "&", e.g.
        // "app&B60000000001&dev".
        Constant.SNH = appid + "&" + hardwareNumber + "&" + deviceId
        SpManager.SNH = Constant.SNH
        SpManager.hardwareNumber = hardwareNumber
        initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
    }

    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // The base class handles the call first; then the MRZ fields go on to readPassport with
        // the CAN left empty.
        super.readCardIntentWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        readPassport(documentNumberStr, dateOfBirthStr, dateOfExpiryStr, "", readCardListener)
    }

    override fun readCardIntentWithCan(context: Context, intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
        // A CAN read leaves all three MRZ fields empty.
        readPassport("", "", "", canNumber, readCardListener)
    }

    /** The MRZ data or the CAN go to the relay; connecting logs in (onSocketOK), then onReadSuccess reads. */
    private fun readPassport(number: String, birth: String, expiry: String, can: String, readCardListener: ReadCardListener) {
        relay.documentNumber = number
        relay.dateOfBirth = birth
        relay.dateOfExpiry = expiry
        relay.canNumber = can
        listener = readCardListener
        passportMode = true
        // A passport from an earlier read is dropped before the new read starts.
        passportData = null
        // Connecting runs on the executor, so the caller's thread does not wait for it.
        pendingTask = executor.submit { SocketManager.connect(this) }
    }

    override fun onReadSuccess() {
        // Reset before each read, so a stop from an earlier read does not carry over into this
        // one.
        relay.stopRequested = false
        relay.readPassportViaSocket(this)
        // The result is taken from the relay right after the read call returns.
        passportData = relay.passportData
        // A null result is reported as 解码失败; the wrong date-of-birth test expects exactly this
        // state.
        if (passportData == null) {
            notifyState(StatusCode.READCARD_FAILE.code, "解码失败")
            return
        }
        notifyState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        // The success state is sent first, and the passport then goes out through
        // PassportSuccessRunnable on the handler.
        handler.post(PassportSuccessRunnable(this))
    }

    /** One chip APDU through the board; its answer keeps the status word for the server. */
    override fun transmit(apdu: ByteArray, timeout: Int): ByteArray =
        BleZGManager.init.sendAPDUWithReturn(apdu, 256, 500, false)

    override fun readCardStop() {
        relay.readCardStop()
        listener = null
    }

    override fun readCardReleaseDestory() {
        // Release first stops the read, then clears the passport and disconnects the board, so a
        // later initReaderNet fails its isConnected check until the board is connected again.
        readCardStop()
        passportData = null
        BleZGManager.init.disConnectBtDevice()
    }
}
