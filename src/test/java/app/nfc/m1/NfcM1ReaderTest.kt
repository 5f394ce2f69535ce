/*
 * Reads, writes and changes keys on an M1 card with the NFC_M1 reader from ReadCardManager,
 * started before each test. Each request is laid out by request(), and M1Card's first argument
 * selects the operation these tests use: 1 reads a block, 2 writes one and 3 changes a key. The
 * tag comes either directly or inside an NFC intent. Results arrive on a ReadRecorder as m1Data or
 * as states.
 */
package app.nfc.m1

import android.content.Intent
import android.nfc.NfcAdapter
import cards.M1CardEmulator
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NfcM1ReaderTest {

    @get:Rule
    val sdk = SdkSetup()
    /**
     * Key A is six 0xA0 bytes and key B six 0xB0 bytes; the card is built with both.
     */
    private val keyA = ByteArray(6) { 0xA0.toByte() }
    private val keyB = ByteArray(6) { 0xB0.toByte() }
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh card and a key changed
     * in one test does not reach another.
     */
    private val tag = M1CardEmulator(keyA, keyB).tag()
    private lateinit var reader: ReadCardOutMethod

    @Before
    fun setUp() {
        reader = sdk.start(ReadCardType.NFC_M1)
    }

    /** Request layout: sector, key type (0 = A), key[6], block in the sector, data for a write. */
    private fun request(sector: Int, keyType: Int, key: ByteArray, block: Int, data: ByteArray = ByteArray(0)) =
        byteArrayOf(sector.toByte(), keyType.toByte()) + key + byteArrayOf(block.toByte()) + data

    /**
     * Either final state ends a write or a key change.
     */
    private fun ReadRecorder.ended() = hasState(StatusCode.READCARD_SUCCESS.code) || hasState(StatusCode.READCARD_FAILE.code)

    /** M1Card type 1, with the tag as an app's NFC intent carries it. */
    private fun readBlock(key: ByteArray): ReadRecorder {
        val rec = ReadRecorder()
        // Reads block 1 of sector 2 with key A, or with the key given; the tag comes in EXTRA_TAG,
        // as in an NFC intent.
        reader.M1Card(1, request(2, 0, key, 1), rec, Intent().putExtra(NfcAdapter.EXTRA_TAG, tag))
        rec.waitFor { m1Data.isNotEmpty() || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun writtenBlockIsReadBack() {
        val write = ReadRecorder()
        // Writes with key B; the following read uses key A, so the block must be readable with
        // both keys.
        reader.M1Card(2, request(2, 1, keyB, 1, "ticket:0042".toByteArray()), write, tag)
        write.waitFor { ended() }
        assertTrue(write.states.toString(), write.hasState(StatusCode.M1_WRITE_SUCCESS.code))

        val read = readBlock(keyA)
        // A block holds 16 bytes; the 11 written bytes come back followed by 5 zero bytes.
        assertArrayEquals("ticket:0042".toByteArray().copyOf(16), read.m1Data.single())
    }

    @Test
    fun changedKeyReplacesTheOldOne() {
        val newKeyA = ByteArray(6) { it.toByte() }
        val change = ReadRecorder()
        // request(2, 0, keyA, 0) is 9 bytes: sector, key type, six key bytes and a block byte.
        // copyOf(8) drops the block byte and the new key follows, giving 14 bytes.
        reader.M1Card(3, request(2, 0, keyA, 0).copyOf(8) + newKeyA, change, tag)
        change.waitFor { ended() }
        assertTrue(change.states.toString(), change.hasState(StatusCode.M1_UPPSW_SUCCESS.code))

        val old = readBlock(keyA)
        // The old key A now fails authentication: no data comes back and M1_PSW_FAIL is reported.
        assertEquals(0, old.m1Data.size)
        assertTrue(old.hasState(StatusCode.M1_PSW_FAIL.code))
        assertEquals(1, readBlock(newKeyA).m1Data.size)
    }
}
