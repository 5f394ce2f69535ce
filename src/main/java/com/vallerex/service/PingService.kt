package com.vallerex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.utils.LogUtils
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * Network heartbeat, run while buildPingNetHeartbeat is on: every Constant.pingNetGapTime ms it
 * pings a host so that the network path, and with it the read callbacks, stay alive. The code names
 * no target, so the host is that of the decoding server the SDK is set to (SpManager.serviceIp,
 * without a scheme such as "http://"). Each result is logged.
 */
class PingService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()

    private val ping = object : Runnable {
        override fun run() {
            executor.execute { pingServer() }
            handler.postDelayed(this, Constant.pingNetGapTime)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(ping)
        handler.post(ping)
        return START_STICKY
    }

    private fun pingServer() {
        val host = SpManager.serviceIp.substringAfter("://").substringBefore('/')
        val start = SystemClock.elapsedRealtime()
        val reachable = try {
            InetAddress.getByName(host).isReachable(3000)
        } catch (e: Exception) {
            false
        }
        LogUtils.i("PingService", "ping $host: ${if (reachable) "ok" else "failed"}, ${SystemClock.elapsedRealtime() - start}ms")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(ping)
        executor.shutdownNow()
        super.onDestroy()
    }
}
