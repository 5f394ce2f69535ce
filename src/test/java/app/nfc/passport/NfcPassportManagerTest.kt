package app.nfc.passport

import android.app.Application
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import cards.PassportChip
import cards.isoDepTag
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NfcPassportManagerTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()
    private val face = ByteArray(900) { (it * 7).toByte() }

    private fun chip() = isoDepTag(
        byteArrayOf(0x08, 0x51, 0x62, 0x73), ByteArray(0), PassportChip(
            "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\nE123456782CHN9003071M3001019<<<<<<<<<<<<<<<0", "123456", face
        )
    )

    /** The NFC_PASSPORT reader from ReadCardManager, after [settings]; what readPassportStart on the tag reports. */
    private fun read(settings: ReadSettingBuilder.() -> ReadSettingBuilder = { this }, start: ReadCardOutMethod.(ReadRecorder) -> Unit): Pair<NfcPassportManager, ReadRecorder> {
        val reader = sdk.start(ReadCardType.NFC_PASSPORT, settings = settings)
        val rec = ReadRecorder()
        reader.start(rec)
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return reader.getNSdk() as NfcPassportManager to rec
    }

    @Test
    fun passportIsReadByItsMrzDataWithThePhotoAsTheSettingAsks() {
        val (_, rec) = read { readPassportStart(chip(), "E12345678", "900307", "300101", it) }
        val passport = rec.passport
        assertNotNull("states: ${rec.states}", passport)
        passport!!
        assertEquals("ZHANG SAN", passport.nameOfHolder)
        assertEquals("E12345678", passport.documentNumber)
        assertEquals("CHN", passport.nationality)
        assertEquals("MALE", passport.gender)
        assertEquals("900307", passport.dateOfBirth)
        assertEquals("300101", passport.dateOfExpiry)
        assertNull(passport.image)

        val (_, withPhoto) = read({ buildNeedPassportPhoto(true) }) { readPassportStart(chip(), "E12345678", "900307", "300101", it) }
        assertArrayEquals(withPhoto.states.toString(), face, withPhoto.passport?.image)
    }

    @Test
    fun passportIsReadByItsCan() {
        val (_, rec) = read { readPassportStart(chip(), "123456", it) }
        assertEquals(rec.states.toString(), "E12345678", rec.passport?.documentNumber)
        assertEquals("ZHANG SAN", rec.passport?.nameOfHolder)
    }

    @Test
    fun wrongDateOfBirthFailsAndTheReadEnds() {
        val (reader, rec) = read { readPassportStart(chip(), "E12345678", "900308", "300101", it) }
        rec.waitFor { reader.pendingTask?.isDone == true }

        assertNull(rec.passport)
        assertEquals(StatusCode.READCARD_FAILE.code to "解码失败", rec.states.last())
    }
}
