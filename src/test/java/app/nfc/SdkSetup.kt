package app.nfc

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.readcard.request.SocketManager
import cards.NfcCard
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.net.HttpManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import decodeserver.DecodeServer
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webserver.WebServer

/**
 * The SDK started as an app starts it, from ReadCardManager, against the stand-ins: the decoding server, and the web
 * server for the ID-card templates, the alert webhook and async results; the phone's NFC is on. ReadCardManager is one
 * per process and its settings outlive a test: a test class holds this as its rule (`@get:Rule val sdk = SdkSetup()`),
 * which after each test stops the reader, clears the cards laid in a field and puts every Constant setting back as
 * this found it.
 */
class SdkSetup @JvmOverloads constructor(private val context: Context = RuntimeEnvironment.getApplication()) : ExternalResource() {
    val server = DecodeServer(0)
    val web = WebServer(WebServer.TEMPLATES)
    private val settings = Constant::class.java.declaredFields.filter { !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }
        .associateWith { it.get(null).let { value -> if (value is List<*>) ArrayList(value) else value } }

    /** The code and message the last init answered first. */
    @Volatile
    var initAnswer: Pair<Int, String>? = null
    private lateinit var manager: ReadCardOutMethod

    init {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        server.keepAsyncResults(web::putResult)
        HttpManager.init.setIdCardBgUrl(web.url() + "/")
        HttpManager.init.setQyWxGroupUrl(web.url() + "/cgi-bin/webhook/send")
        // The manager keeps the first context it is given: this test's application
        ReadCardManager.contextWeakReference = WeakReference(null)
        SocketManager.ipPool.clear()
    }

    /** builder(context) with the app, known to both servers, the decoding server's address and the reader type. */
    fun builder(type: ReadCardType, appId: String = "app-sdk", appKey: String = "key-sdk"): ReadSettingBuilder {
        server.addApp(appId, appKey)
        web.addApp(appId, appKey)
        val builder = ReadCardManager.builder(context)
        // A new server knows no token: log in again
        SpManager.token = ""
        return builder.buildAppId(appId, appKey, "").buildIpAndPort("127.0.0.1", server.port()).buildReadCardType(type)
    }

    /**
     * builder(type), [settings], buildCreate() and readCardInit, or with [device] readCardInit(device, 115200); the
     * first code init answers, waited for.
     */
    fun init(type: ReadCardType, device: File? = null, settings: ReadSettingBuilder.() -> ReadSettingBuilder = { this }): Int {
        manager = builder(type).settings().buildCreate()
        initAnswer = null
        val listener = object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                if (initAnswer == null) initAnswer = code to msg
            }
        }
        if (device == null) manager.readCardInit(listener) else manager.readCardInit(device, 115200, listener)
        ReadRecorder().waitFor { initAnswer != null }
        return initAnswer!!.first
    }

    /** As [init], which must succeed: the manager to read with. */
    fun start(type: ReadCardType, device: File? = null, settings: ReadSettingBuilder.() -> ReadSettingBuilder = { this }): ReadCardOutMethod {
        assertEquals(initAnswer.toString(), StatusCode.ININ_OK.code, init(type, device, settings))
        return manager
    }

    override fun after() {
        ReadCardManager.builder(context).buildCreate().run {
            readCardStop()
            readCardReleaseDestory()
        }
        // A USB init's reboot timer runs while the type is USB (the default too); another type ends it within a
        // second, on the main looper: wait for that, or the next test's manager would find it running and start none
        Constant.READCARD_TYPE = ReadCardType.NFC
        val timer = ReadCardManager::class.java.getDeclaredField("rebootRunning").apply { isAccessible = true }
        ReadRecorder().waitFor(3_000) { !timer.getBoolean(ReadCardManager.builder(context)) }
        settings.forEach { (field, value) -> field.set(null, if (value is List<*>) ArrayList(value) else value) }
        SocketManager.ipPool.clear()
        NfcCard.FIELD.clear()
        server.stop()
        web.stop()
    }
}
