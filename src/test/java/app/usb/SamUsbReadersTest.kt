/*
 * Runs each USB SAM reader type under Robolectric, using shadows of UsbManager and
 * UsbDeviceConnection that pass transfers to a SamUsbBoard wrapping a SamModule. start() lays the
 * test ID card on the module, attaches the board with permission, and starts the reader through
 * SdkSetup with local decoding. Tests then read ID cards with photo and fingerprints, verify a
 * pressed finger, pass APDUs to another card, read passports by MRZ and CAN, check that release
 * ends the search, and check the init code when no module is present. tearDown clears the
 * manager's static boards and answers.
 */
package app.usb

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.TestBankCard
import app.nfc.TestPassport
import app.nfc.reader.MultiCardReader
import boards.SamModule
import boards.SamUsbBoard
import cards.BankCardEmulator
import cards.IdCardEmulator
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import java.time.Duration
import java.util.concurrent.Future
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** The SAM module readers over USB, each started from ReadCardManager as an app starts it, with the module plugged in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbBoardManager::class, ShadowUsbBoardConnection::class])
class SamUsbReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()

    /**
     * One module per test; tests lay cards on it and press fingers on it after start.
     */
    private val sam = SamModule()
    private val photo = ByteArray(1024) { (it * 7).toByte() }

    /** A fingerprint template as the ID card holds it: 43, three bytes, 01, the finger's position. */
    private fun template(finger: Int) = ByteArray(512) { (it * finger).toByte() }.also {
        it[0] = 0x43
        it[4] = 1
        it[5] = finger.toByte()
    }

    /**
     * Sex code 2 and nation code 01 are checked below in decoded form; the templates follow in the
     * order 0x0B, then 0x11.
     */
    private val card = IdCardEmulator(
        "王芳", "2", "01", "19920612", "广东省广州市天河区体育西路1号", "440106199206120027",
        "广州市公安局天河分局", "20190301", "20390301", photo, template(0x0B) + template(0x11)
    )


    @Before
    fun setUp() {
        // Each test has a new application, without the receiver an earlier one registered
        BoardCastUtils.isRegisterReceiver = false
    }

    @After
    fun tearDown() {
        // The manager keeps boards and queued answers in static collections, which outlive the
        // test unless cleared.
        ShadowUsbBoardManager.detachAll()
    }

    /** The card laid on the module, the module plugged in, and the reader of [type] started from ReadCardManager. */
    private fun start(type: ReadCardType, board: SamUsbBoard = SamUsbBoard.bulk(sam)): ReadCardOutMethod {
        // The card is laid before the board is attached, so it is on the module from the first
        // search.
        sam.lay(card.tag())
        // true grants permission at attach time, so no permission dialog is involved.
        ShadowUsbBoardManager.attach(board, true)
        // Local decoding, so assertCard can also check the decoded bitmap.
        return sdk.start(type) { buildDecodeImageType(DecodeImageType.LOCAL_DECODE) }
    }

    private fun read(start: (ReadRecorder) -> Unit): IdCardData {
        val rec = ReadRecorder()
        start(rec)
        rec.waitFor { idCard != null }
        return rec.idCard!!
    }

    private fun assertCard(card: IdCardData) {
        assertEquals("王芳", card.name)
        assertEquals("女", card.sex)
        assertEquals("汉", card.nation)
        assertEquals("19920612", card.birthday)
        assertEquals("广东省广州市天河区体育西路1号", card.address)
        assertEquals("440106199206120027", card.id)
        assertEquals("广州市公安局天河分局", card.issue)
        assertEquals("20190301", card.startDate)
        assertEquals("20390301", card.endDate)
        assertArrayEquals(photo, card.image)
        assertNotNull(card.bitmap)
    }

    /** The passport laid on the module and read with its photo: it reports the passport. */
    private fun readPassport(start: (ReadRecorder) -> Unit) {
        sam.lay(TestPassport.tag())
        ReadCardManager.builder(context).buildNeedPassportPhoto(true)
        val rec = ReadRecorder()
        start(rec)
        rec.waitFor { passport != null }
        TestPassport.assertRead(rec.passport, true)
    }

    @Test
    fun samUsbReadsAnIdCardWithItsFingerprintsContinuously() {
        val reader = start(ReadCardType.SAM_USB)

        val card = read { reader.readCardStart(it) }
        assertCard(card)
        // One name per template, in card order: 0x0B first, then 0x11.
        assertEquals(listOf("右手拇指", "左手食指"), card.fingerPrintData.map { it.msg })
        assertArrayEquals(template(0x11), card.fingerPrintData[1].fingerPrint)
    }

    @Test
    fun sam202ReadsAnIdCardAndChecksTheHoldersFingerAgainstIt() {
        val reader = start(ReadCardType.SAM_202_USB)
        // The init answer recorded by SdkSetup carries the module's SAM ID.
        val initMessage = sdk.initAnswer!!.second
        assertTrue(initMessage, initMessage.contains("Sam ID编号:050112345678900001234560006636321"))
        val rec = ReadRecorder()
        var verdict: Pair<Boolean, ByteArray>? = null
        reader.readCardOnceStart(object : ReadCardListener by rec {
            override fun onCheckFP(isSuccess: Boolean, msg: String, data: ByteArray) {
                verdict = isSuccess to data
            }
        })
        rec.waitFor { idCard != null }
        assertCard(rec.idCard!!)
        assertEquals(BytesUtils.bytesToHexString(card.tag().id), rec.idCard!!.uuid)

        sam.press(template(0x11))
        // The pressed template matches finger 0x11, so the check passes and the data's last byte
        // is that finger.
        reader.checkFP(0x11, 3000)
        rec.waitFor { verdict != null }
        assertTrue(verdict!!.first)
        assertEquals(0x11.toByte(), verdict!!.second.last())

        verdict = null
        sam.press(template(0x0B))
        reader.checkFP(0x11, 3000)
        // A different finger is pressed; the clock moves by the 3000 passed to checkFP, so the
        // failing verdict arrives without waiting in real time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        rec.waitFor { verdict != null }
        assertFalse(verdict!!.first)
    }

    @Test
    fun sam202HandsAnotherCardToTheAppWhichTalksToItThroughTheModule() {
        val reader = start(ReadCardType.SAM_202_USB)
        val other = BankCardEmulator("6222021234567890123", "2912", "ZHANG/SAN", "110101199003074512").tag()
        // The bank card replaces the ID card that start() laid.
        sam.lay(other)

        val rec = ReadRecorder()
        var found: ByteArray? = null
        reader.readCardStart(object : ReadCardListener by rec {
            override fun onAPDUFindCardSuccess(uid: ByteArray) {
                found = uid
            }
        })
        rec.waitFor { found != null }
        assertArrayEquals(other.id, found)
        // The contactless payment directory
        val answer = reader.sendAPDUWithReturn(BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100"), 500)
        // Only the two trailing status bytes of the answer are checked.
        assertEquals("9000", BytesUtils.bytesToHexString(answer).takeLast(4))
    }

    @Test
    fun sam301ReadsAnIdCardThroughTheModulesApdusAndTheDecodingServer() {
        val reader = start(ReadCardType.SAM_301_USB_NET)
        // Init stored the module's serial as the hardware number.
        assertEquals(sam.serial, Constant.hardwareNumber)

        val card = read { reader.readCardStart(it) }
        assertCard(card)
        // this.card is the emulator; card is the result that was read.
        assertEquals(BytesUtils.bytesToHexString(this.card.tag().id), card.uuid)
    }

    @Test
    fun sam301ReadsAPassportThroughTheDecodingServersRelay() {
        val reader = start(ReadCardType.SAM_301_USB_NET)

        readPassport { reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it) }
        // The passport is reached by MRZ fields first, then by CAN; readPassport lays the passport
        // again each time.
        readPassport { reader.readPassportStart(Intent(), TestPassport.CAN, it) }
    }

    @Test
    fun multidReadsAnIdCard() {
        // The Multid reader is tested over the HID form of the board.
        val reader = start(ReadCardType.SAM_USB_Multid, SamUsbBoard.hid(sam))

        assertCard(read { reader.readCardStart(it) })
    }

    @Test
    fun multidReadsAPassportByItsMrz() {
        val reader = start(ReadCardType.SAM_USB_Multid, SamUsbBoard.hid(sam))

        readPassport { reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it) }
    }

    @Test
    fun multidReadsABankCard() {
        val reader = start(ReadCardType.SAM_USB_Multid, SamUsbBoard.hid(sam))
        sam.lay(TestBankCard.emulator().tag())

        val rec = ReadRecorder()
        reader.readCardStart(rec)
        TestBankCard.assertRead(rec)
    }

    @Test
    fun multidEndsItsSearchWhenReleased() {
        val reader = start(ReadCardType.SAM_USB_Multid, SamUsbBoard.hid(sam))
        // With no card on the module, the search keeps running until release.
        sam.lay(null)
        val rec = ReadRecorder()
        reader.readCardStart(rec)
        rec.waitFor { hasState(StatusCode.FIND_CARD_START.code) }
        val multid = reader.getNSdk() as MultiCardReader

        reader.readCardReleaseDestory()
        // findCardFuture is private, so it is read by reflection; it has to finish after release.
        val search = MultiCardReader::class.java.getDeclaredField("findCardFuture").apply { isAccessible = true }.get(multid) as Future<*>
        // Reads from the closed module end on the clock
        rec.waitFor(5_000) {
            // Each poll runs 100 ms of main looper time, so reads waiting on the clock can end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            search.isDone
        }
    }

    @Test
    fun anAbsentModuleEndsInitWithTheReadersCode() {
        for (type in listOf(ReadCardType.SAM_USB, ReadCardType.SAM_202_USB, ReadCardType.SAM_301_USB_NET, ReadCardType.SAM_USB_Multid)) {
            // No board is attached, so each type's init has to give USB_NOREADCARD_CODE; the type
            // name labels a failing case.
            assertEquals(type.name, StatusCode.USB_NOREADCARD_CODE.code, sdk.init(type))
        }
    }
}
