package app.nfc.m1

import android.content.Intent
import android.nfc.NfcAdapter
import cards.M1CardEmulator
import app.nfc.ReadRecorder
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import com.vallerex.enums.StatusCode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NfcM1ReaderTest {

    private val keyA = ByteArray(6) { 0xA0.toByte() }
    private val keyB = ByteArray(6) { 0xB0.toByte() }
    private val intent = Intent().putExtra(NfcAdapter.EXTRA_TAG, M1CardEmulator(keyA, keyB).tag())

    @After
    fun tearDown() = ShadowNfcTech.clear()

    /** Request layout: sector, key type (0 = A), key[6], block in the sector, data for a write. */
    private fun request(sector: Int, keyType: Int, key: ByteArray, block: Int, data: ByteArray = ByteArray(0)) =
        byteArrayOf(sector.toByte(), keyType.toByte()) + key + byteArrayOf(block.toByte()) + data

    private fun ReadRecorder.ended() = hasState(StatusCode.READCARD_SUCCESS.code) || hasState(StatusCode.READCARD_FAILE.code)

    private fun readBlock(reader: NfcM1Reader, key: ByteArray): ReadRecorder {
        val rec = ReadRecorder()
        reader.readPassiveWithIntent(request(2, 0, key, 1), rec, intent)
        rec.waitFor { m1Data.isNotEmpty() || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun writtenBlockIsReadBack() {
        val reader = NfcM1Reader()
        val write = ReadRecorder()
        reader.sendApduReadCard(request(2, 1, keyB, 1, "ticket:0042".toByteArray()), write, intent)
        write.waitFor { ended() }
        assertTrue(write.states.toString(), write.hasState(StatusCode.M1_WRITE_SUCCESS.code))

        val read = readBlock(reader, keyA)
        assertArrayEquals("ticket:0042".toByteArray().copyOf(16), read.m1Data.single())
    }

    @Test
    fun changedKeyReplacesTheOldOne() {
        val reader = NfcM1Reader()
        val newKeyA = ByteArray(6) { it.toByte() }
        val change = ReadRecorder()
        reader.sendApduRaw(request(2, 0, keyA, 0).copyOf(8) + newKeyA, change, intent)
        change.waitFor { ended() }
        assertTrue(change.states.toString(), change.hasState(StatusCode.M1_UPPSW_SUCCESS.code))

        val old = readBlock(reader, keyA)
        assertEquals(0, old.m1Data.size)
        assertTrue(old.hasState(StatusCode.M1_PSW_FAIL.code))
        assertEquals(1, readBlock(reader, newKeyA).m1Data.size)
    }
}
