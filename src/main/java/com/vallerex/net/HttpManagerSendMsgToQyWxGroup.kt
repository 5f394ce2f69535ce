/*
 * The network work in send runs inside withContext(Dispatchers.IO), and callback is invoked only
 * after withContext returns, back on the caller's context, with the whole reply already read. A
 * non-200 status, a timeout or an I/O error leaves send as an exception and skips callback.
 * HttpManagerSendMsgToQyWxGroupErrorHandler turns such a Throwable into callback(false, message).
 */
package com.vallerex.net

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts the markdown built from title and message to qyWxGroupUrl and reports the outcome through
 * callback.
 */
internal class HttpManagerSendMsgToQyWxGroup constructor(private val manager: HttpManager,private val title: String,private val message: String,private val callback: (Boolean,String) -> Unit,private var charsetName: String):BaseHandler<String>() {

    override suspend fun send(){
        val result = withContext(Dispatchers.IO){
            val connection = URL(manager.qyWxGroupUrl).openConnection() as HttpURLConnection
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "*/*")
            // Connecting and reading each give up after 5 seconds, which surfaces as an exception
            // out of send.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.doOutput = true
            connection.doInput = true
            val dos = DataOutputStream(connection.outputStream)
            val params = manager.buildWarningMarkdown(title,message)
            // With no argument, toByteArray encodes the markdown as UTF-8.
            dos.write(params.toByteArray())
            dos.flush()
            dos.close()
            // Reading responseCode makes the connection send the request and wait for the status
            // line, so it has to come after the body is written.
            val responseCode: Int = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("responseCode = $responseCode")
            } else {
                var inputStream = connection.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                try {
                    val bytes = ByteArray(256)
                    var len: Int
                    // Copies the reply in 256-byte chunks until read returns -1 at end of stream.
                    while (inputStream.read(bytes).also { len = it } > 0) {
                        byteArrayOutputStream.write(bytes, 0, len)
                    }
                } finally {
                    // This runs in finally, so the stream is closed and the connection dropped
                    // even if a read fails midway.
                    inputStream.close()
                    byteArrayOutputStream.close()
                    connection.disconnect()
                }
                return@withContext byteArrayOutputStream.toByteArray().toString(Charset.forName(charsetName))
            }
        }
        // Another status is thrown and reported by the error handler; a 200 reply with an empty
        // body is reported as failure.
        callback.invoke(result.isNotEmpty(), result)
    }



}
