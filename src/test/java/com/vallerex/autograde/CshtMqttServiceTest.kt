package com.vallerex.autograde

import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import android.os.Looper
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.listener.LogcatListener
import com.vallerex.utils.LogUtils
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Remote management over MQTT, against Debian's mosquitto. */
@RunWith(RobolectricTestRunner::class)
class CshtMqttServiceTest {

    // The remote config goes through the manager's builder: its settings are put back after the test
    @get:Rule
    val sdk = SdkSetup()

    @get:Rule
    val mqtt = MqttBroker()

    /** The heartbeats the service with device id [deviceId] sends, as the broker hands them on. */
    private fun heartbeats(deviceId: String): List<String> {
        SpManager.deviceId = deviceId
        SpManager.hardwareNumber = ""
        val heartbeats = CopyOnWriteArrayList<String>()
        mqtt.client.subscribe("mqtt/android/sdk/heartbeat/$deviceId", 1) { _, m -> heartbeats.add(String(m.payload)) }
        return heartbeats
    }

    @Test
    fun serviceSendsItsHeartbeatAndAppliesARemoteConfig() {
        val heartbeats = heartbeats("dev-14")
        val logged = CopyOnWriteArrayList<String>()
        val log = object : LogcatListener {
            override fun onLog(tag: String?, msg: String) {
                logged.add(msg)
            }
        }
        LogUtils.setOnLogListener(log)
        // Kept by the broker until the service subscribes
        mqtt.client.publish("csht/android/readcard/config/dev-14", """{"appid":"app-mqtt","appkey":"key-mqtt","openLog":false,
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
        LogUtils.removeOnLogListener(log)
        // The config's app key is not written to the log (which may be pushed online)
        assertFalse(logged.any { "key-mqtt" in it })
    }

    @Test
    fun serviceStartedAgainConnectsToTheBrokerItIsNowSetTo() {
        val heartbeats = heartbeats("dev-40")
        val port = SpManager.mqttPort
        // First set to a port where no broker listens: the connect fails and is tried again later
        SpManager.mqttPort = ServerSocket(0).use { it.localPort }
        Constant.isMqtt = true
        val service = Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1)
        ReadRecorder().waitFor { service.get().handler.hasMessages(10) }

        SpManager.mqttPort = port
        service.startCommand(0, 2)
        ReadRecorder().waitFor { heartbeats.isNotEmpty() }
    }

    @Test
    fun serviceConnectsAgainWhenTheBrokerDropsIt() {
        val heartbeats = heartbeats("dev-55")
        Constant.isMqtt = true
        val service = Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1).get()
        ReadRecorder().waitFor { heartbeats.isNotEmpty() }

        // A client with the same id takes the session over: the broker drops the service's connection
        MqttClient(mqtt.client.serverURI, "dev-55", MemoryPersistence()).run { connect(); disconnect(); close() }
        ReadRecorder().waitFor { !service.mqttClient.isConnected }
        ReadRecorder().waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); heartbeats.size > 1 }
    }
}
