// Device stand-ins: social-security, transit and SIM cards on IsoDep.
package cards

import android.nfc.Tag
import android.os.Bundle
import app.nfc.socialcard.LctCardReader
import com.vallerex.constants.NFcCmd
import com.vallerex.utils.BytesUtils

/** A tag with NfcA and IsoDep (with its historical bytes) holding the card. */
fun isoDepTag(id: ByteArray, historical: ByteArray, card: NfcCard): Tag {
    val nfcA = Bundle().apply {
        putShort("sak", 0x20)
        putByteArray("atqa", byteArrayOf(0x04, 0x00))
    }
    val isoDep = Bundle().apply { putByteArray("histbytes", historical) }
    return NfcCard.put(Tag.createMockTag(id, intArrayOf(1, 3), arrayOf(nfcA, isoDep), 0), card)
}

private val OK = byteArrayOf(0x90.toByte(), 0x00)
private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())

/** A social-security card: its application, and EF05 with records tag ‖ length ‖ value. */
class SocialSecurityCard(private val cardNum: String) : NfcCard {
    private var ef05 = false

    override fun transceive(data: ByteArray, raw: Boolean): ByteArray {
        val hex = BytesUtils.bytesToHexString(data)
        return when {
            data.contentEquals(NFcCmd.CMD_16) -> OK.also { ef05 = false }
            hex == "00A4020002EF05" -> OK.also { ef05 = true }
            ef05 && hex.startsWith("00B2") -> when (data[2].toInt()) {
                1 -> record(1, BytesUtils.hexStringToBytes("11000000000000000000000000000001"))
                2 -> record(2, "3".toByteArray())
                3 -> record(3, "3.00".toByteArray())
                5 -> record(5, BytesUtils.hexStringToBytes("20200101"))
                6 -> record(6, BytesUtils.hexStringToBytes("20300101"))
                7 -> record(7, cardNum.toByteArray())
                else -> NOT_FOUND
            }
            else -> NOT_FOUND
        }
    }

    private fun record(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value + OK
}

/** A transit card: its binary file 5 holds the card number, with the card kind in bytes 10..11. */
class TransitCard(private val number: ByteArray) : NfcCard {
    override fun transceive(data: ByteArray, raw: Boolean): ByteArray =
        if (data.contentEquals(LctCardReader.readCommand)) ByteArray(8) + number + ByteArray(14) + OK else NOT_FOUND
}

/** A mobile-operator SIM: its application's data in two parts (63 10 = more), and the secure element's id. */
class SimCard(private val part1: ByteArray, private val part2: ByteArray, private val seid: ByteArray) : NfcCard {
    override fun transceive(data: ByteArray, raw: Boolean): ByteArray = when (BytesUtils.bytesToHexString(data)) {
        "00A4040010D15600010180000000000004B0015200", "00A4040010D1560001010001600000000100000000" -> OK
        "00863F0000" -> part1 + byteArrayOf(0x63, 0x10)
        "00863F0100" -> part2 + OK
        "80CA004400" -> byteArrayOf(0x9F.toByte(), 0x7F, 0x0C, 0x00, 0x00) + seid + OK
        else -> NOT_FOUND
    }
}
