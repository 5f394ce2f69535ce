package com.vallerex.autograde

import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Remote management over MQTT, against Debian's mosquitto. */
@RunWith(RobolectricTestRunner::class)
class CshtMqttServiceTest {

    // The remote config goes through the manager's builder: its settings are put back after the test
    @get:Rule
    val sdk = SdkSetup()

    @get:Rule
    val mqtt = MqttBroker()

    @Test
    fun serviceSendsItsHeartbeatAndAppliesARemoteConfig() {
        SpManager.deviceId = "dev-14"
        SpManager.hardwareNumber = ""
        val heartbeats = CopyOnWriteArrayList<String>()
        mqtt.client.subscribe("mqtt/android/sdk/heartbeat/dev-14", 1) { _, m -> heartbeats.add(String(m.payload)) }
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
    }
}
