/*
 * Starts PingService directly and watches its pings through the log listener. The service must
 * ping once when started, again after the main looper's clock moves 30000 ms, and not at all after
 * destroy, even when the clock moves a further 60000 ms.
 */
package com.vallerex.service

import android.os.Looper
import app.nfc.ReadRecorder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.listener.LogcatListener
import com.vallerex.utils.LogUtils
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PingServiceTest {

    @Test
    fun pingsTheDecodingServerAtItsIntervalUntilStopped() {
        // MMKV must be initialised before SpManager can store the server address that the service
        // pings.
        MmkvManager.init(RuntimeEnvironment.getApplication())
        SpManager.serviceIp = "http://127.0.0.1"
        // As buildPingNetHeartbeat(true, 30000) sets it before the manager starts the service
        Constant.pingNetGapTime = 30000
        val pings = CopyOnWriteArrayList<String>()
        // Only lines tagged PingService are collected, into a CopyOnWriteArrayList so that appends
        // from another thread are safe to read here.
        val listener = object : LogcatListener {
            override fun onLog(tag: String?, msg: String) {
                if (tag == "PingService") pings.add(msg)
            }
        }
        LogUtils.setOnLogListener(listener)
        try {
            val service = Robolectric.buildService(PingService::class.java).create().startCommand(0, 1)
            ReadRecorder().waitFor { pings.size == 1 }
            assertTrue(pings[0], pings[0].contains("ping 127.0.0.1: ok"))

            // Moving the clock by exactly the 30000 ms interval must trigger the second ping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000))
            ReadRecorder().waitFor { pings.size == 2 }

            service.destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000))
            // The sleep gives any ping already in flight time to log; the count must still be 2
            // afterwards.
            Thread.sleep(200)
            assertEquals(2, pings.size)
        } finally {
            // Removed in finally, so a failing assertion does not leave the listener collecting
            // during later tests.
            LogUtils.removeOnLogListener(listener)
        }
    }
}
