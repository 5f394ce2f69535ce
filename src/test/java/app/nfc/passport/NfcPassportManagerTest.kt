/*
 * Reads a passport chip with the NFC_PASSPORT reader from ReadCardManager, opening access either
 * with the document number, date of birth and expiry or with the CAN. Each call to read starts the
 * reader again with the given settings, runs the given start call against a new ReadRecorder and
 * waits for a passport or a failure. It also returns the NfcPassportManager from getNSdk, so a
 * test can wait on its pendingTask. The expected fields come from TestPassport.
 */
package app.nfc.passport

import android.app.Application
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.nfc.TestPassport
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import org.junit.Assert.assertEquals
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

    /**
     * A new tag and chip for each read, so no access state carries over between reads in one test.
     */
    private fun chip() = TestPassport.tag()

    /** The NFC_PASSPORT reader from ReadCardManager, after [settings]; what readPassportStart on the tag reports. */
    private fun read(settings: ReadSettingBuilder.() -> ReadSettingBuilder = { this }, start: ReadCardOutMethod.(ReadRecorder) -> Unit): Pair<NfcPassportManager, ReadRecorder> {
        // Starting again re-initialises the reader, so a test can read twice with different
        // settings.
        val reader = sdk.start(ReadCardType.NFC_PASSPORT, settings = settings)
        val rec = ReadRecorder()
        reader.start(rec)
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return reader.getNSdk() as NfcPassportManager to rec
    }

    @Test
    fun passportIsReadByItsMrzDataWithThePhotoAsTheSettingAsks() {
        // With the photo setting off, the face image must come back null.
        val (_, rec) = read { readPassportStart(chip(), "E12345678", "900307", "300101", it) }
        TestPassport.assertRead(rec.passport, false, rec.states)
        assertEquals("MALE", rec.passport!!.gender)

        // With buildNeedPassportPhoto(true), the image must equal the JPEG face stored on the
        // chip.
        val (_, withPhoto) = read({ buildNeedPassportPhoto(true) }) { readPassportStart(chip(), "E12345678", "900307", "300101", it) }
        TestPassport.assertRead(withPhoto.passport, true, withPhoto.states)
    }

    @Test
    fun passportIsReadByItsCan() {
        val (_, rec) = read { readPassportStart(chip(), TestPassport.CAN, it) }
        TestPassport.assertRead(rec.passport, false, rec.states)
    }

    @Test
    fun wrongDateOfBirthFailsAndTheReadEnds() {
        // The date of birth is one day off from the chip's 900307, so access with these MRZ data
        // fails.
        val (reader, rec) = read { readPassportStart(chip(), "E12345678", "900308", "300101", it) }
        // Waiting until the task is done ensures that the last state checked below is the final
        // one.
        rec.waitFor { reader.pendingTask?.isDone == true }

        assertNull(rec.passport)
        assertEquals(StatusCode.READCARD_FAILE.code to "解码失败", rec.states.last())
    }
}
