package com.vallerex.autograde

import android.content.ComponentName
import android.content.Intent
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import java.net.ServerSocket
import java.net.Socket
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Debian's mosquitto on a free port, for a test class's rule: the SDK is pointed at it (SpManager.mqttIp / mqttPort),
 * paho's service is bound in process as the app binds it, and [client] is the other end, connected to the broker.
 */
class MqttBroker : ExternalResource() {
    private val port = ServerSocket(0).use { it.localPort }
    private var broker: Process? = null
    lateinit var client: MqttClient

    override fun before() {
        broker = ProcessBuilder("mosquitto", "-p", port.toString()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                if (System.currentTimeMillis() > end) throw AssertionError("no broker")
                Thread.sleep(50)
            }
            client = MqttClient("tcp://127.0.0.1:$port", "console", MemoryPersistence())
            client.connect()
        } catch (e: Throwable) {
            after()
            throw e
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MqttService::class.java),
            Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent())
        )
        MmkvManager.init(app)
        SpManager.mqttIp = "127.0.0.1"
        SpManager.mqttPort = port
    }

    override fun after() {
        if (this::client.isInitialized) runCatching { client.disconnect() }
        broker?.destroy()
        broker?.waitFor()
    }
}
