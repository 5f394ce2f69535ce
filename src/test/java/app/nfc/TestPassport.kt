package app.nfc

import cards.PassportChip
import cards.isoDepTag
import com.vallerex.bean.TalvaDexData
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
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
