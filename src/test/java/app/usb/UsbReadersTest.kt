/*
 * Robolectric tests that drive the SDK's USB card readers against emulated boards attached through
 * shadow USB classes. Each test lays an ID card, M1 tag or passport on a board and attaches the
 * board with or without permission. It then starts a reader of one ReadCardType through the sdk
 * rule and waits on a ReadRecorder for the card data or status codes it reports. Board state is
 * shared through ShadowUsbBoardManager, so tearDown detaches the boards after each test and setUp
 * clears the receiver flag before it. The helpers read, plugIn and assertCard fix a default card,
 * so a test names only what differs.
 */
package app.usb

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import android.nfc.Tag
import android.os.Looper
import app.card.config.task.ReadCardUsbDkPassport
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.TestPassport
import boards.CardBoard
import boards.DkBoard
import boards.UsbHidBoard
import boards.XzkjBoard
import cards.IdCardEmulator
import cards.M1CardEmulator
import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbBoardManager::class, ShadowUsbBoardConnection::class])
class UsbReadersTest {

    /**
     * The Robolectric application, which receives the permission broadcast in the refusal test.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()
    /**
     * A fixed 1024-byte pattern, byte i being i*7 cut to 8 bits, so the DK test can compare the
     * returned photo byte for byte.
     */
    private val photo = ByteArray(1024) { (it * 7).toByte() }

    @Before
    fun setUp() {
        // Each test has a new application, without the receiver an earlier one registered
        BoardCastUtils.isRegisterReceiver = false
    }

    @After
    fun tearDown() {
        // The shadow manager keeps its boards in static state, so they are detached here to keep
        // one test's board out of the next.
        ShadowUsbBoardManager.detachAll()
    }

    /**
     * Only the name and id vary. Sex code 2 and nation code 01 come back as 女 and 汉. assertCard
     * checks the end date 20380101 but not the start date.
     */
    private fun card(name: String, id: String) = IdCardEmulator(
        name, "2", "01", "19880515", "上海市黄浦区人民大道200号", id,
        "上海市公安局黄浦分局", "20180101", "20380101", photo, ByteArray(0)
    )

    /** The reader of [type] started from ReadCardManager, with the photo decoded by the server. */
    private fun start(type: ReadCardType) = sdk.start(type) { buildDecodeImageType(DecodeImageType.SERVER_DECODE) }

    /**
     * Starts a read with a fresh recorder and waits until it holds an ID card or a read-failure
     * state. A failure ends the wait early, and the assert then prints every reported state, so a
     * failed read shows why.
     */
    private fun read(start: (ReadRecorder) -> Unit): IdCardData {
        val rec = ReadRecorder()
        start(rec)
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        assertNotNull("states: ${rec.states}", rec.idCard)
        return rec.idCard!!
    }

    /** Lays the card on the board and plugs the board in. */
    private fun plugIn(board: CardBoard, tag: Tag = card("韩梅梅", "310101198805150024").tag(), permitted: Boolean = true): Tag {
        // The card goes on the board before the board is attached, so a reader started afterwards
        // finds it at once. With permitted false the board is attached without USB permission.
        board.place(tag)
        ShadowUsbBoardManager.attach(board, permitted)
        return tag
    }

    /**
     * The defaults match plugIn's default card. uuid is expected as the hex string of the tag id,
     * which ties each read to the tag that produced it.
     */
    private fun assertCard(card: IdCardData, tag: Tag, name: String = "韩梅梅", id: String = "310101198805150024") {
        assertEquals(BytesUtils.bytesToHexString(tag.id), card.uuid)
        assertEquals(name, card.name)
        assertEquals("女", card.sex)
        assertEquals("汉", card.nation)
        assertEquals("19880515", card.birthday)
        assertEquals("上海市黄浦区人民大道200号", card.address)
        assertEquals(id, card.id)
        assertEquals("上海市公安局黄浦分局", card.issue)
        assertEquals("20380101", card.endDate)
    }

    /**
     * The two bytes 0x01, 0x23 come back from readFirmwareVersion as the string 0123.
     */
    private fun hidBoard() = UsbHidBoard(byteArrayOf(0x01, 0x23), BytesUtils.hexStringToBytes("F41000000001"))

