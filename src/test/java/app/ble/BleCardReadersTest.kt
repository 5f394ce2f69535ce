package app.ble

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.ble.fxyl.reader.BleFxylCardReader
import app.ble.passport.reader.BleReadCard
import app.nfc.ReadRecorder
import app.nfc.initNet
import app.nfc.startDecodeServer
import boards.CcFrameBoard
import boards.IdCardBoard
import boards.PassportBoard
import cards.IdCardEmulator
import cards.PassportChip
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
import com.vallerex.utils.BytesUtils
import decodeserver.DecodeServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import passport.read.BleZgPassportReader

@RunWith(RobolectricTestRunner::class)
class BleCardReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: DecodeServer

    private val face = ByteArray(900) { (it * 7).toByte() }

    private val card = IdCardEmulator(
        "张三", "1", "01", "19900307", "北京市东城区景山前街4号", "110101199003074512",
        "北京市公安局东城分局", "20200101", "20400101", ByteArray(1024) { it.toByte() }, ByteArray(0)
    )

    @Before
    fun setUp() {
        server = startDecodeServer(context, "app-ble", "key-ble")
        Constant.decodeImageType = DecodeImageType.SERVER_DECODE
    }

    @After
    fun tearDown() {
        Constant.isPassportPhoto = false
        ChannelInstance.disConnectBtDevice()
        Ble2Manager.init.disconnect()
        server.stop()
    }

    @Test
    fun bleBoardReadsIdCardsOnceAndContinuously() {
        val board = IdCardBoard(card, null, BytesUtils.hexStringToBytes("B60000000001"))
        // As the scan page connects the board that was tapped
        var item: DeviceItem? = null
        runBlocking {
            Ble2Manager.init.connectGatt(BleBoards.device("00:11:22:33:44:66", "NFC-02", board::answer), context, false, false) { device, _ -> item = device }
        }
        assertNotNull(item)

        Constant.READCARD_TYPE = ReadCardType.BLE
        val reader = BleReadCard()
        reader.initNet(context)
        val once = ReadRecorder()
        reader.readPassive(context, once)
        once.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(once.states.toString(), "张三", once.idCard?.name)
        assertEquals("110101199003074512", once.idCard?.id)

        // The card stays on the board and is read again and again
        val continuous = ReadRecorder()
        reader.readCard(context, continuous)
        continuous.waitFor { states.count { it.first == StatusCode.READCARD_SUCCESS.code } >= 2 }
        reader.readCardStop()
    }

    @Test
    fun fxBoardReadsAnIdCardOnce() {
        Constant.READCARD_TYPE = ReadCardType.BLE_FX_YL
        connectChannel(CcFrameBoard(IdCardBoard(card, null, BytesUtils.hexStringToBytes("C10000000007"))::answer))

        val reader = BleFxylCardReader()
        reader.initNet(context)
        assertEquals("C10000000007", Constant.hardwareNumber.uppercase())

        val rec = ReadRecorder()
        reader.readPassive(context, rec)
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }

        assertEquals(rec.states.toString(), "张三", rec.idCard?.name)
        assertEquals("110101199003074512", rec.idCard?.id)
        assertEquals(102, rec.idCard?.bitmap?.width)
    }

    /** As the scan page connects the board that was tapped, over the Bluetooth channel (BLE_FX_YL, BLE_ZG_BJ). */
    private fun connectChannel(board: CcFrameBoard) {
        var connected = false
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

    /** As ReadCardManager starts a BLE_ZG_BJ reader: initReaderNet, then readPassportStart by the MRZ data. */
    private fun readPassportOnZgBoard(dateOfBirth: String): ReadRecorder {
        val chip = PassportChip("P<CHNZHANG<<SAN<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\nE123456782CHN9003071M3001019<<<<<<<<<<<<<<<0", "123456", face)
        connectChannel(CcFrameBoard(PassportBoard(chip, BytesUtils.hexStringToBytes("D20000000009"))::answer))
        Constant.READCARD_TYPE = ReadCardType.BLE_ZG_BJ
        val reader = BleZgPassportReader()
        reader.initNet(context)
        val rec = ReadRecorder()
        reader.readCardIntentWithMrz(context, Intent(), "E12345678", dateOfBirth, "300101", rec)
        rec.waitFor { passport != null || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun zgBoardReadsAPassportWithItsPhoto() {
        Constant.isPassportPhoto = true
        val rec = readPassportOnZgBoard("900307")
        assertEquals("D20000000009", Constant.hardwareNumber.uppercase())
        val passport = rec.passport
        assertNotNull(rec.states.toString(), passport)
        assertEquals("ZHANG SAN", passport!!.nameOfHolder)
        assertEquals("E12345678", passport.documentNumber)
        assertEquals("CHN", passport.nationality)
        assertEquals("900307", passport.dateOfBirth)
        assertEquals("300101", passport.dateOfExpiry)
        assertArrayEquals(face, passport.image)
    }

    @Test
    fun zgBoardWithAWrongDateOfBirthFailsWithNoPassport() {
        val rec = readPassportOnZgBoard("900308")
        assertNull(rec.passport)
        assertEquals(StatusCode.READCARD_FAILE.code to "解码失败", rec.states.last())
    }
}
