package com.vallerex.readcard

import android.app.Application
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.holder.AppHolder
import app.nfc.ReadRecorder
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.readcard.request.SocketManager
import cards.IdCardEmulator
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.net.HttpManager
import com.vallerex.service.PingService
import decodeserver.DecodeServer
import java.io.File
import java.lang.ref.WeakReference
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class ReadCardManagerTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: DecodeServer

    @Before
    fun setUp() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        server = DecodeServer(0)
        server.addApp("app-14", "key-14")
        HttpManager.init.setQyWxGroupUrl("")
        // The manager keeps the first context it is given: this test's application
        ReadCardManager.contextWeakReference = WeakReference(null)
        SocketManager.ipPool.clear()
    }

    @After
    fun tearDown() {
        ReadCardManager.builder(context).buildOpenLog(false, "")
        server.stop()
        ShadowNfcTech.clear()
    }

    private fun card() = IdCardEmulator(
        "张三", "1", "01", "19900307", "北京市东城区景山前街4号", "110101199003074512",
        "北京市公安局东城分局", "20200101", "20400101", ByteArray(1024) { it.toByte() }, ByteArray(0)
    )

    private fun ReadCardOutMethod.init(): Int {
        var result = -1
        readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                result = code
            }
        })
        return result
    }

    @Test
    fun settingsReachTheReaderWhichInitsAndReadsAnIdCardByNfc() {
        val deadPort = ServerSocket(0).use { it.localPort }
        val reader = ReadCardManager.builder(context)
            .buildAppId("app-14", "key-14", "")
            .buildIpAndPort("127.0.0.1", server.port())
            .buildIpAndPort("127.0.0.1", deadPort)
            .buildRemoveIpAndPort("127.0.0.1", deadPort)
            .buildReadCardType(ReadCardType.NFC)
            .buildDecodeImageType(DecodeImageType.SERVER_DECODE)
            .buildOpenLocalCache(false)
            .buildIsNeedMoveCard(false)
            .buildIsOpenAllSector(true)
            .buildNeedPassportPhoto(true)
            .buildDelIdCardPhotoWhiteBg(false)
            .buildOpenLog(true, File(context.cacheDir, "logs").path)
            .buildPingNetHeartbeat(true, 30000)
            .buildCreate()
        assertFalse(Constant.isOpenLocalCache)
        assertFalse(Constant.isNeedMoveCard)
        assertTrue(Constant.isOneReadAllCardData)
        assertTrue(Constant.isPassportPhoto)
        assertFalse(Constant.isDelIdCardPhotoWhiteBg)
        assertTrue(SpManager.isLogSaveFile)
        assertSame(context, AppHolder.contextRef.get())

        assertEquals(StatusCode.ININ_OK.code, reader.init())
        // A successful init starts the MQTT service and, with the heartbeat on, PingService
        val started = generateSequence { shadowOf(context).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), started.contains(CshtMqttService::class.java.name))
        assertTrue(started.toString(), started.contains(PingService::class.java.name))
        assertTrue(Constant.isMqtt)

        // The read goes to the pool's main server, the dead one having been removed
        val rec = ReadRecorder()
        reader.readCardStart(card().tag(), rec)
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        assertEquals(rec.states.toString(), "110101199003074512", rec.idCard?.id)
        assertEquals("张三", rec.idCard?.name)
    }

    @Test
    fun noReaderMeansInitFailsAndReadsAreRefused() {
        val reader = ReadCardManager.builder(context).buildReadCardType(ReadCardType.NFC).buildCreate()
        assertEquals(StatusCode.ININ_OK.code, reader.init())

        // A type with no reader, and a serial reader without its device file, fail; reads are refused after
        ReadCardManager.builder(context).buildReadCardType(ReadCardType.SAM_301_SERIALPORT_NET)
        assertEquals(StatusCode.ININ_FAILE.code, reader.init())
        ReadCardManager.builder(context).buildReadCardType(ReadCardType.SAM_SERIALPORT).buildSerialPort("/nonexistent/ttyS9", 115200)
        assertEquals(StatusCode.ININ_FAILE.code, reader.init())
        var code = -1
        reader.readCardInit(null, 115200, object : InitListener {
            override fun onResponse(c: Int, msg: String) {
                code = c
            }
        })
        assertEquals(StatusCode.ININ_FAILE.code, code)

        val rec = ReadRecorder()
        reader.readCardStart(card().tag(), rec)
        reader.readCardOnceStart(rec)
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to StatusCode.ININ_FAILE.msg).repeat(2), rec.states)
    }

    private fun <T> List<T>.repeat(n: Int) = (1..n).flatMap { this }
}
