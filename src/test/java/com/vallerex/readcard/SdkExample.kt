package com.vallerex.readcard

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.nfc.ReadRecorder
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import cards.IdCardEmulator
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.net.HttpManager
import decodeserver.DecodeServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import webserver.WebServer

/**
 * The README's SDK example (not part of the test run): the decoding-server stand-in, an emulated ID card on the
 * phone's NFC, and the SDK from its front door: builder, init, a read; prints the card read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class SdkExample {

    @Test
    fun readAnIdCardByNfc() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // The stand-ins: the decoding server, which knows the app, and a web server with the ID-card templates
        val server = DecodeServer(0).apply { addApp("demo-app", "demo-key") }
        val web = WebServer(WebServer.TEMPLATES)
        HttpManager.init.setIdCardBgUrl(web.url() + "/")

        ReadCardManager.init(app)
        val reader = ReadCardManager.builder(app)
            .buildAppId("demo-app", "demo-key", "")
            .buildIpAndPort("127.0.0.1", server.port())
            .buildReadCardType(ReadCardType.NFC)
            .buildDecodeImageType(DecodeImageType.SERVER_DECODE)
            .buildCreate()
        reader.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) = println("init: $code $msg")
        })

        val card = IdCardEmulator("张三", "1", "01", "19900307", "北京市东城区景山前街4号", "110101199003074512",
            "北京市公安局东城分局", "20200101", "20400101", ByteArray(1024) { it.toByte() }, ByteArray(0))
        val listener = ReadRecorder()
        reader.readCardStart(card.tag(), listener)
        listener.waitFor { idCard != null }
        println("card read: " + listener.idCard!!.run { "$name $sex $nation $birthday $id $address $issue $startDate-$endDate" })
        server.stop()
        web.stop()
    }
}
