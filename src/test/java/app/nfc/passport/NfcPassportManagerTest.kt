package app.nfc.passport

import android.app.Application
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.nfc.ReadRecorder
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.nfc.initNet
import app.nfc.startDecodeServer
import cards.PassportChip
import cards.isoDepTag
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import decodeserver.DecodeServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NfcPassportManagerTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: DecodeServer
    private val face = ByteArray(900) { (it * 7).toByte() }

    @Before
    fun setUp() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        server = startDecodeServer(context, "app-passport", "key-passport")
    }

    @After
    fun tearDown() {
        Constant.isPassportPhoto = false
        server.stop()
        ShadowNfcTech.clear()
    }

    private fun chip() = isoDepTag(
        byteArrayOf(0x08, 0x51, 0x62, 0x73), ByteArray(0), PassportChip(
            "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\nE123456782CHN9003071M3001019<<<<<<<<<<<<<<<0", "123456", face
        )
    )

    /** As ReadCardManager starts an NFC passport reader: initReaderNet, then readPassportStart on the tag. */
    private fun read(start: NfcPassportManager.(ReadRecorder) -> Unit): Pair<NfcPassportManager, ReadRecorder> {
        val reader = NfcPassportManager()
        reader.initNet(context)
        val rec = ReadRecorder()
        reader.start(rec)
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return reader to rec
    }

    @Test
    fun passportIsReadByItsMrzDataWithThePhotoAsTheSettingAsks() {
        val (_, rec) = read { readCardTagWithMrz(context, chip(), "E12345678", "900307", "300101", it) }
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

        // buildNeedPassportPhoto(true)
        Constant.isPassportPhoto = true
        val (_, withPhoto) = read { readCardTagWithMrz(context, chip(), "E12345678", "900307", "300101", it) }
        assertArrayEquals(withPhoto.states.toString(), face, withPhoto.passport?.image)
    }

    @Test
    fun passportIsReadByItsCan() {
        val (_, rec) = read { readCardTagWithCan(context, chip(), "123456", it) }
        assertEquals(rec.states.toString(), "E12345678", rec.passport?.documentNumber)
        assertEquals("ZHANG SAN", rec.passport?.nameOfHolder)
    }

    @Test
    fun wrongDateOfBirthFailsAndTheReadEnds() {
        val (reader, rec) = read { readCardTagWithMrz(context, chip(), "E12345678", "900308", "300101", it) }
        rec.waitFor { reader.pendingTask?.isDone == true }

        assertNull(rec.passport)
        assertEquals(StatusCode.READCARD_FAILE.code to "解码失败", rec.states.last())
    }
}
