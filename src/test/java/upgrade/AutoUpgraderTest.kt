package upgrade

import android.os.Looper
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.usb.ShadowUsbBoardConnection
import app.usb.ShadowUsbBoardManager
import boards.SamModule
import boards.SamUsbBoard
import boards.UsbBoard
import com.vallerex.autograde.CshtMqttService
import com.vallerex.autograde.MqttBroker
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.UpgraderListener
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.experimental.xor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import webserver.WebServer

/**
 * The SAM module's firmware upgrade as the product runs it: the SDK started from the manager for the SAM module over
 * USB (which keeps the module's serial number), the MQTT service it starts, an upgrade message on the module's topic,
 * the file downloaded from the web stand-in and flashed to the module in frames.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbBoardManager::class, ShadowUsbBoardConnection::class])
class AutoUpgraderTest {

    @get:Rule
    val sdk = SdkSetup()

    @get:Rule
    val mqtt = MqttBroker()

    @get:Rule
    val folder = TemporaryFolder()

    private val sam = SamModule()
    private val firmware = ByteArray(1000) { (it * 31 + 7).toByte() }

    /** What the app's upgrade listener heard. */
    private val heard = CopyOnWriteArrayList<String>()

    @After
    fun detach() {
        ShadowUsbBoardManager.detachAll()
    }

    /** The module plugged in through [board], and an upgrade pushed to it; returns once the app has heard its end. */
    private fun upgrade(board: UsbBoard) {
        ShadowUsbBoardManager.attach(board, true)
        sdk.start(ReadCardType.SAM_301_USB_NET).autoUpgradeListener(object : UpgraderListener {
            override fun startUpgrader() {
                heard.add("start")
            }

            override fun progress(allRows: Int, position: Int) {
                heard.add("$position/$allRows")
            }

            override fun complete(success: Boolean, message: String) {
                heard.add("complete $success")
            }
        })
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CshtMqttService::class.java.name, service.component?.className)
        folder.newFile("sam-2.2.0.bin").writeBytes(firmware)
        val web = WebServer(folder.root)
        try {
            // Kept by the broker until the service subscribes
            mqtt.client.publish("csht/readcard/autograde/${sam.serial}",
                """{"fileName":"sam-2.2.0.bin","downloadUrl":"${web.url()}/sam-2.2.0.bin"}""".toByteArray(), 1, true)
            Robolectric.buildService(CshtMqttService::class.java, service).create().startCommand(0, 1)
            // The end is told the app 5 s after the flash
            ReadRecorder().waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); heard.any { it.startsWith("complete") } }
        } finally {
            web.stop()
        }
        assertFalse(AutoUpgrader.getInstance().isUpgrading())
    }

    @Test
    fun anUpgradeMessageFlashesTheDownloadedFirmwareToTheModuleInFrames() {
        upgrade(SamUsbBoard.bulk(sam))
        assertEquals(listOf("start", "1/5", "2/5", "3/5", "4/5", "5/5", "complete true"), heard)
        assertArrayEquals(firmware, sam.flashed)
    }

    @Test
    fun aChunkSpoiltOnTheWayFailsTheModulesCheckAndTheUpgradeEndsWithoutFlashing() {
        val board = SamUsbBoard.bulk(sam)
        upgrade(object : UsbBoard by board {
            override fun write(data: ByteArray): Int {
                // The first chunk's first byte (A0 01 02, sequence 00) is flipped
                if (data.size > 11 && data[7] == 0xA0.toByte() && data[9] == 2.toByte() && data[10] == 0.toByte()) {
                    data[11] = data[11] xor 1
                }
                return board.write(data)
            }
        })
        assertEquals(listOf("5/5", "complete false"), heard.drop(5))
        assertNull(sam.flashed)
    }
}