    @Test
    fun usbBoardReadsAnIdCardOnceAndContinuously() {
        val board = hidBoard()
        val first = plugIn(board)
        val reader = start(ReadCardType.USB)

        // A single read started with readCardOnceStart; its card also carries a decoded bitmap.
        val once = read { reader.readCardOnceStart(it) }
        assertCard(once, first)
        assertEquals(102, once.bitmap!!.width)

        // The second card replaces the first on the same board, which stays attached, and the
        // continuous read started below reports it.
        val second = card("李雷", "310101198805150040").tag()
        board.place(second)
        assertCard(read { reader.readCardStart(it) }, second, "李雷", "310101198805150040")
    }

    @Test
    fun icCardGivesItsUidAndM1BlocksAndKeysGoThroughTheBoard() {
        // The sector keys the M1 emulator is built with: every byte of key A is 0xA0 and every
        // byte of key B is 0xB0.
        val keyA = ByteArray(6) { 0xA0.toByte() }
        val keyB = ByteArray(6) { 0xB0.toByte() }
        val m1 = plugIn(hidBoard(), M1CardEmulator(keyA, keyB).tag())
        val reader = start(ReadCardType.USB)

        val found = ReadRecorder()
        reader.readCardOnceStart(found)
        // An M1 tag is reported as an IC card rather than an ID card, as exactly one entry pairing
        // its hex uid with CARD_IC.
        found.waitFor { icCards.isNotEmpty() || hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(BytesUtils.bytesToHexString(m1.id) to StatusCode.CARD_IC.code, found.icCards.single())

        /** M1Card's request: sector, key type (0 = A), key[6], block in the sector, data. */
        fun m1(type: Int, request: ByteArray): ReadRecorder {
            // The type picks the operation, as the asserts below use it: 1 reads a block, 2 writes
            // one and 3 changes key B. The wait ends on data, success or failure.
            val rec = ReadRecorder()
            reader.M1Card(type, request, rec)
            rec.waitFor { m1Data.isNotEmpty() || hasState(StatusCode.READCARD_SUCCESS.code) || hasState(StatusCode.READCARD_FAILE.code) }
            return rec
        }
        // Builds the sector (2), the key type, the six key bytes and the block. For example,
        // request(0, keyA, 1) is the 9 bytes 02 00 A0 A0 A0 A0 A0 A0 01.
        fun request(keyType: Int, key: ByteArray, block: Int) = byteArrayOf(2, keyType.toByte()) + key + byteArrayOf(block.toByte())

        // A key-A read with a key other than keyA fails authentication with M1_PSW_FAIL and yields
        // no block.
        val wrongKey = m1(1, request(0, ByteArray(6), 1))
        assertTrue(wrongKey.states.toString(), wrongKey.hasState(StatusCode.M1_PSW_FAIL.code) && wrongKey.m1Data.isEmpty())
        // Writes the six bytes of gate:7 to block 1, authenticated with key B.
        val write = m1(2, request(1, keyB, 1) + "gate:7".toByteArray())
        assertTrue(write.states.toString(), write.hasState(StatusCode.M1_WRITE_SUCCESS.code))
        // Reading block 1 back with key A returns the whole 16-byte block: the six written bytes
        // followed by ten zero bytes, as copyOf pads.
        assertArrayEquals("gate:7".toByteArray().copyOf(16), m1(1, request(0, keyA, 1)).m1Data.single())

        val newKeyB = ByteArray(6) { (0x10 + it).toByte() }
        // copyOf(8) drops the block byte and keeps the sector, key type and key B. The six new key
        // bytes follow, making a 14-byte change request.
        val change = m1(3, request(1, keyB, 0).copyOf(8) + newKeyB)
        assertTrue(change.states.toString(), change.hasState(StatusCode.M1_UPPSW_SUCCESS.code))
        // Block 3 is the sector trailer. MIFARE Classic keeps key A in its bytes 0 to 5, access
        // bits in 6 to 9 and key B in 10 to 15, so a key-A read of the trailer shows the new key B
        // at 10 to 16.
        assertArrayEquals(newKeyB, m1(1, request(0, keyA, 3)).m1Data.single().copyOfRange(10, 16))
    }

    @Test
    fun usbApduReaderReadsAnIdCardThroughTheBoardOnceTheUserPermitsIt() {
        // The board is attached without permission. The queued true answers the reader's
        // permission request, so the read below succeeds only through that grant.
        val tag = plugIn(hidBoard(), permitted = false)
        ShadowUsbBoardManager.ANSWERS.add(true)
        val reader = start(ReadCardType.USB_APDU)

        assertCard(read { reader.readCardStart(it) }, tag)
    }

    @Test
    fun boardAnswersApdusSwitchesItsAutomaticFindingAndGivesItsFirmwareVersion() {
        val board = hidBoard()
        val tag = plugIn(board)
        val reader = start(ReadCardType.USB_APDU)
        // The board's version bytes 0x01, 0x23 read back as hex text.
        assertEquals("0123", reader.readFirmwareVersion())
        // The board answers this APDU with the tag's id followed by the status word 90 00.
        assertArrayEquals(tag.id + byteArrayOf(0x90.toByte(), 0), reader.sendAPDUWithReturn(byteArrayOf(0, 0x36, 0, 0, 8), 500))

        val rec = ReadRecorder()
        reader.readCardOnceStart(rec)
        rec.waitFor { idCard != null }
        // The read above used one recorder. Once auto finding is switched on, a second card laid
        // on the board reaches that same recorder without a new start.
        reader.closeOrOpenAutoFindCard(true)
        board.place(card("李雷", "310101198805150040").tag())
        rec.waitFor { idCard?.name == "李雷" }
        // The board's own flag follows closeOrOpenAutoFindCard both ways.
        assertTrue(board.autoFind())
        reader.closeOrOpenAutoFindCard(false)
        assertFalse(board.autoFind())
    }

    @Test
    fun missingBoardOrRefusedPermissionEndsInitWithTheReadersCode() {
        // With no board attached, init of each of the four USB reader types returns
        // USB_NOREADCARD_CODE; the type name in the message shows which one did not.
        for (type in listOf(ReadCardType.USB, ReadCardType.USB_APDU, ReadCardType.USB_XZKJ, ReadCardType.USB_DK)) {
            assertEquals(type.name, StatusCode.USB_NOREADCARD_CODE.code, sdk.init(type))
        }
        // A board that is present but lacks permission, with a queued refusal as the user's
        // answer, gives USB_NODEVICE_CODE instead, so the two causes stay apart.
        ShadowUsbBoardManager.attach(hidBoard(), false)
        ShadowUsbBoardManager.ANSWERS.add(false)
        assertEquals(StatusCode.USB_NODEVICE_CODE.code, sdk.init(ReadCardType.USB))
    }

    @Test
    fun aBoardAnotherAppHoldsEndsInitWithTheReadersCode() {
        val board = hidBoard()
        // The board is marked as held elsewhere and then attached with permission, so only the
        // hold can make init fail.
        ShadowUsbBoardManager.HELD.add(board)
        plugIn(board)

        assertEquals(StatusCode.USB_NODEVICE_CODE.code, sdk.init(ReadCardType.USB))
    }

    @Test
    fun aRefusedPermissionOpensNoBoardAndAsksNoMore() {
        val device = ShadowUsbBoardManager.attach(hidBoard(), false)
        BoardCastUtils.registUsbBoard(context)
        // What the user would answer were they asked again
        ShadowUsbBoardManager.ANSWERS.add(false)
        // Before Android 12 the permission answer carries the device and the user's refusal
        context.sendBroadcast(Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        shadowOf(Looper.getMainLooper()).idle()

        // The queued answer is still unused, so handling the refusal made no new permission
        // request.
        assertEquals(listOf(false), ShadowUsbBoardManager.ANSWERS.toList())
    }

    @Test
    fun aReadWithNoBoardOpenGivesNothing() {
        // With no connection open, usbReadMsg2 returns null instead of reading.
        UsbHidDevice.instance.usbConnection = null

        assertNull(UsbHidDevice.instance.usbReadMsg2(64))
    }

    @Test
    fun xzkjBoardReadsAnIdCard() {
        // The Xzkj board reports its firmware version as the string it was built with.
        val tag = plugIn(XzkjBoard("XZ-2.1", BytesUtils.hexStringToBytes("5A4B00000007")))
        val reader = start(ReadCardType.USB_XZKJ)
        assertEquals("XZ-2.1", reader.readFirmwareVersion())

        assertCard(read { reader.readCardStart(it) }, tag)
    }

    @Test
    fun dkBoardReadsAnIdCardWithItsPhoto() {
        val tag = plugIn(DkBoard())
        val reader = start(ReadCardType.USB_DK)
        // Local decoding is switched on after the reader starts. The read below still picks it up
        // and returns the raw photo bytes in image.
        ReadCardManager.builder(context).buildDecodeImageType(DecodeImageType.LOCAL_DECODE)

        val card = read { reader.readCardStart(it) }
        assertCard(card, tag)
        assertArrayEquals(photo, card.image)
    }

    /** readPassportStart, then the passport laid on the board once it searches: it reports the passport. */
    private fun readPassport(board: CardBoard, photo: Boolean, start: (ReadRecorder) -> Unit) {
        val rec = ReadRecorder()
        start(rec)
        // The passport is placed only after FIND_CARD_START, so the reader must find a document
        // laid on after its search began.
        rec.waitFor { hasState(StatusCode.FIND_CARD_START.code) }
        board.place(TestPassport.tag())
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        // The states are passed along so a failed check shows them; photo says whether a passport
        // photo is expected.
        TestPassport.assertRead(rec.passport, photo, rec.states)
    }

    @Test
    fun usbBoardReadsAPassportByItsMrzDataWithThePhoto() {
        val board = hidBoard()
        ShadowUsbBoardManager.attach(board, true)
        // The passport reader is asked for the photo. The MRZ data below is the document number,
        // birth date and expiry date, with the dates in YYMMDD form.
        val reader = sdk.start(ReadCardType.USB_PASSPORT) { buildNeedPassportPhoto(true) }

        readPassport(board, true) { reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it) }
    }

    @Test
    fun usbPassportReadStartedAgainWhileSearchingSearchesAgainAndReadsThePassport() {
        val board = hidBoard()
        ShadowUsbBoardManager.attach(board, true)
        val reader = sdk.start(ReadCardType.USB_PASSPORT) { buildNeedPassportPhoto(true) }
        val first = ReadRecorder()
        // The first read is left searching. The second start below replaces it, and the passport
        // is reported to the second recorder.
        reader.readPassportStart(Intent(), "E12345678", "900307", "300101", first)
        first.waitFor { hasState(StatusCode.FIND_CARD_START.code) }

        readPassport(board, true) { reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it) }
    }

