/*
 * Sends params as an encoded key=value body to url, with a Content-Type chosen by the caller. The
 * url is logged first, and the reply is decoded with charsetName before it goes to callback. All
 * blocking work runs on Dispatchers.IO, and callback is invoked on the caller's context after
 * withContext returns. A non-200 status, a timeout or an I/O error leaves send as an exception and
 * skips callback. HttpManagerSendPostRequestErrorHandler maps such a Throwable to callback(false,
 * message).
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpManagerSendPostRequest constructor(private val url: String,private val contentType: String,private val params: HashMap<String,Any>,private val callback: (Boolean,String) -> Unit,private var charsetName: String):BaseHandler<String>() {

    override suspend fun send(){
        LogUtils.i("readcard","post url:>>$url")
        val result = withContext(Dispatchers.IO){
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("Accept", "*/*")
            // Connecting and reading each allow 30 seconds before timing out.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.doOutput = true
            connection.doInput = true
            val dos = DataOutputStream(connection.outputStream)
            val builder = StringBuilder()
            // Pairs are written in the HashMap's iteration order, which need not match insertion
            // order. Each key and value.toString() is percent-encoded as UTF-8, so {"a":1,"b
            // c":"x&y"} can give a=1&b+c=x%26y.
            for ((key,value) in params){
                // A separator goes in only after the first pair, so the body has no leading or
                // trailing &. An empty map sends an empty body.
                if (builder.isNotEmpty()){
                    builder.append("&")
                }
                builder.append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value.toString(),"UTF-8"))
            }
            val bodyParams = builder.toString()
            dos.write(bodyParams.toByteArray())
            dos.flush()
            dos.close()
            // Reading responseCode sends the request and waits for the status line, so it must
            // follow the body write.
            val responseCode: Int = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("responseCode = $responseCode")
            } else {
                var inputStream = connection.inputStream
                val byteArrayOutputStream = ByteArrayOutputStream()
                try {
                    val bytes = ByteArray(256)
                    var len: Int
                    // Copies the reply in 256-byte chunks until read signals end of stream with
                    // -1.
                    while (inputStream.read(bytes).also { len = it } > 0) {
                        byteArrayOutputStream.write(bytes, 0, len)
                    }
                } finally {
                    // Closing in finally drops the connection even when reading the reply throws.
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
