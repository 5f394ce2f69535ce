/*
 * Wraps blocking HttpURLConnection work for the app: downloading card background images, posting
 * alert messages to two group-robot webhooks, generic POST requests and zipping and uploading log
 * files. A single lazily created instance holds the mutable target URLs, which the setters replace
 * at runtime and the senders read at request time. Each asynchronous entry point launches an
 * RxLifeScope with a work block plus error, start and finally handlers, so failures reach the
 * caller's callback as (false, message) instead of propagating. The suspend workers move the
 * network I/O onto Dispatchers.IO.
 */
package com.vallerex.net

import android.content.Context
import android.text.TextUtils
import com.vallerex.bean.IdCardDataResult
import com.vallerex.bean.YjzCard
import com.vallerex.cache.SpManager
import com.vallerex.extentions.RxLifeScope
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/*
* @Description 网络访问工具
*/
class HttpManager private constructor() {

    private var dingGroupUrl =
        "https://oapi.dingtalk.com/robot/send?access_token=YOUR_DINGTALK_ACCESS_TOKEN"
    /**
     * Internal so the group-message sender built in sendMsgToQyWxGroup, which receives this
     * instance, can read the current value.
     */
    internal var qyWxGroupUrl =
        "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=YOUR_WECHAT_WORK_WEBHOOK_KEY"
    private var idCardBgUrl = "https://assets.example/read-card-sdk/static/"

