/*
 * Runs the OCR passport reader under Robolectric, taking its scan from a temporary text file.
 * setUp points the ScanningManager.MRZ_FILE system property at that file, each test writes the
 * text to be scanned, and scan() starts the reader and waits for a passport or a failure state.
 * tearDown clears the property again.
 */
package app.nfc.passport

import android.app.Application
import android.content.Intent
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import cn.mtjsoft.ocr_android.ScanningManager
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OcrPassportReaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()
    private lateinit var camera: File

    @Before
    fun setUp() {
        // What the camera sees
        camera = folder.newFile("camera.txt")
        // Each test writes its text after setUp, so the property already names the file by the
        // time scan() starts the reader.
        System.setProperty(ScanningManager.MRZ_FILE, camera.path)
    }

    @After
    fun tearDown() {
        // TemporaryFolder deletes the file after each test, so the property is cleared rather than
        // left naming a missing path.
        System.clearProperty(ScanningManager.MRZ_FILE)
    }

    /** The OCR reader from ReadCardManager; readPassportStart with an intent. */
    private fun scan(): ReadRecorder {
        val reader = sdk.start(ReadCardType.OCR_PASSPORT)
        val rec = ReadRecorder()
        // The MRZ arguments are empty; the passport fields asserted below come only from the
        // scanned text.
        reader.readPassportStart(Intent(), "", "", "", rec)
        // The wait ends on either outcome, so a failed scan returns at once instead of waiting out
        // waitFor, and the caller decides which outcome it was.
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun scannedMrzReachesTheListener() {
        camera.writeText("P<CHNLI<<XIAO<HONG<<<<<<<<<<<<<<<<<<<<<<<<<<\nEA98765430CHN8512246F2806309<<<<<<<<<<<<<<<4\n")
        val rec = scan()

        // When no passport arrived, the error lists every state the reader reported, which shows
        // where the read stopped.
        val passport = rec.passport ?: throw AssertionError("states: ${rec.states}")
        assertEquals("EA9876543", passport.documentNumber)
        assertEquals("851224", passport.dateOfBirth)
        assertEquals("280630", passport.dateOfExpiry)
        assertEquals("CHN", passport.nationality)
        assertEquals("LI", passport.primaryIdentifier)
        assertEquals("XIAO HONG", passport.secondaryIdentifier)
        assertEquals("FEMALE", passport.gender)
        // The last state, not just any state, has to be the success code.
        assertEquals(StatusCode.READCARD_SUCCESS.code, rec.states.last().first)
    }

    @Test
    fun failingScanReachesTheReadState() {
        camera.writeText("no document in view")
        val rec = scan()

        assertNull(rec.passport)
        val (code, msg) = rec.states.last()
        assertEquals(StatusCode.READCARD_FAILE.code, code)
        // msg is also the assertion message, so a mismatch prints the full text; only its start is
        // fixed.
        assertEquals(msg, true, msg!!.startsWith("失败，未识别到证件"))
    }
}