    @Test
    fun dkBoardReadsAPassportByItsMrzDataOrItsCan() {
        val board = DkBoard()
        ShadowUsbBoardManager.attach(board, true)
        val reader = start(ReadCardType.USB_DK_PASSPORT)

        // The DK passport reader reads without a photo, first by MRZ data and then with the card
        // access number.
        readPassport(board, false) { reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it) }
        readPassport(board, false) { reader.readPassportStart(Intent(), TestPassport.CAN, it) }
    }

    @Test
    fun dkBoardPassportSearchStartedAgainIsNotEndedByTheFirstOnesFiveSeconds() {
        val board = DkBoard()
        ShadowUsbBoardManager.attach(board, true)
        val reader = start(ReadCardType.USB_DK_PASSPORT)
        val looper = shadowOf(Looper.getMainLooper())
        // Starting the search schedules a task on the main looper. The wait ends once a task is
        // pending, and then 3 s pass.
        reader.readPassportStart(Intent(), "E12345678", "900307", "300101", ReadRecorder())
        ReadRecorder().waitFor { looper.nextScheduledTaskTime != Duration.ZERO }
        looper.idleFor(Duration.ofSeconds(3))

        // After 3 more seconds, 6 s have passed since the first start but only 3 s since the
        // second. A five-second limit counted from the first start would end this search before
        // the passport is read.
        readPassport(board, false) {
            reader.readPassportStart(Intent(), "E12345678", "900307", "300101", it)
            looper.idleFor(Duration.ofSeconds(3))
        }
    }

    @Test
    fun dkBoardSearchEndsAfterFiveSecondsWithoutAPassport() {
        // An M1 tag, not a passport, lies on the board, so the search finds nothing it can read.
        plugIn(DkBoard(), M1CardEmulator(ByteArray(6), ByteArray(6)).tag())
        val reader = start(ReadCardType.USB_DK_PASSPORT)

        val rec = ReadRecorder()
        reader.readPassportStart(Intent(), "E12345678", "900307", "300101", rec)
        // Each poll advances the main looper by 1 s, moving the search's timer forward until it
        // reports FIND_CARD_FAIL.
        rec.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            hasState(StatusCode.FIND_CARD_FAIL.code)
        }
        // Waiting for the reader's pending task to finish makes sure its last state has been
        // recorded before the check below.
        rec.waitFor { (reader.getNSdk() as ReadCardUsbDkPassport).pendingTask?.isDone == true }
        // The read ends with READCARD_FAILE carrying FIND_CARD_FAIL's message, and no passport is
        // reported.
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.FIND_CARD_FAIL.msg, rec.states.last())
        assertNull(rec.passport)
    }
}