    // 单例实现
    companion object {
        /**
         * Synchronized lazy creation means concurrent first accesses still get one shared
         * instance, so URL setters affect every caller.
         */
        val init: HttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpManager() }
    }

    fun downIdCardBg(context: Context) {
        // A null external files dir makes the !! throw, which lands in the catch below and is only
        // logged; no download starts then.
        try {
            val dir = context.getExternalFilesDir("images")!!

            val idBackBgPath = "${dir.absolutePath}${File.separator}id_back_bg.9.png"
            val idBackBgFile = File(idBackBgPath)
            // Existence is the only check, so a template is fetched once and later calls skip it;
            // a failed download deletes the partial file so the next call retries it.
            if (!idBackBgFile.exists()) {
                // Returns immediately after launching; the four downloads run concurrently, and
                // the surrounding try only catches setup errors, not download failures.
                downloadlFile(
                    idBackBgFile.absolutePath,
                    "${idCardBgUrl}id_back_bg.9.png"
                ) { isSuccess, msg ->
                    if (isSuccess) {
                        LogUtils.e("下载 id_back_bg 成功")
                    } else {
                        LogUtils.e("下载 id_back_bg 失败")
                        // Failure arrives here both from an exception in downloadFile (through
                        // DownloadErrorCallback) and could leave a half-written file that would
                        // otherwise satisfy the exists() check above.
                        if (idBackBgFile.exists()) {
                            idBackBgFile.delete()
                        }
                    }
                }
            }

            val idBef9BgPath = "${dir.absolutePath}${File.separator}id_bef_bg.9.png"
            val idBefBgFile = File(idBef9BgPath)
            if (!idBefBgFile.exists()) {
                downloadlFile(
                    idBefBgFile.absolutePath,
                    "${idCardBgUrl}id_bef_bg.9.png"
                ) { isSuccess, msg ->
                    if (isSuccess) {
                        LogUtils.e("下载 id_bef_bg 成功")
                    } else {
                        LogUtils.e("下载 id_bef_bg 失败")
                        if (idBefBgFile.exists()) {
                            idBefBgFile.delete()
                        }
                    }
                }
            }

            val HgBackBgPath =
                "${dir.absolutePath}${File.separator}ga_back.png"
            val gaBackFile = File(HgBackBgPath)
            if (!gaBackFile.exists()) {
                downloadlFile(
                    gaBackFile.absolutePath,
                    "${idCardBgUrl}ga_back.png"
                ) { isSuccess, msg ->
                    GaBackDownloadCallback(gaBackFile)(isSuccess, msg)
                }
            }

            val TwBackBgPath =
                "${dir.absolutePath}${File.separator}tw_back.png"
            val twBackFile = File(TwBackBgPath)
            if (!twBackFile.exists()) {
                downloadlFile(
                    twBackFile.absolutePath,
                    "${idCardBgUrl}tw_back.png"
                ) { isSuccess, msg ->
                    TwBackDownloadCallback(twBackFile)(isSuccess, msg)
                }
            }

        } catch (e: Exception) {
            LogUtils.e("下载异常：${e.message}")
        }
    }

    /**
     * The folder URL, ending in "/", that downIdCardBg fetches the four card templates from.
     */
    fun setIdCardBgUrl(url: String) {
        idCardBgUrl = url
    }

    fun setDingGroupUrl(url: String) {
        dingGroupUrl = url
    }

    fun setQyWxGroupUrl(url: String) {
        qyWxGroupUrl = url
    }

    /**
     * The error handler converts any Throwable from downloadFile into callBack(false, message), so
     * the caller's callback is the single result path for success and failure.
     */
    fun downloadlFile(
        saveFilePath: String,
        downloadUrl: String,
        callBack: (isSuccess: Boolean, msg: String) -> Unit
    ) {
        RxLifeScope().launch(
            {
                downloadFile(
                    downloadUrl,
                    saveFilePath,
                    callBack
                )
            },
            { DownloadErrorCallback(callBack)(it) },
            {
                DownloadOnStart()
            },
            {
                DownloadOnFinally()
            })
    }

    // 钉钉机器人 markdown 消息体
    private fun getRequestTextBody(title: String, text: String): String {
        // Builds {"msgtype":"markdown","markdown":{"title","text"},"at":{"atMobiles":[...]}}; the
        // mentions appended to the text mirror the atMobiles list so the robot both displays and
        // notifies them.
        try {
            val atMobiles = ArrayList<String>()
            atMobiles.add("13800000001")
            atMobiles.add("13800000002")
            atMobiles.add("13800000003")
            val obj = JSONObject()
            obj.put("msgtype", "markdown")
            val markdownJson = JSONObject()
            markdownJson.put("title", title)
            markdownJson.put("text", "$text \n #### @13800000001 @13800000002 \n #### 监控报警")
            val atJson = JSONObject()
            atJson.put("atMobiles", atMobiles)
            obj.put("markdown", markdownJson)
            obj.put("at", atJson)
            return obj.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only after a JSONException, so the caller then posts an empty body.
        return ""
    }

    // 根据文件名推断 MimeType
    internal fun guessMimeType(path: String): String {
        val fileNameMap = URLConnection.getFileNameMap()
        var contentTypeFor: String? = null
        try {
            // Encoding keeps the extension intact while making the name URL-safe, for example
            // "logs/a b.zip" becomes "logs%2Fa+b.zip", and the lookup is driven by that extension.
            contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(path, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Unknown extensions fall back to the generic binary type, so the result is never null.
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream"
        }
        LogUtils.i("MimeType= $contentTypeFor")
        return contentTypeFor
    }

    fun buildWarningMarkdown(title: String, text: String): String {
        try {
            val obj = JSONObject()
            obj.put("msgtype", "markdown")
            val markdownJson = JSONObject()
            // The title is wrapped in a warning-coloured font tag and followed by a space and the
            // text, e.g. title "Down", text "x" gives <font color="warning">Down</font> x.
            markdownJson.put(
                "content",
                "<font color=\"warning\">${title}</font> $text"
            )
            // The "@all" entry in mentioned_list asks the webhook to notify every group member.
            obj.put("mentioned_list", arrayListOf("@all"))
            obj.put("markdown", markdownJson)
            return obj.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    fun sendMsgToDingDingGroup(
        title: String,
        message: String,
        charset: String = "UTF-8",
        callBack: (isSuccess: Boolean, msg: String) -> Unit
    ) {
        // An empty URL fails synchronously on the calling thread and launches nothing.
        if (TextUtils.isEmpty(dingGroupUrl)) {
            callBack.invoke(false, "推送地址为空")
            return
        }
        RxLifeScope().launch(
            { sendDingMessage(title, message, callBack, charset) },
            { SendMsgErrorCallback(callBack)(it) },
            {
                SendMsgOnStart()
            },
            {
                SendMsgOnFinally()
            })
    }

    fun sendMsgToQyWxGroup(
        title: String,
        message: String,
        charset: String = "UTF-8",
        callBack: (isSuccess: Boolean, msg: String) -> Unit
    ) {
        if (TextUtils.isEmpty(qyWxGroupUrl)) {
            callBack.invoke(false, "推送地址为空")
            return
        }
        RxLifeScope().launch(
            { HttpManagerSendMsgToQyWxGroup(this@HttpManager, title, message, callBack, charset).send() },
            { HttpManagerSendMsgToQyWxGroupErrorHandler(callBack)(it) },
            {
                HttpManagerSendMsgToQyWxGroupOnStart()
            },
            {
                HttpManagerSendMsgToQyWxGroupOnFinally()
            })
    }

    /**
     * Asynchronous form-style POST; the blocking JSON overload below returns its result directly
     * instead.
     */
    fun sendPostRequest(
        params: HashMap<String, Any>,
        url: String,
        charset: String = "UTF-8",
        contentType: String = "application/x-www-form-urlencoded",
        callBack: (isSuccess: Boolean, msg: String) -> Unit
    ) {
        RxLifeScope().launch(
            {
                HttpManagerSendPostRequest(url, contentType, params, callBack, charset).send()
            },
            { HttpManagerSendPostRequestErrorHandler(callBack)(it) },
            {
                HttpManagerSendPostRequestOnStart()
            },
            {
                HttpManagerSendPostRequestOnFinally()
            })
    }

    /**
     * Blocks the calling thread for up to the 3 s connect plus 3 s read timeouts, so on Android it
     * must run off the main thread; connection or write failures are thrown to the caller.
     */
    fun sendPostRequest(jsonBody: String, url: String): String? {
        val aURL = URL(url)
        val con = aURL.openConnection() as HttpURLConnection
        con.setRequestProperty(
            "Content-Type",
            "application/json; charset=UTF-8"
        )
        con.setRequestProperty("Accept", "*/*")
        con.connectTimeout = 3 * 1000
        con.readTimeout = 3 * 1000
        con.requestMethod = "POST"
        con.useCaches = false
        con.doOutput = true
        con.doInput = true
        val output = DataOutputStream(con.outputStream)
        // The body is trimmed before sending and encoded with the platform default charset, which
        // on Android is UTF-8, matching the declared content type.
        output.write(jsonBody.trim().toByteArray())
        output.flush()
        output.close()
        LogUtils.i("readcard", "post url:>>$url   jsonBody:>>${jsonBody.trim()}")
        val responseCode = con.responseCode
        LogUtils.i("readcard", "post responseCode:>>$responseCode")
        var templine: String? = null
        // Any non-200 status returns null, which callers can tell apart from an empty 200 body
        // that returns "".
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val `is` = con.inputStream
            val buffer = ByteArrayOutputStream()
            try {
                val readByte = ByteArray(256)
                var count = 0
                // The loop ends when read returns 0 or -1 and appends only the bytes actually read
                // each pass.
                while ((`is`.read(readByte).also { count = it }) > 0) {
                    buffer.write(readByte, 0, count)
                }
                val bytes: ByteArray
                templine = if (buffer.size() == 0) {
                    ""
                } else {
                    bytes = buffer.toByteArray()
                    String(bytes, Charset.forName("UTF-8")).trim()
                }
            } catch (ex: Exception) {
            } finally {
                `is`.close()
                buffer.close()
                con.disconnect()
            }
        } else {
            return null
        }
        LogUtils.i("readcard", "post result:>>$templine")
        return templine
    }

    /**
     * Shared guard so only one log upload runs at a time; it is set in the start handler and
     * cleared in the finally handler.
     */
    private val uploadInProgress = AtomicBoolean(false)

    fun uploadLogFile(url: String, callBack: (isSuccess: Boolean, msg: String) -> Unit) {
        // A second call while an upload is running is dropped with a log line, and its callback is
        // never invoked.
        if (uploadInProgress.get()) {
            LogUtils.e("日志文件压缩上传处理中，请勿重复操作")
            return
        }
        val formattedTime = TurnsUtils.convertToString(Date(), "yyyy-MM-dd_HH:mm:ss")

        // The archive name is "<time>_<deviceId>.zip", with the time formatted as
        // yyyy-MM-dd_HH:mm:ss, and it is placed beside the log file in the parent directory of
        // LogUtils.logPath.
        val zipName = "${formattedTime}_${SpManager.deviceId}.zip"
        val logFileDirPath = File(LogUtils.logPath).parentFile
        val zipFilePath = "${logFileDirPath.absolutePath}${File.separator}${zipName}"
        val zipFile = File(zipFilePath)

        LogUtils.e("压缩文件路径: ${zipFile.absolutePath}")


        RxLifeScope().launch(
            {
                uploadLogFile(zipFile, url, "622033002104595", zipName, zipFilePath, callBack)
            },
            { UploadLogFileErrorHandler(callBack)(it) },
            {
                LogUtils.e("开始处理日志文件压缩上传")
                uploadInProgress.set(true)
            },
            {
                // The zip is deleted whether the upload succeeded or failed, so archives never
                // accumulate in the log directory.
                uploadInProgress.set(false)
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                LogUtils.e("处理日志文件压缩上传结束")
            })
    }


    fun testRequestId(
        requestId:String,
        postUrl:String = "http://192.168.1.209:8080/api/card/cacheInfo",
        callBack: (isSuccess: Boolean ,msg: String ,cardData: IdCardDataResult?, readCard: YjzCard?)-> Unit
    ) {
        // Only a work block is passed here, with no error, start or finally handler.
        RxLifeScope().launch(
            {
                testRequest(requestId,postUrl, callBack)
            })
    }


    /**
     * 下载文件
     */
    suspend fun downloadFile(urlPath: String, savePath: String, onCallBack: (isSuccess: Boolean, msg: String) -> Unit) {
        // A connection or HTTP error throws out of withContext, so the callback below runs only on
        // success and failures reach the launcher's error handler instead.
        val isSuccess = withContext(Dispatchers.IO) {
            val url = URL(urlPath)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 30 * 1000
            conn.readTimeout = 30 * 1000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Charset", "UTF-8") //设置请求字符格式
            conn.useCaches = false
            val inputStream = conn.inputStream
            try {
                // use() closes the file stream even if a read throws, and the finally block then
                // closes the network stream and disconnects.
                FileOutputStream(savePath).use { fileOutputStream ->
                    val buffer = ByteArray(1024)
                    var len = -1
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        fileOutputStream.write(buffer, 0, len)
                    }
                }
            } finally {
                inputStream.close()
                conn.disconnect()
            }
            return@withContext true
        }
        // The callback runs after withContext returns, on the coroutine's original dispatcher
        // rather than on IO.
        onCallBack.invoke(isSuccess, "下载成功")
    }

    /**
     * Failure handler for the ga_back template, deleting the possibly partial file so the next
     * downIdCardBg call fetches it again.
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

    private object DownloadOnStart : () -> Unit {
        override fun invoke() {}
    }

    /**
     * Adapts the launcher's Throwable into the (false, message) callback form, using a fixed
     * message when the throwable has none.
     */
    private class DownloadErrorCallback internal constructor(private val callback: (Boolean, String) -> Unit) :
        (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            callback(false, throwable.message ?: "下载异常")
        }
    }

    private object DownloadOnFinally : () -> Unit {
        override fun invoke() {}
    }


    /**
     * -------------钉钉发消息--------------------------
     */
    private object SendMsgOnStart : () -> Unit {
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
    suspend fun sendDingMessage(title: String, content: String, onCallBack: (isSuccess: Boolean, result: String) -> Unit,
                               charset: String) {
        // Reads dingGroupUrl when the request runs, so a setter called after launch but before
        // this point still takes effect.
        val result = withContext(Dispatchers.IO) {
            val urlPath = URL(dingGroupUrl)
            val conn = urlPath.openConnection() as HttpURLConnection
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "*/*")
            conn.connectTimeout = 5 * 1000
            conn.readTimeout = 5 * 1000
            conn.requestMethod = "POST"
            conn.useCaches = false
            conn.doOutput = true
            conn.doInput = true
            val outputStream = conn.outputStream
            val dataOutputStream = DataOutputStream(outputStream)
            val body = getRequestTextBody(title, content)
            // The request body is always UTF-8; the charset parameter only decodes the response.
            dataOutputStream.write(body.toByteArray(Charsets.UTF_8))
            dataOutputStream.flush()
            dataOutputStream.close()
            val responseCode = conn.responseCode
            // A non-200 status becomes an IOException whose message, e.g. "responseCode = 404", is
            // what SendMsgErrorCallback passes to the caller.
            if (responseCode != 200) {
                throw IOException("responseCode = $responseCode")
            }
            val `is` = conn.inputStream
            val bytesOutputStream = ByteArrayOutputStream()
            try {
                val buffer = ByteArray(256)
                var len: Int
                while (`is`.read(buffer).also { len = it } > 0) {
                    bytesOutputStream.write(buffer, 0, len)
                }
            } finally {
                `is`.close()
                bytesOutputStream.close()
                conn.disconnect()
            }
            // Reading after close is valid because closing a ByteArrayOutputStream has no effect
            // on its buffer.
            val byteArray = bytesOutputStream.toByteArray()
            return@withContext String(byteArray,  Charset.forName(charset))
        }
        // Success means only that the response body was non-empty; its content is not inspected.
        onCallBack.invoke(result.isNotEmpty(), result)
    }

    /**
     * Turns any Throwable from sendDingMessage into callback(false, message), with a fixed
     * fallback message when there is none.
     */
    private class SendMsgErrorCallback internal constructor(private val callback: (Boolean, String) -> Unit) :
        (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            callback(false, throwable.message ?: "请求异常")
        }
    }

    private object SendMsgOnFinally : () -> Unit {
        override fun invoke() {
        }
    }
}
