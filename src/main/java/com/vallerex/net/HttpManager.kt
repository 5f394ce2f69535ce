package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
* @Description 网络访问工具
*/
class HttpManager {

    /**
     * 下载文件
     */
    suspend fun downloadlFile(urlPath: String, savePath: String, onCallBack: (isSuccess: Boolean, msg: String) -> Unit) {
        val isSuccess = withContext(Dispatchers.IO) {
            val url = URL(urlPath)
            val conn = url.openConnection() as HttpURLConnection
            // Both timeouts are 30 seconds, given in milliseconds.
            conn.connectTimeout = 30 * 1000
            conn.readTimeout = 30 * 1000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Charset", "UTF-8") //设置请求字符格式
            conn.useCaches = false
            val inputStream = conn.inputStream
            val fileOutputStream = FileOutputStream(savePath)
            val buffer = ByteArray(1024)
            var len = -1
            // read returns -1 at end of stream. Each chunk writes only len bytes, so the tail of a
            // partly filled 1024-byte buffer is skipped.
            while (inputStream.read(buffer).also { len = it } != -1) {
                fileOutputStream.write(buffer, 0, len)
            }
            inputStream.close()
            conn.disconnect()
            return@withContext true
        }
        // This runs only after the IO block returns, so the result is always true with a fixed
        // message. An exception inside the block propagates to the caller instead.
        onCallBack.invoke(isSuccess, "下载成功")
    }

    /**
     * On failure the partially written file is deleted so no truncated copy stays behind.
     */
    private class GaBackDownloadCallback internal constructor(private val file: File) : (Boolean, String) -> Unit {
        override fun invoke(isSuccess: Boolean, msg: String) {
            if (isSuccess) {
                LogUtils.e("下载ga_back成功")
            } else {
                LogUtils.e("下载ga_back失败")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    private class TwBackDownloadCallback internal constructor(private val file: File) : (Boolean, String) -> Unit {
        override fun invoke(isSuccess: Boolean, msg: String) {
            if (isSuccess) {
                LogUtils.e("下载tw_back成功")
            } else {
                LogUtils.e("下载tw_back失败")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    private object DownloadNoOp3 : () -> Unit {
        override fun invoke() {}
    }

    private class DownloadErrorCallback internal constructor(private val callback: (Boolean, String) -> Unit) :
        (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            // A Throwable with a null message falls back to the default text, so callback always
            // gets a non-null string.
            callback(false, throwable.message ?: "下载异常")
        }
    }

    private object DownloadNoOp4 : () -> Unit {
        override fun invoke() {}
    }


    /**
     * -------------钉钉发消息--------------------------
     */
    // webhook地址
    private val dingGroupUrl = "https://oapi.dingtalk.com/robot/send?access_token=YOUR_ACCESS_TOKEN"
    private object SendMsgNoOp3 : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * 功能描述：发送钉钉信息
     *
     * @param title       标题内容
     * @param content     消息内容
     * @param onCallBack  是否成功回调
     * @param charset     字符编码
     */
    suspend fun sendMsgToDingDingGroup(title: String, content: String, onCallBack: (isSuccess: Boolean, result: String) -> Unit,
                               charset: String) {
        val result = withContext(Dispatchers.IO) {
            val isSuccess = ""
            val urlPath = URL(dingGroupUrl)
            val conn = urlPath.openConnection() as HttpURLConnection
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "*/*")
            conn.connectTimeout = 5 * 1000
            conn.readTimeout = 5 * 1000
            conn.requestMethod = "POST"
            conn.useCaches = false
            // doOutput must be set before outputStream is requested, or the POST body cannot be
            // written.
            conn.doOutput = true
            conn.doInput = true
            val outputStream = conn.outputStream
            val dataOutputStream = DataOutputStream(outputStream)
            val body = getRequestTextBody(title, content)
            dataOutputStream.write(body.toByteArray(Charsets.UTF_8))
            dataOutputStream.flush()
            dataOutputStream.close()
            val responseCode = conn.responseCode
            if (responseCode != 200) {
                onCallBack.invoke(false, "responseCode = $responseCode")
                return@withContext isSuccess
            }
            val `is` = conn.inputStream
            val bytesOutputStream = ByteArrayOutputStream()
            try {
                val buffer = ByteArray(256)
                var len: Int
                // The loop stops on any non-positive read, including the -1 end-of-stream marker.
                while (`is`.read(buffer).also { len = it } > 0) {
                    bytesOutputStream.write(buffer, 0, len)
                }
            } finally {
                `is`.close()
                bytesOutputStream.close()
                conn.disconnect()
            }
            val byteArray = bytesOutputStream.toByteArray()
            // The reply is decoded with the caller's charset, while the request body is always
            // sent as UTF-8.
            return@withContext String(byteArray,  Charset.forName(charset))
        }
        // Success means the decoded reply is non-empty. An empty body counts as failure even with
        // status 200.
        onCallBack.invoke(result.isNotEmpty(), result)
    }

    // 请求消息体
    private fun getRequestTextBody(title: String, content: String): String { // markdown格式
        // Title and content are inserted verbatim between JSON quotes, so callers must pass text
        // that is already valid inside a JSON string.
        return "{\"msgtype\":\"markdown\",\"markdown\":{\"title\":\"" + title + "\",\"text\":\"" + content + "\"" + "},\"at\":{\"isAtAll\":false}" + "}"
    }

    private class SendMsgErrorCallback internal constructor(private val callback: (Boolean, String) -> Unit) :
        (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            callback(false, throwable.message ?: "请求异常")
        }
    }

    private object SendMsgNoOp4 : () -> Unit {
        override fun invoke() {
        }
    }
}
