package app.ble

import android.app.Application
import android.os.Looper
import app.ble.fxyl.reader.BleFxylCardReader
import app.ble.passport.reader.BleReadCard
import app.nfc.ReadRecorder
import app.nfc.initNet
import app.nfc.startDecodeServer
import boards.CcFrameBoard
import boards.IdCardBoard
import cards.IdCardEmulator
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleCardReadersTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: DecodeServer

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
        val board = CcFrameBoard(IdCardBoard(card, null, BytesUtils.hexStringToBytes("C10000000007")))
        // As the scan page connects the board that was tapped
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
}
