/*
 * Robolectric tests that drive the SDK's Bluetooth readers against emulated boards. IdCardBoard
 * and PassportBoard answer card and chip commands, CcFrameBoard wraps them for boards reached
 * through ChannelInstance, and BleBoards turns an answer function into a device. Each read test
 * first connects a board, the way the scan page does, then starts the SDK through SdkSetup and
 * waits on a ReadRecorder's recorded states. tearDown disconnects both connection paths after
 * every test. Two further tests check that a passport delivered with a timeout reaches the
 * listener and that BLEDataBean survives Java serialization.
 */
package app.ble

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.ble.passport.reader.BleReadCard
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.TestIdCard
import app.nfc.TestPassport
import boards.CcFrameBoard
import boards.IdCardBoard
import boards.PassportBoard
import com.vallerex.bean.BLEDataBean
import com.vallerex.bean.TalvaDexData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.BleBoards
import com.vallerex.local.ble.DeviceItem
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import com.vallerex.local.ble.connectGatt
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleCardReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()


    /**
     * A single emulated ID card shared by the ID-card tests; the expected name 张三 and number
     * 110101199003074512 come from it.
     */
    private val card = TestIdCard.emulator()

    @After
    fun tearDown() {
        // Both connection paths are closed after every test, so a board connected in one test is
        // not still connected in the next.
        ChannelInstance.disConnectBtDevice()
        Ble2Manager.init.disconnect()
    }

    /** The SDK started for [type] on the board connected before, as an app starts it. */
    private fun start(type: ReadCardType, passportPhoto: Boolean = false): ReadCardOutMethod =
        sdk.start(type) { buildDecodeImageType(DecodeImageType.SERVER_DECODE).buildNeedPassportPhoto(passportPhoto) }

    @Test
    fun bleBoardReadsIdCardsOnceAndContinuously() {
        // The arguments are the ID card, the IC card UID (none here) and the hardware number the
        // board reports.
        val board = IdCardBoard(card, null, BytesUtils.hexStringToBytes("B60000000001"))
        // As the scan page connects the board that was tapped
        var item: DeviceItem? = null
        // connectGatt suspends, so runBlocking waits for the connection; its callback hands over
        // the DeviceItem that is checked just below.
        runBlocking {
            Ble2Manager.init.connectGatt(BleBoards.device("00:11:22:33:44:66", "NFC-02", board::answer), context, false, false) { device, _ -> item = device }
        }
        assertNotNull(item)

        val reader = start(ReadCardType.BLE)
        val once = ReadRecorder()
        reader.readCardOnceStart(once)
        // The wait also ends on a failure state, and the assertion message then prints every
        // recorded state.
        once.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(once.states.toString(), "张三", once.idCard?.name)
        assertEquals("110101199003074512", once.idCard?.id)

        // The card stays on the board and is read again and again
        val continuous = ReadRecorder()
        reader.readCardStart(continuous)
        // With the card left on the board, the continuous read must report success at least twice.
        continuous.waitFor { states.count { it.first == StatusCode.READCARD_SUCCESS.code } >= 2 }
        // Stopped here so the continuous loop does not keep running into tearDown.
        reader.readCardStop()
    }

    @Test
    fun fxBoardReadsAnIdCardOnce() {
        connectChannel(CcFrameBoard(IdCardBoard(card, null, BytesUtils.hexStringToBytes("C10000000007"))::answer))

        val reader = start(ReadCardType.BLE_FX_YL)
        // Starting the reader reads the board's hardware number: the bytes C1 00 00 00 00 07 come
        // back as "C10000000007", and uppercase keeps the check independent of hex case.
        assertEquals("C10000000007", Constant.hardwareNumber.uppercase())

        val rec = ReadRecorder()
        reader.readCardOnceStart(rec)
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }

        assertEquals(rec.states.toString(), "张三", rec.idCard?.name)
        assertEquals("110101199003074512", rec.idCard?.id)
        // Checks that the photo was decoded, not only the text fields.
        assertEquals(102, rec.idCard?.bitmap?.width)
    }

    @Test
    fun fxBoardGivesAnIcCardsUidOnce() {
        // This board holds no ID card, only an IC card with UID 04A1B2C3.
        connectChannel(CcFrameBoard(IdCardBoard(null, BytesUtils.hexStringToBytes("04A1B2C3"), BytesUtils.hexStringToBytes("C10000000007"))::answer))
        val reader = start(ReadCardType.BLE_FX_YL)

        val rec = ReadRecorder()
        reader.readCardOnceStart(rec)
        // The board leaves the ID-card search unanswered: the reader's wait for it ends on the clock
        rec.waitFor {
            // Each poll moves the main looper's clock forward by 100 ms, so the reader's timed
            // wait for the ID-card search can run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The wait also requires the SDK to be available again, so the whole read cycle has
            // finished.
            icCards.isNotEmpty() && reader.getNSdk()!!.isAvailable()
        }
        // Runs the remaining main-thread posts so the final state is in rec.states before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("04A1B2C3" to StatusCode.CARD_IC.code, rec.icCards.single().let { it.first?.uppercase() to it.second })
        assertEquals(rec.states.toString(), StatusCode.READCARD_SUCCESS.code, rec.states.last().first)
    }

    @Test
    fun blePassportThatArrivesWithATimeoutReachesTheApp() {
        val rec = ReadRecorder()
        val reader = BleReadCard().apply { listener = rec }
        val passport = TalvaDexData(documentNumber = "E12345678")

        // Called directly with the data; assertSame requires the listener to receive this very
        // instance.
        reader.onNfcTimeout(passport)
        assertSame(passport, rec.passport)
    }

    /** As the scan page connects the board that was tapped, over the Bluetooth channel (BLE_FX_YL, BLE_ZG_BJ). */
    private fun connectChannel(board: CcFrameBoard) {
        var connected = false
        // connected is set only from the callback; the idle call below runs the posted main-thread
        // work so the callback has fired before the check.
        ChannelInstance.initDevice(BleBoards.device("00:11:22:33:44:55", "ST-01", board::answer), null,
            object : DeviceConStatusListen {
                override fun connected() {
                    connected = true
                }

                override fun connecting() {}

                override fun onDisconnect() {}
            })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(connected)
    }

    /** A BLE_ZG_BJ reader started from ReadCardManager reads the board's passport by the MRZ data. */
    private fun readPassportOnZgBoard(dateOfBirth: String, photo: Boolean): ReadRecorder {
        connectChannel(CcFrameBoard(PassportBoard(TestPassport.chip(), BytesUtils.hexStringToBytes("D20000000009"))::answer))
        val reader = start(ReadCardType.BLE_ZG_BJ, photo)
        val rec = ReadRecorder()
        // The MRZ fields passed are the document number, date of birth and date of expiry.
        reader.readPassportStart(Intent(), "E12345678", dateOfBirth, "300101", rec)
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun zgBoardReadsAPassportWithItsPhoto() {
        // "900307" matches the emulated chip and the photo is requested, so assertRead checks a
        // full read with the photo.
        val rec = readPassportOnZgBoard("900307", true)
        assertEquals("D20000000009", Constant.hardwareNumber.uppercase())
        TestPassport.assertRead(rec.passport, true, rec.states)
    }

    @Test
    fun zgBoardWithAWrongDateOfBirthFailsWithNoPassport() {
        // "900308" is one day off the chip's date, so the read ends in the 解码失败 state from
        // onReadSuccess with no passport.
        val rec = readPassportOnZgBoard("900308", false)
        assertNull(rec.passport)
        assertEquals(StatusCode.READCARD_FAILE.code to "解码失败", rec.states.last())
    }

    @Test
    fun bleDataGoesThroughJavaSerialization() {
        val data = BLEDataBean(7).apply { dataByteArray.write(byteArrayOf(1, 2, 3)) }
        // The bean is written to a byte stream and read back; the copy must keep lastTime 7 and
        // the buffered bytes.
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(data) } }
        val copy = ObjectInputStream(bytes.toByteArray().inputStream()).readObject() as BLEDataBean
        assertEquals(7L, copy.lastTime)
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.dataByteArray.toByteArray())
    }
}
