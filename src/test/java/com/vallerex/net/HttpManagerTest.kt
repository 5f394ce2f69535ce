/*
 * Exercises HttpManager against a local WebServer that records each POST, together with
 * ZipFileUtil and the log-folder upload. Requests complete asynchronously: every callback appends
 * an (ok, message) pair to answers, and waitForAnswers blocks until enough pairs have arrived.
 * setUp initialises MMKV before writing SpManager.deviceId, which then appears in the uploaded
 * zip's file name. tearDown switches file logging back off, since logALine switches it on, and
 * stops the server.
 */
package com.vallerex.net

import android.app.Application
import android.os.Looper
import app.nfc.ReadRecorder
import com.vallerex.bean.IdCardDataResult
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ZipFileUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webserver.WebServer

@RunWith(RobolectricTestRunner::class)
class HttpManagerTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val http = HttpManager.init
    private lateinit var web: WebServer
    /**
     * Shared by every callback in a test; each pair holds the success flag and the message, which
     * is the server's reply body on success.
     */
    private val answers = mutableListOf<Pair<Boolean, String>>()
    private val answer: (Boolean, String) -> Unit = { ok, msg -> answers.add(ok to msg) }

    @Before
    fun setUp() {
        web = WebServer(WebServer.TEMPLATES)
        MmkvManager.init(context)
        SpManager.deviceId = "uid-test"
    }

    @After
    fun tearDown() {
        LogUtils.isLogToFile(false, context)
        web.stop()
    }

    private fun logALine() {
        // File logging is switched on and the log is flushed synchronously, so the line is on disk
        // before the upload zips the log folder.
        LogUtils.isLogToFile(true, context)
        LogUtils.e("upload", "a line to upload")
        LogUtils.logFlushSync()
    }

    /**
     * Waits until at least count answers are in; because the check is >=, extra answers pass here
     * and are only caught where a test compares the whole list.
     */
    private fun waitForAnswers(count: Int) = ReadRecorder().waitFor { answers.size >= count }

    @Test
    fun logFolderIsUploadedAsAZip() {
        logALine()

        http.uploadLogFile(web.url() + "/Visitor/webapi/file/uploadFile", answer)
        waitForAnswers(1)

        // answers.toString() is the assertion message, so a failed upload shows the reason it
        // reported.
        assertTrue(answers.toString(), answers.single().first)
        val post = web.posts.single()
        // Besides the zip, the multipart form carries an snh part with a fixed value, compared as
        // a string.
        assertEquals("622033002104595", String(post.parts["snh"]!!))
        // The uploaded file name ends with the device id that setUp stored.
        assertTrue(post.fileNames["file"]!!.endsWith("_uid-test.zip"))
        val zip = ZipInputStream(ByteArrayInputStream(post.parts["file"]!!))
        val entry = zip.nextEntry!!
        // Entries are stored under the log/ folder name, not as bare file names.
        assertTrue(entry.name, entry.name.startsWith("log/") && entry.name.endsWith(".log"))
        assertTrue(String(zip.readBytes()).contains("E/upload: a line to upload"))
        // The zip is gone once it is sent
        assertTrue(File(LogUtils.logPath).parentFile!!.list()!!.none { it.endsWith(".zip") })
    }

    @Test
    fun zipsMadeAtOnceKeepTheirOwnContents() {
        // Two folders each get a 4 MiB file (4 shl 20 = 4,194,304 bytes) filled with a single
        // byte, the char code of 'a' or 'b'.
        val dirs = listOf('a', 'b').map { c ->
            File(context.cacheDir, "zip-$c").apply { mkdirs(); File(this, "$c.log").writeBytes(ByteArray(4 shl 20) { c.code.toByte() }) }
        }
        // Each folder is zipped on its own thread and both threads are joined before checking; any
        // state the zip code shares between calls would mix one folder's bytes into the other's
        // zip.
        dirs.map { dir -> thread { ZipFileUtil.toZip("${dir.path}.zip", listOf(dir)) } }.forEach { it.join() }

        for (dir in dirs) {
            val zip = ZipInputStream(File("${dir.path}.zip").inputStream())
            zip.nextEntry
            // Every byte of the first entry must be that folder's own letter; for example,
            // zip-b.zip must hold only the byte 98, the code of 'b'.
            assertTrue(dir.name, zip.readBytes().all { it == dir.name.last().code.toByte() })
        }
    }

    @Test
    fun aZippedFolderUnzipsWithItsFiles() {
        val dir = File(context.cacheDir, "logs").apply { mkdirs(); File(this, "a.log").writeText("a line") }
        val zip = File(context.cacheDir, "logs.zip")
        // toZip reports success with true, and unzipFile below does the same.
        assertTrue(ZipFileUtil.toZip(zip.path, listOf(dir)))

        val out = File(context.cacheDir, "unzipped")
        assertTrue(ZipFileUtil.unzipFile(zip.path, out.path))
        // The archive keeps the folder's name, so unzipping into out gives out/logs/a.log.
        assertEquals("a line", File(out, "logs/a.log").readText())
    }

    @Test
    fun webhooksGetTheAlertAsMarkdown() {
        http.setDingGroupUrl(web.url() + "/robot/send?access_token=t")
        http.setQyWxGroupUrl(web.url() + "/cgi-bin/webhook/send?key=k")
        // Each send waits for its own answer before the next starts, so web.posts[0] belongs to
        // the first webhook and web.posts[1] to the second.
        http.sendMsgToDingDingGroup("读卡告警", "登录失败", callBack = answer)
        waitForAnswers(1)
        http.sendMsgToQyWxGroup("读卡告警", "登录失败", callBack = answer)
        waitForAnswers(2)

        assertEquals(listOf(true, true), answers.map { it.first })
        // The first callback's message is the server's JSON reply, which must carry errcode 0.
        assertEquals(0, JSONObject(answers[0].second).getInt("errcode"))
        // The first webhook posts a markdown object whose title is the title and whose text starts
        // with the message.
        val ding = JSONObject(web.posts[0].text()).getJSONObject("markdown")
        assertEquals("读卡告警", ding.getString("title"))
        assertTrue(ding.getString("text").startsWith("登录失败"))
        // The second webhook puts title and message into one content string, with the title
        // wrapped in a warning font tag and followed by a space.
        val weCom = JSONObject(web.posts[1].text()).getJSONObject("markdown").getString("content")
        assertEquals("<font color=\"warning\">读卡告警</font> 登录失败", weCom)
    }

    @Test
    fun genericPostsGiveTheServersReply() {
        // The map goes out as form fields and the /form route echoes them back as JSON, so the Int
        // 2 returns as the string "2" and "A 1" keeps its space.
        http.sendPostRequest(hashMapOf("snh" to "A 1", "count" to 2), web.url() + "/form", callBack = answer)
        waitForAnswers(1)

        assertTrue(answers.single().first)
        val echo = JSONObject(answers.single().second)
        assertEquals("A 1" to "2", echo.getString("snh") to echo.getString("count"))
        // The String overload returns the reply directly, and that reply equals the JSON body
        // without its surrounding spaces.
        assertEquals("""{"a":1}""", http.sendPostRequest("""  {"a":1} """, web.url() + "/json"))
    }

    @Test
    fun asyncResultIsFetchedByRequestId() {
        // testRequestId reads the app id and key from SpManager. The server knows the same pair,
        // and it holds a stored result for req-1 only.
        SpManager.appid = "app-async"
        SpManager.appkey = "key-async"
        web.addApp("app-async", "key-async")
        web.putResult("req-1", """{"code":"00","msg":"成功","idCard":{"name":"张三","id":"110101199003074512","endDate":"20400101"}}""")
        val cards = mutableListOf<Triple<Boolean, String, IdCardDataResult?>>()

        // Both requests are in flight at once and may answer in either order, so the results are
        // told apart by whether a card came back.
        http.testRequestId("req-1", web.url() + "/api/card/cacheInfo") { ok, msg, card, _ -> cards.add(Triple(ok, msg, card)) }
        http.testRequestId("req-2", web.url() + "/api/card/cacheInfo") { ok, msg, card, _ -> cards.add(Triple(ok, msg, card)) }
        ReadRecorder().waitFor { cards.size == 2 }

        val (ok, _, card) = cards.single { it.third != null }
        assertTrue(ok)
        assertEquals("张三", card!!.name)
        assertEquals("110101199003074512", card.id)
        // The unknown req-2 yields false, the fixed failure message and no card.
        assertEquals(Triple(false, "获取数据失败", null), cards.single { it.third == null })
    }

    @Test
    fun aDownloadLeavesNoFileOpen() {
        val saved = File(context.cacheDir, "ga_back.png")
        http.downloadlFile(saved.path, web.url() + "/ga_back.png", answer)
        waitForAnswers(1)

        assertTrue(answers.single().first)
        // Lists the process's open file descriptors through the Linux /proc/self/fd links,
        // resolving each one to its path; links that cannot be read are skipped.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        // Once the download has reported success, the saved file must no longer be held open.
        assertFalse(open.contains(saved.path))
    }

    @Test
    fun aRefusedRequestGetsOneFailureWithItsStatus() {
        // Every request to /refused fails on the server, and each caller is expected to report
        // status 400.
        web.route("/refused") { throw IOException("refused") }
        http.setDingGroupUrl(web.url() + "/refused")
        http.setQyWxGroupUrl(web.url() + "/refused")

        http.sendMsgToDingDingGroup("t", "m", callBack = answer)
        http.sendMsgToQyWxGroup("t", "m", callBack = answer)
        http.sendPostRequest(hashMapOf("a" to 1), web.url() + "/refused", callBack = answer)
        waitForAnswers(3)
        // Time for a second answer to come
        Thread.sleep(300)
        // Runs whatever the main looper still holds, so a second callback posted there would be
        // counted too.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly three answers, each false with the status in its message: one failure per
        // request, and no second failure from any of them.
        assertEquals(List(3) { false to "responseCode = 400" }, answers)
    }

    @Test
    fun failedRequestsReachTheCallback() {
        logALine()
        // The URL is kept but the server is stopped, so every request below goes to a port with
        // nothing listening.
        val gone = web.url()
        web.stop()
        http.setDingGroupUrl("$gone/robot/send")
        http.setQyWxGroupUrl("$gone/cgi-bin/webhook/send")

        http.sendMsgToDingDingGroup("t", "m", callBack = answer)
        http.sendMsgToQyWxGroup("t", "m", callBack = answer)
        http.sendPostRequest(hashMapOf("a" to 1), "$gone/form", callBack = answer)
        http.uploadLogFile("$gone/upload", answer)
        // Four requests must produce four answers, so even a connection failure has to reach its
        // callback.
        waitForAnswers(4)

        assertFalse(answers.toString(), answers.any { it.first })
    }
}
