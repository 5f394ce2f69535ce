package com.vallerex.net.okhttp

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import okhttp3.Dns

/**
 * DNS resolver that gives up after the given timeout.
 */
class DnsTimeOut(val timeout: Long, val timeUnit: TimeUnit) : Dns {

    /**
     * Resolves on its own thread so the wait can be bounded.
     */
    override fun lookup(hostname: String): MutableList<InetAddress> {
        try {
            // Resolve on a separate thread so the wait can be bounded
            val futureTask: FutureTask<MutableList<InetAddress>> = FutureTask<MutableList<InetAddress>>({ InetAddress.getAllByName(hostname).toMutableList() })
            Thread(futureTask).start()
            // Waits at most timeout in timeUnit; a TimeoutException lands in the catch below.
            return futureTask[timeout, timeUnit]
        } catch (e: Exception) {
            val exception =
                    UnknownHostException("Unable to resolve host $hostname")
            // Every failure, timeout included, surfaces as UnknownHostException with the original
            // kept as cause.
            exception.initCause(e)
            throw exception
        }
    }
}
