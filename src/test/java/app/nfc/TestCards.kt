package app.nfc

import cards.BankCardEmulator
import cards.IdCardEmulator
import cards.PassportChip
import cards.isoDepTag
import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.StatusCode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull

/** The passport the tests read: ZHANG SAN, E12345678, born 900307, expiring 300101, CAN 123456, a JPEG face in DG2. */
object TestPassport {
    const val CAN = "123456"

    val face: ByteArray by lazy {
        val image = BufferedImage(48, 60, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 48) for (y in 0 until 60) setRGB(x, y, x * 5 shl 16 or (y * 4 shl 8))
        }
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    fun chip() = PassportChip("P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\nE123456782CHN9003071M3001019<<<<<<<<<<<<<<<0", CAN, face)

    /** The chip on a tag with NfcA and IsoDep. */
    fun tag(id: ByteArray = byteArrayOf(0x08, 0x51, 0x62, 0x73)) = isoDepTag(id, ByteArray(0), chip())

    /** [passport] holds the passport's fields, and its face when [photo]. */
    fun assertRead(passport: TalvaDexData?, photo: Boolean, states: Any? = null) {
        assertNotNull("states: $states", passport)
        val p = passport!!
        assertEquals("ZHANG SAN", p.nameOfHolder)
        assertEquals("ZHANG", p.primaryIdentifier)
        assertEquals("SAN", p.secondaryIdentifier)
        assertEquals("E12345678", p.documentNumber)
        assertEquals("CHN", p.nationality)
        assertEquals("900307", p.dateOfBirth)
        assertEquals("300101", p.dateOfExpiry)
        if (photo) assertArrayEquals(face, p.image) else assertNull(p.image)
    }
}

/** The ID card the tests read: 张三, born 19900307 in Beijing, 110101199003074512 unless another name and id are given. */
object TestIdCard {
    fun emulator(
        name: String = "张三", id: String = "110101199003074512", photo: ByteArray = ByteArray(1024) { it.toByte() }
    ) = IdCardEmulator(
        name, "1", "01", "19900307", "北京市东城区景山前街4号", id,
        "北京市公安局东城分局", "20200101", "20400101", photo, ByteArray(0)
    )

    /** [card] holds 张三's fields and a photo. */
    fun assertRead(card: IdCardData?, states: Any? = null) {
        assertNotNull("states: $states", card)
        val c = card!!
        assertEquals("张三", c.name)
        assertEquals("男", c.sex)
        assertEquals("汉", c.nation)
        assertEquals("19900307", c.birthday)
        assertEquals("北京市东城区景山前街4号", c.address)
        assertEquals("110101199003074512", c.id)
        assertEquals("北京市公安局东城分局", c.issue)
        assertEquals("20200101", c.startDate)
        assertEquals("20400101", c.endDate)
        assertNotNull(c.bitmap)
    }
}

/** The bank card the tests read: 6222021234567890123, with one purchase of 123.45 at 景山超市. */
object TestBankCard {
    fun emulator() = BankCardEmulator("6222021234567890123", "2912", "ZHANG/SAN", "110101199003074512",
        arrayOf("250301", "101500", 12345L, "景山超市"))

    /** The one card [rec] was given is the bank card, with its number and purchase; its JSON. */
    fun assertRead(rec: ReadRecorder): JSONObject {
        rec.waitFor { icCards.isNotEmpty() || hasState(StatusCode.READCARD_FAILE.code) }
        val (json, type) = rec.icCards.single()
        assertEquals(StatusCode.CARD_BANK.code, type)
        val card = JSONObject(json!!)
        assertEquals("6222021234567890123", card.getString("cardNo"))
        assertEquals("123.45", card.getJSONArray("transDetail").getJSONObject(0).getString("amount"))
        return card
    }
}
