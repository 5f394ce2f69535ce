package app.nfc.reader

import com.vallerex.talvadex.interfaces.SendAPDUCallback

/**
 * 把 TalvaDex 库发出的原始 APDU 转交 UsbSamReader 单例执行。
 */
class ApduSendCallback : SendAPDUCallback {
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Long): ByteArray? {
        // toInt keeps only the low 32 bits, so a timeout above Int.MAX_VALUE wraps around.
        return UsbSamReader.getInstance().transceiveApdu(apdu, timeout.toInt())
    }
}
