/*
 * Checks ReadCardManager through the SdkSetup rule. Builder settings must land in Constant and
 * SpManager. A successful NFC init must start the MQTT and ping services, and release must stop
 * them. Reads must be refused before an init and for reader types that cannot perform them. A USB
 * board must be reset both by the reboot timer and by reBoot. tearDown turns logging off and
 * detaches any USB board, so neither leaks into the next test.
 */
package com.vallerex.readcard

import android.app.Application
import app.holder.AppHolder
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.nfc.TestIdCard
import app.usb.ShadowUsbBoardConnection
import app.usb.ShadowUsbBoardManager
import boards.UsbHidBoard
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.service.PingService
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class ReadCardManagerTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()

    @After
    fun tearDown() {
        ReadCardManager.builder(context).buildOpenLog(false, "")
        ShadowUsbBoardManager.detachAll()
    }

    private fun card() = TestIdCard.emulator()

    /**
     * Drains a shadow's queue of started or stopped service intents until it returns null, and
     * returns their class names in order.
     */
    private fun services(next: () -> android.content.Intent?) = generateSequence(next).map { it.component!!.className }.toList()

    @Test
    fun settingsReachTheReaderWhichInitsStartsTheServicesAndReadsThroughThePool() {
        // Binds a socket to a free port and closes it at once, leaving a port with no listener.
        val deadPort = ServerSocket(0).use { it.localPort }
        // Both buildIpAndPort and buildRemoveIpAndPort point at the dead port, so the read further
        // down depends on the pool's other server.
        val reader = sdk.start(ReadCardType.NFC) {
            buildIpAndPort("127.0.0.1", deadPort)
                .buildRemoveIpAndPort("127.0.0.1", deadPort)
                .buildDecodeImageType(DecodeImageType.SERVER_DECODE)
                .buildOpenLocalCache(false)
                .buildIsNeedMoveCard(false)
                .buildIsOpenAllSector(true)
                .buildNeedPassportPhoto(true)
                .buildDelIdCardPhotoWhiteBg(false)
                .buildOpenLog(true, File(context.cacheDir, "logs").path)
                .buildPingNetHeartbeat(true, 30000)
        }
        assertFalse(Constant.isOpenLocalCache)
        assertFalse(Constant.isNeedMoveCard)
        // buildIsOpenAllSector(true) is read back as isOneReadAllCardData.
        assertTrue(Constant.isOneReadAllCardData)
        assertTrue(Constant.isPassportPhoto)
        assertFalse(Constant.isDelIdCardPhotoWhiteBg)
        assertTrue(SpManager.isLogSaveFile)
        // The manager must hold the very Application instance it was given.
        assertSame(context, AppHolder.contextRef.get())

        // A successful init starts the MQTT service and, with the heartbeat on, PingService
        val started = services { shadowOf(context).nextStartedService }
        // containsAll lets other services start as well and ignores the order they started in.
        assertTrue(started.toString(), started.containsAll(listOf(CshtMqttService::class.java.name, PingService::class.java.name)))
        assertTrue(Constant.isMqtt)

        // The dead server, the last one set, fails; the read goes on with the pool's other server
        val rec = ReadRecorder()
        reader.readCardStart(card().tag(), rec)
        // Waits for either a card or a failure state, so a failed read also ends the wait; the
        // recorded states become the assertion message.
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(rec.states.toString(), "110101199003074512", rec.idCard?.id)

        // Releasing the reader must stop the same two services.
        reader.readCardReleaseDestory()
        val stopped = services { shadowOf(context).nextStoppedService }
        assertTrue(stopped.toString(), stopped.containsAll(listOf(CshtMqttService::class.java.name, PingService::class.java.name)))
    }

    @Test
    fun readsAreRefusedBeforeAnInitAndWhereTheTypeCannotDoThem() {
        val reader = sdk.start(ReadCardType.NFC)
        // NFC reads a tag it is handed: neither continuously nor once on its own
        val nfc = ReadRecorder()
        // Both calls fail immediately with their own message, recorded in call order.
        reader.readCardStart(nfc)
        reader.readCardOnceStart(nfc)
        assertEquals(
            listOf(StatusCode.READCARD_FAILE.code to "当前读卡类型不支持循环读卡", StatusCode.READCARD_FAILE.code to "当前读卡类型不支持单次读卡"),
            nfc.states
        )

        // A type with no reader, and a serial reader without its device file, fail; reads are refused after
        assertEquals(StatusCode.ININ_FAILE.code, sdk.init(ReadCardType.SAM_301_SERIALPORT_NET))
        // A serial device path that does not exist also gives ININ_FAILE.
        assertEquals(StatusCode.ININ_FAILE.code, sdk.init(ReadCardType.SAM_SERIALPORT) { buildSerialPort("/nonexistent/ttyS9", 115200) })
        var code = -1
        // Calling readCardInit again with a null argument reports ININ_FAILE through its listener.
        reader.readCardInit(null, 115200, object : InitListener {
            override fun onResponse(c: Int, msg: String) {
                code = c
            }
        })
        assertEquals(StatusCode.ININ_FAILE.code, code)

        val rec = ReadRecorder()
        reader.readCardStart(card().tag(), rec)
        reader.readCardOnceStart(rec)
        // With no working init, the tag read and the one-shot read each report READCARD_FAILE with
        // the init-failure message once, so the expected list is that pair twice.
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to StatusCode.ININ_FAILE.msg).let { it + it }, rec.states)
    }

    @Test
    @Config(shadows = [ShadowUsbBoardManager::class, ShadowUsbBoardConnection::class])
    fun usbBoardIsResetByTheRebootTimerAndOnRequest() {
        // The board is built from the two byte arrays as given and counts how many times it has
        // been reset.
        val board = UsbHidBoard(byteArrayOf(0x01, 0x23), BytesUtils.hexStringToBytes("F41000000001"))
        ShadowUsbBoardManager.attach(board, true)
        // Each test has a new application, without the receiver an earlier one registered
        BoardCastUtils.isRegisterReceiver = false
        try {
            // A reboot interval of 1 is set for the USB reader.
            val reader = sdk.start(ReadCardType.USB) { buildReBootGatTime(1) }
            // The timer counts the seconds of its minute: let it be at 58
            Constant.count = 58
            // Waits up to 10 seconds for the timer's first reset.
            ReadRecorder().waitFor(10_000) { board.resets == 1 }

            // reBoot resets synchronously, so the count is already 2 when it returns.
            reader.reBoot()
            assertEquals(2, board.resets)
        } finally {
            // Back to the timer's default; with another type it stops at once
            ReadCardManager.builder(context).buildReadCardType(ReadCardType.NFC).buildReBootGatTime(180)
        }
    }
}
