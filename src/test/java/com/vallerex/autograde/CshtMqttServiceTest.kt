package com.vallerex.autograde

import android.content.ComponentName
import android.content.Intent
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Remote management over MQTT, against Debian's mosquitto. */
@RunWith(RobolectricTestRunner::class)
class CshtMqttServiceTest {

    // The remote config goes through the manager's builder: its settings are put back after the test
    @get:Rule
    val sdk = SdkSetup()

    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var broker: Process
    private lateinit var client: MqttClient

    @Before
    fun startBroker() {
        broker = ProcessBuilder("mosquitto", "-p", port.toString()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            if (System.currentTimeMillis() > end) throw AssertionError("no broker")
            Thread.sleep(50)
        }
        client = MqttClient("tcp://127.0.0.1:$port", "console", MemoryPersistence())
        client.connect()
    }

    @After
    fun stopBroker() {
        runCatching { client.disconnect() }
        broker.destroy()
        broker.waitFor()
    }

    @Test
    fun serviceSendsItsHeartbeatAndAppliesARemoteConfig() {
        val app = RuntimeEnvironment.getApplication()
        // paho's own service, bound in process as the app binds it
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java),
            Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent())
        )
        MmkvManager.init(app)
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = port
        SpManager.deviceId = "dev-14"
        SpManager.hardwareNumber = ""
        val heartbeats = CopyOnWriteArrayList<String>()
        client.subscribe("mqtt/android/sdk/heartbeat/dev-14", 1) { _, m -> heartbeats.add(String(m.payload)) }
        // Kept by the broker until the service subscribes
        client.publish("csht/android/readcard/config/dev-14", """{"appid":"app-mqtt","appkey":"key-mqtt","openLog":false,
            "ip":"127.0.0.1","port":19999,"standbyIp":"127.0.0.1","standbyPort":19998,"openLocalCache":false,
            "isNeedMoveCard":false,"decodeImageType":2}""".toByteArray(), 1, true)

        // As the manager leaves it after an init
        Constant.isMqtt = true
        Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1)

        ReadRecorder().waitFor { heartbeats.isNotEmpty() && SpManager.appid == "app-mqtt" }
        assertEquals("dev-14", heartbeats[0])
        assertEquals(19999, SpManager.servicePort)
        assertFalse(Constant.isOpenLocalCache)
        assertFalse(Constant.isNeedMoveCard)
        assertEquals(2, Constant.decodeImageType.codeType)
    }
}
