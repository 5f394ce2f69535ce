/*
 * Zips the log directory into logFile, uploads it as a multipart/form-data POST with an snh text
 * field, and passes the server's response body to the callback. All network and file work runs on
 * the IO dispatcher, and the callback runs after it returns. Success means a non-empty body. A
 * failed zip or a non-200 status yields an empty string, which reports false. Exceptions from the
 * connection or streams are not caught here and propagate to the caller.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import com.vallerex.utils.ZipFileUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HttpManager.uploadLogFile(
    logFile: File,
    url: String,
    snh: String,
    fileName: String,
    fileMimeName: String,
    callback: ((Boolean, String) -> Unit)
) {
    val result = withContext(Dispatchers.IO) {
        // 将日志目录压缩到上传文件
        val filterList: ArrayList<File> = arrayListOf()
        filterList.add(File(LogUtils.logPath))
        val zipped = ZipFileUtil.toZip(
            logFile.absolutePath,
            filterList
        )
        // On zip failure, logFile is deleted and no request is made.
        if (!zipped) {
            logFile.delete()
            LogUtils.e("ZipFileUtil 失败")
            return@withContext ""
        }
        val realUrl: URL = URL(url)
        //开启HttpURLConnection
        val urlConn: HttpURLConnection = realUrl.openConnection() as HttpURLConnection
        // The header boundary has no leading dashes of its own; the body delimiters below prepend
        // "--" to it, as multipart framing requires.
        urlConn.setRequestProperty(
            "Content-Type",
            "multipart/form-data;boundary=" + "----WebKitFormBoundary7MA4YWxkTrZu0gW"
        )
        urlConn.doOutput = true
        urlConn.doInput = true
        urlConn.requestMethod = "POST"
        urlConn.setRequestProperty("Connection", "Keep-Alive")
        //设置字符编码连接
        urlConn.setRequestProperty("Charset", "UTF-8")
        urlConn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5000) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.100 Mobile Safari/537.36"
        )
        urlConn.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9"
        )
        urlConn.connectTimeout = 30000
        urlConn.readTimeout = 30000
        urlConn.useCaches = false
        //连接，以上配置必须要在connect之前完成
        //要注意的是connection.getOutputStream会隐含的进行connect
        urlConn.connect()
        val outputStream = urlConn.outputStream
        // The part headers hold the snh field, then the file part with its filename and a
        // Content-Type from guessMimeType(fileMimeName). They end in a blank line before the raw
        // bytes.
        val sb1 = StringBuilder()
        //往流中写入表单头
        sb1.append("------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n")
            .append("Content-Disposition: form-data; name=\"snh\"\r\n\r\n")
            .append(snh)
            .append("\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n")
            .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
            .append("\"\r\n")
            .append("Content-Type:").append(guessMimeType(fileMimeName)).append("\r\n\r\n")
        val bytes = sb1.toString().toByteArray(charset("utf-8"))
        outputStream.write(bytes)
        //往流中写入文件
        val `is` = FileInputStream(logFile)
        val bufferSize = 512
        val buffer = ByteArray(bufferSize)
        var read: Int
        // Copies the archive in 512-byte chunks; read returns -1 at end of file.
        while (`is`.read(buffer).also { read = it } != -1) {
            outputStream.write(buffer, 0, read)
        }
        `is`.close()
        sb1.setLength(0)
        sb1.append("\r\n")
        // The closing delimiter is a CRLF ending the file bytes, then "--" + boundary + "--".
        sb1.append("--").append("----WebKitFormBoundary7MA4YWxkTrZu0gW").append("--\r\n")
        val end = sb1.toString().toByteArray(charset("utf-8"))
        outputStream.write(end)
        outputStream.flush()
        outputStream.close()
        // Reading responseCode completes the request and waits for the server's status.
        val code = urlConn.responseCode //获取响应信息码
        LogUtils.e("上传日志文件code: ${code}")
        // 待服务器处理完成，可以通过返回值来判断是否成功
        if (code != 200) {
            return@withContext ""
        }

        // 获取响应
        var instream: InputStream? = null
        instream = urlConn.inputStream // 获取响应码的正文

        var result = ByteArrayOutputStream() // 响应全文暂存器

        try {
            val bytes = ByteArray(256)
            var len: Int
            // Accumulates the whole body; read returns -1 at end of stream, which stops the loop.
            while (instream.read(bytes).also { len = it } > 0) { // 循环读取正文
                result.write(bytes, 0, len) // 写入到响应全文暂存器中
            }
        } finally {
            instream?.close()
            result.close()
            urlConn.disconnect()
        }
        // Kotlin's String(ByteArray) decodes as UTF-8.
        return@withContext String(result.toByteArray())
    }
    callback(result.isNotEmpty(), result)
}
