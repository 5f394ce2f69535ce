/*
 * Starts each serial reader type through SdkSetup against a board emulator served on a
 * pseudo-terminal, then drives it as an app would and checks what reaches a ReadRecorder. start()
 * attaches the board first, then opens the reader by path and baud or by device file, with server
 * decoding; SAM modules decode locally. The tests cover repeat reads, stop and restart, failed
 * init, APDUs to other cards, passports by MRZ, release ending the search thread, and one passport
 * read's timeout not ending the next. JUnit builds a new instance for each test, so each test has
 * its own pty, which tearDown closes.
 */
package app.serial

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.nfc.ReadRecorder
import app.nfc.reader.ReadCardController
import app.nfc.SdkSetup
import app.nfc.TestBankCard
import app.nfc.TestIdCard
import app.nfc.TestPassport
import app.reader.serial.SerialCardReader
import boards.Board
import boards.SamModule
import boards.SerialDkBoard
import boards.SerialPortBoard
import boards.UartCkBoard
import cards.BankCardEmulator
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BytesUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The serial readers, each started from ReadCardManager with a board emulator on a pty. */
@RunWith(RobolectricTestRunner::class)
class SerialReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()
    /**
     * One pty per test instance, so no board's bytes carry over from an earlier test.
     */
    private val pty = Pty()

    @After
    fun tearDown() {
        pty.close()
    }

    /**
     * The photo is a fixed byte pattern, so the local SAM read can compare it byte for byte.
     */
    private val photo = ByteArray(1024) { (it * 7).toByte() }

    private fun idCard() = TestIdCard.emulator(photo = photo)

    /** The board on the pty; the reader of [type] from ReadCardManager, by buildSerialPort or by readCardInit(device). */
    private fun start(type: ReadCardType, board: Board, byDevice: Boolean = false): ReadCardOutMethod {
        // The board is attached before the reader starts, because init already talks to it; the
        // hardware number check right after start depends on that.
        pty.attach(board)
        // byDevice hands the pty to readCardInit as a File; otherwise its path and 115200 baud go
        // to buildSerialPort. Both paths use server decoding.
        return if (byDevice) sdk.start(type, File(pty.path)) { buildDecodeImageType(DecodeImageType.SERVER_DECODE) }
        else sdk.start(type) { buildSerialPort(pty.path, 115200).buildDecodeImageType(DecodeImageType.SERVER_DECODE) }
    }

    private fun ReadRecorder.readIdCard(): IdCardData {
        // Waits only until a card is stored and returns it, so a test that clears idCard waits for
        // the next card.
        waitFor { idCard != null }
        return idCard!!
    }

    @Test
    fun serialPortBoardReadsAnIdCardThroughTheDecodingServer() {
        val board = SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
        val reader = start(ReadCardType.SERIALPORT, board)
        // Init read the board's serial into Constant.hardwareNumber; it is the same six bytes the
        // board was built with.
        assertEquals("A1B2C3D4E5F6", Constant.hardwareNumber)
        val tag = idCard().tag()
        board.lay(tag)

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        val card = rec.readIdCard()
        TestIdCard.assertRead(card)
        // The card's uuid is the hex form of the tag id.
        assertEquals(BytesUtils.bytesToHexString(tag.id), card.uuid)
    }

    @Test
    fun serialPortBoardReadsTheNextCardLaidRightAfterTheLastIsLifted() {
        val board = SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
        val reader = start(ReadCardType.SERIALPORT, board)
        board.lay(idCard().tag())
        val rec = ReadRecorder()
        reader.readCardStart(rec)
        TestIdCard.assertRead(rec.readIdCard())

        // Clearing the stored card makes the next readIdCard wait for the second card instead of
        // returning the first.
        rec.idCard = null
        board.lay(null)
        // The pause with no card keeps the lift and the next lay apart, so the second card is laid
        // as a new card.
        Thread.sleep(300)
        board.lay(TestIdCard.emulator("李四", "110101198001011234").tag())
        assertEquals("李四", rec.readIdCard().name)
    }

    @Test
    fun serialPortBoardReadsTheCardLaidWhileStoppedOnceReadingStartsAgain() {
        val board = SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
        val reader = start(ReadCardType.SERIALPORT, board)
        board.lay(idCard().tag())
        val first = ReadRecorder()
        reader.readCardStart(first)
        first.readIdCard()
        // The search has started again, so the first read is over before reading is stopped.
        first.waitFor { states.last().first == StatusCode.FIND_CARD_START.code }

        reader.readCardStop()
        board.lay(null)
        // The card is swapped while reading is stopped; the next readCardStart has to pick up the
        // new one.
        board.lay(TestIdCard.emulator("李四", "110101198001011234").tag())
        val next = ReadRecorder()
        reader.readCardStart(next)
        assertEquals("李四", next.readIdCard().name)
    }

    @Test
    fun serialPortBoardReadsTheLaidIdCardInASingleRead() {
        val board = SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
        val reader = start(ReadCardType.SERIALPORT, board)
        board.lay(idCard().tag())

        val rec = ReadRecorder()
        // Reads through the reader's SDK object with the context, not through readCardStart.
        reader.getNSdk()!!.readPassive(context, rec)
        TestIdCard.assertRead(rec.readIdCard())
    }

    @Test
    fun serialPortBoardThatGivesNoSerialFailsInitAndKeepsTheStoredOne() {
        start(ReadCardType.SERIALPORT, SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6")))
        // The values the first, working init stored, compared after the failing init below.
        val stored = SpManager.hardwareNumber to SpManager.SNH

        // nothing answers: the reader waits out its firmware read and 21 serial reads
        var answer: Int? = null
        // A second pty with no board attached, so nothing answers on it.
        Pty().use { silent ->
            sdk.builder(ReadCardType.SERIALPORT).buildSerialPort(silent.path, 115200).buildCreate().readCardInit(object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    answer = code
                }
            })
            // The 40 s limit covers the reader's waits on the silent port; the new recorder is
            // used only for its waitFor.
            ReadRecorder().waitFor(40_000) { answer != null }
        }
        assertEquals(StatusCode.ININ_FAILE.code, answer)
        assertEquals("A1B2C3D4E5F6", stored.first)
        // The failed init has to leave both stored values as the first init wrote them.
        assertEquals(stored, SpManager.hardwareNumber to SpManager.SNH)
    }

    @Test
    fun uartCkBoardReadsAnIdCardAndHandsOtherCardsToTheApp() {
        val board = UartCkBoard()
        val reader = start(ReadCardType.UART_CK, board, byDevice = true)
        val rec = ReadRecorder()
        val found = mutableListOf<ByteArray>()
        // Delegating to rec records every other callback, while UIDs of cards found for APDU use
        // are collected here.
        reader.readCardStart(object : ReadCardListener by rec {
            override fun onAPDUFindCardSuccess(uid: ByteArray) {
                found.add(uid)
            }
        })
        // The card is laid only after the search has begun.
        rec.waitFor { hasState(StatusCode.FIND_CARD_START.code) }
        board.lay(idCard().tag())
        TestIdCard.assertRead(rec.readIdCard())

        // A second FIND_CARD_START means the reader went back to searching after the ID card.
        rec.waitFor { states.count { it.first == StatusCode.FIND_CARD_START.code } >= 2 }
        board.lay(BankCardEmulator("6222021234567890123", "2912", "ZHANG/SAN", "110101199003074512").tag())
        rec.waitFor { found.isNotEmpty() }
        // Only the first 12 bytes of the reported UID are compared, as upper-case hex.
        assertEquals("20000008" + "08A1B2C3" + "00000000", BytesUtils.bytesToHexString(found[0].copyOf(12)).uppercase())
    }

    @Test
    fun uartCkBoardGivesTheCardsErrorStatus() {
        val board = UartCkBoard()
        val reader = start(ReadCardType.UART_CK, board, byDevice = true)
        board.lay(idCard().tag())
        // The test uses the serial port directly, below the reader's own calls.
        val port = (reader.getNSdk() as SerialCardReader).serialPort
        // the board's report of the laid card comes first
        port.queryStatus(300)

        // selects a file the ID card lacks
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), port.sendApdu(byteArrayOf(0, 0xA4.toByte(), 0, 0, 2, 0x7F, 0x7F)))
    }

    @Test
    fun l550SamReadsAnIdCardLocally() {
        val sam = SamModule()
        val reader = start(ReadCardType.SAM_SERIALPORT_L550, sam)
        sam.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        val card = rec.readIdCard()
        TestIdCard.assertRead(card)
        // A local SAM read returns the photo exactly as the card holds it.
        assertArrayEquals(photo, card.image)
    }

    @Test
    fun multidSamReadsAnIdCardLocally() {
        val sam = SamModule()
        val reader = start(ReadCardType.SAM_SERIALPORT, sam, byDevice = true)
        sam.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        TestIdCard.assertRead(rec.readIdCard())
    }

    @Test
    fun multidSamReadsABankCard() {
        val sam = SamModule()
        val reader = start(ReadCardType.SAM_SERIALPORT_Multid, sam)
        sam.lay(TestBankCard.emulator().tag())

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        TestBankCard.assertRead(rec)
    }

    @Test
    fun multidSamEndsItsSearchWhenReleased() {
        val reader = start(ReadCardType.SAM_SERIALPORT_Multid, SamModule())
        val rec = ReadRecorder()
        reader.readCardStart(rec)
        rec.waitFor { hasState(StatusCode.FIND_CARD_START.code) }
        // Taken before release, so the executor checked below is the one release should shut down.
        val controller = reader.getNSdk() as ReadCardController

        reader.readCardReleaseDestory()
        // The executor field is private, so it is read by reflection; termination within 3 s shows
        // that release ended the search.
        val executor = ReadCardController::class.java.getDeclaredField("executor").apply { isAccessible = true }
        assertTrue((executor.get(controller) as ExecutorService).awaitTermination(3, TimeUnit.SECONDS))
    }

    /** readPassportStart(intent, MRZ data), with buildNeedPassportPhoto(true). */
    private fun readPassport(reader: ReadCardOutMethod, dateOfBirth: String = "900307"): ReadRecorder {
        // Turns on passport photos through the shared builder before the read starts.
        ReadCardManager.builder(context).buildNeedPassportPhoto(true)
        val rec = ReadRecorder()
        // Passes document number, date of birth and expiry. The default date of birth is the one
        // the test passport accepts; 900308 is refused below.
        reader.readPassportStart(Intent(), "E12345678", dateOfBirth, "300101", rec)
        return rec
    }

    @Test
    fun multidSamReadsAPassport() {
        val sam = SamModule()
        val reader = start(ReadCardType.SAM_SERIALPORT_Multid, sam, byDevice = true)
        sam.lay(TestPassport.tag())

        val rec = readPassport(reader)
        rec.waitFor { passport != null }
        TestPassport.assertRead(rec.passport, true)
        // The head bitmap is also checked because the photo was requested.
        assertNotNull(rec.passport!!.headBitmap)
    }

    @Test
    fun dkBoardReadsAnIdCardThroughTheDecodingServer() {
        val board = SerialDkBoard()
        val reader = start(ReadCardType.SERIALPORT_DK, board)
        board.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        TestIdCard.assertRead(rec.readIdCard())
    }

    /** A passport laid on the DK board, read by SerialDkPassportReader with this date of birth. */
    private fun dkBoardReadsThePassport(dateOfBirth: String): ReadRecorder {
        val board = SerialDkBoard()
        // Opened as a device file, so the DK passport reader is tested through
        // readCardInit(device).
        val reader = start(ReadCardType.SERIALPORT_DK_PASSPORT, board, byDevice = true)
        board.lay(TestPassport.tag())
        return readPassport(reader, dateOfBirth)
    }

    @Test
    fun dkBoardReadsAPassportsDataGroupsForTheDecodingServer() {
        val rec = dkBoardReadsThePassport("900307")
        rec.waitFor { passport != null }
        TestPassport.assertRead(rec.passport, true)
    }

    @Test
    fun dkBoardRefusingTheMrzEndsThePassportRead() {
        // The date of birth is one day off, so the board refuses the MRZ.
        val rec = dkBoardReadsThePassport("900308")
        rec.waitFor { hasState(StatusCode.READCARD_FAILE.code) }
        // The final state is the failure code with its standard message.
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.READCARD_FAILE.msg, rec.states.last())
        assertNull(rec.passport)
    }

    @Test
    fun dkBoardPassportReadStartedAgainIsNotEndedByTheFirstOnesTimeout() {
        val board = SerialDkBoard()
        val reader = start(ReadCardType.SERIALPORT_DK_PASSPORT, board, byDevice = true)
        // This is the main looper's shadow, whose clock the test moves forward by hand.
        val looper = shadowOf(Looper.getMainLooper())
        readPassport(reader)
        // Waits until the first read has scheduled a delayed task on the main looper.
        ReadRecorder().waitFor { looper.nextScheduledTaskTime != Duration.ZERO }
        // Two seconds pass for the first read with no passport laid.
        looper.idleFor(Duration.ofSeconds(2))

        val rec = readPassport(reader)
        // By now 3.5 s have passed since the first start and 1.5 s since the second; the second
        // read has to still be waiting when the passport is laid.
        looper.idleFor(Duration.ofMillis(1500))
        board.lay(TestPassport.tag())
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        // The states are passed in so a failure shows how the read ended.
        TestPassport.assertRead(rec.passport, true, rec.states)
    }

    @Test
    fun aDeviceFileThatDoesNotExistFailsInit() {
        // The device path is in a directory that does not exist, so init ends with ININ_FAILE.
        assertEquals(StatusCode.ININ_FAILE.code, sdk.init(ReadCardType.SERIALPORT, File("/dev/no-such-dir/ttyS9")))
    }
}
