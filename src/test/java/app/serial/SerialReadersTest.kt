package app.serial

import android.app.Application
import android.content.Intent
import app.card.config.SerialReadCard
import app.card.config.task.SerialDkPassportReader
import app.holder.AppHolder
import app.holder.NfcReader
import app.nfc.ReadRecorder
import app.nfc.reader.ReadCardController
import app.readcard.request.SocketManager
import app.readcard.serial.SerialIdCardReader
import app.readcard.serial2.SerialPortReadCard
import app.reader.serial.SerialCardReader
import boards.Board
import boards.SerialDkBoard
import boards.SamModule
import boards.SerialPortBoard
import boards.UartCkBoard
import cards.BankCardEmulator
import cards.IdCardEmulator
import cards.PassportChip
import cards.isoDepTag
import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.HttpManager
import com.vallerex.utils.BytesUtils
import decodeserver.DecodeServer
import org.json.JSONObject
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import javax.imageio.ImageIO

/** The serial readers, each created and started as ReadCardManager does, with a board emulator on a pty. */
@RunWith(RobolectricTestRunner::class)
class SerialReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: DecodeServer
    private val pty = Pty()
    private var reader: NfcReader? = null

    @Before
    fun setUp() {
        server = DecodeServer(0)
        server.addApp("app-serial", "key-serial")
        HttpManager.init.setQyWxGroupUrl("")
        // What ReadCardManager's init, buildAppId, buildIpAndPort and buildDecodeImageType set
        MmkvManager.init(context)
        AppHolder.contextRef = WeakReference(context)
        SpManager.appid = "app-serial"
        SpManager.appkey = "key-serial"
        SpManager.serviceIp = "127.0.0.1"
        SpManager.servicePort = server.port()
        SpManager.token = ""
        SocketManager.addServer("127.0.0.1", server.port(), 0)
        Constant.decodeImageType = DecodeImageType.SERVER_DECODE
    }

    @After
    fun tearDown() {
        reader?.readCardStop()
        reader?.readCardReleaseDestory()
        pty.close()
        server.stop()
    }

    private val photo = ByteArray(1024) { (it * 7).toByte() }

    private fun idCard() = IdCardEmulator(
        "张三", "1", "01", "19900307", "北京市东城区景山前街4号", "110101199003074512",
        "北京市公安局东城分局", "20200101", "20400101", photo, ByteArray(0)
    )

    @Volatile
    private var initCode = -1

    /** As ReadCardManager starts a serial reader: initReaderWithDevice with the device and baud rate set. */
    private fun start(reader: NfcReader, board: Board?, path: String = pty.path): Int {
        board?.let { pty.attach(it) }
        this.reader = reader
        AppHolder.apduCommands = reader
        initCode = -1
        reader.initReaderWithDevice(context, SpManager.appid, File(path), 115200, SpManager.serviceIp, SpManager.servicePort,
            object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    initCode = code
                }
            })
        val end = System.currentTimeMillis() + 20_000
        while (initCode == -1 && System.currentTimeMillis() < end) Thread.sleep(20)
        return initCode
    }

    private fun ReadRecorder.readIdCard(): IdCardData {
        waitFor { idCard != null }
        return idCard!!
    }

    private fun assertIsTheCard(card: IdCardData) {
        assertEquals("张三", card.name)
        assertEquals("男", card.sex)
        assertEquals("汉", card.nation)
        assertEquals("19900307", card.birthday)
        assertEquals("北京市东城区景山前街4号", card.address)
        assertEquals("110101199003074512", card.id)
        assertEquals("北京市公安局东城分局", card.issue)
        assertEquals("20200101", card.startDate)
        assertEquals("20400101", card.endDate)
        assertNotNull(card.bitmap)
    }

    @Test
    fun serialPortBoardReadsAnIdCardThroughTheDecodingServer() {
        val board = SerialPortBoard(BytesUtils.hexStringToBytes("A1B2C3D4E5F6"))
        val reader = SerialPortReadCard()
        assertEquals(StatusCode.ININ_OK.code, start(reader, board))
        assertEquals("A1B2C3D4E5F6", Constant.hardwareNumber)
        val tag = idCard().tag()
        board.lay(tag)

        val rec = ReadRecorder()
        reader.readCard(context, rec)
        val card = rec.readIdCard()
        assertIsTheCard(card)
        assertEquals(BytesUtils.bytesToHexString(tag.id), card.uuid)
    }

    @Test
    fun uartCkBoardReadsAnIdCardAndHandsOtherCardsToTheApp() {
        val board = UartCkBoard()
        val reader = SerialCardReader()
        assertEquals(StatusCode.ININ_OK.code, start(reader, board))
        val rec = ReadRecorder()
        val found = mutableListOf<ByteArray>()
        reader.readCard(context, object : ReadCardListener by rec {
            override fun onAPDUFindCardSuccess(uid: ByteArray) {
                found.add(uid)
            }
        })
        rec.waitFor { hasState(StatusCode.FIND_CARD_START.code) }
        board.lay(idCard().tag())
        assertIsTheCard(rec.readIdCard())

        rec.waitFor { states.count { it.first == StatusCode.FIND_CARD_START.code } >= 2 }
        board.lay(BankCardEmulator("6222021234567890123", "2912", "ZHANG/SAN", "110101199003074512").tag())
        rec.waitFor { found.isNotEmpty() }
        assertEquals("20000008" + "08A1B2C3" + "00000000", BytesUtils.bytesToHexString(found[0].copyOf(12)).uppercase())
    }

    @Test
    fun l550SamReadsAnIdCardLocally() {
        val sam = SamModule()
        val reader = SerialIdCardReader()
        assertEquals(StatusCode.ININ_OK.code, start(reader, sam))
        sam.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCard(context, rec)
        val card = rec.readIdCard()
        assertIsTheCard(card)
        assertArrayEquals(photo, card.image)
    }

    @Test
    fun multidSamReadsAnIdCardLocally() {
        val sam = SamModule()
        val reader = ReadCardController()
        assertEquals(StatusCode.ININ_OK.code, start(reader, sam))
        sam.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCard(context, rec)
        assertIsTheCard(rec.readIdCard())
    }

    @Test
    fun multidSamReadsABankCard() {
        val sam = SamModule()
        val reader = ReadCardController()
        assertEquals(StatusCode.ININ_OK.code, start(reader, sam))
        sam.lay(BankCardEmulator("6222021234567890123", "2912", "ZHANG/SAN", "110101199003074512",
            arrayOf("250301", "101500", 12345L, "景山超市")).tag())

        val rec = ReadRecorder()
        reader.readCard(context, rec)
        rec.waitFor { icCards.isNotEmpty() }
        val (json, type) = rec.icCards.single()
        assertEquals(StatusCode.CARD_BANK.code, type)
        val card = JSONObject(json!!)
        assertEquals("6222021234567890123", card.getString("cardNo"))
        assertEquals("123.45", card.getJSONArray("transDetail").getJSONObject(0).getString("amount"))
    }

    private val jpeg by lazy {
        val face = BufferedImage(48, 60, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 48) for (y in 0 until 60) setRGB(x, y, x * 5 shl 16 or (y * 4 shl 8))
        }
        ByteArrayOutputStream().also { ImageIO.write(face, "jpg", it) }.toByteArray()
    }

    private fun passportChip() = isoDepTag(byteArrayOf(1, 2, 3, 4), ByteArray(0), PassportChip(
        "P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\nE123456782CHN9003071M3001019<<<<<<<<<<<<<<<0", "", jpeg))

    /** readPassportStart(intent, MRZ data) as ReadCardManager calls it, with buildNeedPassportPhoto(true). */
    private fun readPassport(reader: NfcReader, dateOfBirth: String = "900307"): ReadRecorder {
        Constant.isPassportPhoto = true
        val rec = ReadRecorder()
        reader.readCardIntentWithMrz(context, Intent(), "E12345678", dateOfBirth, "300101", rec)
        return rec
    }

    private fun assertIsThePassport(p: TalvaDexData) {
        assertEquals("E12345678", p.documentNumber)
        assertEquals("ZHANG", p.primaryIdentifier)
        assertEquals("SAN", p.secondaryIdentifier)
        assertEquals("900307", p.dateOfBirth)
        assertEquals("300101", p.dateOfExpiry)
        assertEquals("CHN", p.nationality)
        assertArrayEquals(jpeg, p.image)
    }

    @Test
    fun multidSamReadsAPassport() {
        val sam = SamModule()
        val reader = ReadCardController()
        assertEquals(StatusCode.ININ_OK.code, start(reader, sam))
        sam.lay(passportChip())

        val rec = readPassport(reader)
        rec.waitFor { passport != null }
        assertIsThePassport(rec.passport!!)
        assertNotNull(rec.passport!!.headBitmap)
    }

    @Test
    fun dkBoardReadsAnIdCardThroughTheDecodingServer() {
        val board = SerialDkBoard()
        val reader = SerialReadCard()
        assertEquals(StatusCode.ININ_OK.code, start(reader, board))
        board.lay(idCard().tag())

        val rec = ReadRecorder()
        reader.readCard(context, rec)
        assertIsTheCard(rec.readIdCard())
    }

    /** A passport laid on the DK board, read by SerialDkPassportReader with this date of birth. */
    private fun dkBoardReadsThePassport(dateOfBirth: String): ReadRecorder {
        val board = SerialDkBoard()
        val reader = SerialDkPassportReader()
        assertEquals(StatusCode.ININ_OK.code, start(reader, board))
        board.lay(passportChip())
        return readPassport(reader, dateOfBirth)
    }

    @Test
    fun dkBoardReadsAPassportsDataGroupsForTheDecodingServer() {
        val rec = dkBoardReadsThePassport("900307")
        rec.waitFor { passport != null }
        assertIsThePassport(rec.passport!!)
        assertEquals("ZHANG SAN", rec.passport!!.nameOfHolder)
    }

    @Test
    fun dkBoardRefusingTheMrzEndsThePassportRead() {
        val rec = dkBoardReadsThePassport("900308")
        rec.waitFor { hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(StatusCode.READCARD_FAILE.code to StatusCode.READCARD_FAILE.msg, rec.states.last())
        assertNull(rec.passport)
    }

    @Test
    fun aDevicePathThatDoesNotExistFailsInit() {
        for (r in listOf(SerialPortReadCard(), SerialCardReader(), SerialIdCardReader(), ReadCardController(), SerialReadCard(),
            SerialDkPassportReader())) {
            assertEquals(r.javaClass.simpleName, StatusCode.ININ_FAILE.code, start(r, null, "/dev/no-such-dir/ttyS9"))
        }
        reader = null
    }
}
