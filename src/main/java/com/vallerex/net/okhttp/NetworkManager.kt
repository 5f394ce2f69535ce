/*
 * Sends JSON POST requests through a shared OkHttp client whose certificate pins can be replaced
 * at runtime. Clients sit in a map keyed by the hash of the pin map; setCertificatePinner clears
 * it, stores the new key and builds one client, and postSync reads the client for the current key.
 */
package com.vallerex.net.okhttp

import com.vallerex.net.okhttp.ssl.MyCertificatePinner
import com.vallerex.utils.LogUtils
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.CertificatePinner
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class NetworkManager {

    private val tag: String = "Okhttp"

    companion object {
        val init by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetworkManager() }
    }

    private val clients: ConcurrentHashMap<Int, OkHttpClient> = ConcurrentHashMap()
    private val currentKey = AtomicInteger(0);

    init {
        // Starts with an empty pin map, so the first client pins nothing and the key is 0, the
        // hash of an empty map.
        setCertificatePinner(HashMap())
    }

    private fun createClient(pinner: CertificatePinner): OkHttpClient {
        return OkHttpClient.Builder().apply {
            certificatePinner(pinner)
            connectTimeout(5000L, TimeUnit.MILLISECONDS)
            writeTimeout(5000L, TimeUnit.MILLISECONDS)
            readTimeout(5000L, TimeUnit.MILLISECONDS)
            retryOnConnectionFailure(false)
            dns(DnsTimeOut(1000, TimeUnit.MILLISECONDS))
        }.build()
    }

    fun postSync(url: String, jsonBody: String): String {
        return try {
            var client = clients.get(currentKey.get())
            if (client == null) {
                // Reached if a call lands between clear and put in setCertificatePinner; this
                // unpinned client is used for this call only and is not stored.
                client = createClient(CertificatePinner.DEFAULT)
            }
            client.newCall(Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("application/json"), jsonBody))
                        .build()).execute().run {
                if (this.isSuccessful) {
                    return this.body()?.string().orEmpty()
                }
                // Non-2xx responses, like the exceptions below, come back as an empty string, so
                // callers cannot tell the two apart.
                return ""
            }
        } catch (e: Exception) {
            LogUtils.e(tag, e.message)
            return ""
        }
    }

    @Synchronized
    fun setCertificatePinner(hashMap: HashMap<String, String>) {
        clients.clear()
        currentKey.set(hashMap.hashCode())
        val certificatePinner = MyCertificatePinner.init.getCertificatePinner(hashMap)
        clients[currentKey.get()] = createClient(certificatePinner)
    }
}
