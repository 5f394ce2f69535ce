/*
 * Runs NFCPageActivity end to end with the SdkSetup rule preparing the SDK. readOnThePage starts
 * the page for a result from a plain activity and grants the NFC permission the page asks for. It
 * then delivers an emulated ID card as a tech-discovered intent and waits until the page finishes
 * with RESULT_OK. The first test reads the card back from the result intent as an IdCardData bean.
 * The second runs in async mode and gets a request id instead, which the server then resolves to
 * the card through testRequestId.
 */
package com.vallerex.pages

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.nfc.TestIdCard
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IdCardDataResult
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.ReadCardListener
import com.vallerex.net.HttpManager
import com.vallerex.readcard.ReadSettingBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NFCPageActivityTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()

    /** The host app's settings, the page started for a result, NFC permitted, an ID card shown; the finished page. */
    private fun readOnThePage(listener: ReadCardListener, settings: ReadSettingBuilder.() -> ReadSettingBuilder): NFCPageActivity {
        // Whatever reader type the host app had, the page picks the NFC reader itself
        sdk.builder(ReadCardType.USB).buildDecodeImageType(DecodeImageType.SERVER_DECODE).settings()
        // The caller only launches the page; its shadow records the intent and request code, so
        // the page can be built from that exact intent.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        NFCPageActivity.startActivity(caller, 7, listener)
        val started = shadowOf(caller).nextStartedActivityForResult
        // The request code 7 passed to startActivity must reach startActivityForResult unchanged.
        assertEquals(7, started.requestCode)

        val controller = Robolectric.buildActivity(NFCPageActivity::class.java, started.intent).setup()
        val page = controller.get()
        // The page requests NFC as it is created, and the grant is handed straight back with
        // request code 100.
        assertEquals(Manifest.permission.NFC, shadowOf(page).lastRequestedPermission.requestedPermissions[0])
        page.onRequestPermissionsResult(100, arrayOf(Manifest.permission.NFC), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val card = TestIdCard.emulator()
        // newIntent delivers the discovered tag to the already running page rather than creating a
        // new one.
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()))
        // The read finishes after this call returns, so the test polls until the page finishes.
        ReadRecorder().waitFor { page.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        return page
    }

    @Test
    fun pageReadsAnIdCardByNfcAndReturnsItToTheCaller() {
        val listener = ReadRecorder()
        val page = readOnThePage(listener) { this }

        // The card comes back as a Serializable under the "bean" extra.
        val bean = shadowOf(page).resultIntent.getSerializableExtra("bean") as IdCardData
        assertEquals("110101199003074512", bean.id)
        assertEquals("张三", bean.name)
        // The photo travels as JPEG bytes, not as a Bitmap
        assertNull(bean.bitmap)
        assertTrue(bean.image.isNotEmpty())
        assertEquals("110101199003074512", listener.idCard?.id)
    }

    @Test
    fun inAsyncModeThePageReturnsTheRequestIdThatTheCardIsFetchedBy() {
        var asyncResult: String? = null
        // Every callback is delegated to a ReadRecorder except onAsynResult, which keeps the
        // request id of a successful async result.
        val listener = object : ReadCardListener by ReadRecorder() {
            override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {
                if (isSuccess) asyncResult = requestId
            }
        }
        val page = readOnThePage(listener) { buildIsAsynApiResult(true) }
        // In async mode the result intent carries the request id under "respond", and it must
        // equal the id the listener received.
        val requestId = shadowOf(page).resultIntent.getStringExtra("respond")!!
        assertEquals(requestId, asyncResult)

        // The result service gives the card by its requestId
        val cards = mutableListOf<IdCardDataResult?>()
        // sdk.web serves the stored result for that id, which shows that the page's read was filed
        // under it.
        HttpManager.init.testRequestId(requestId, sdk.web.url() + "/api/card/cacheInfo") { _, _, card, _ -> cards.add(card) }
        ReadRecorder().waitFor { cards.isNotEmpty() }
        assertEquals("110101199003074512", cards.single()?.id)
        assertEquals("张三", cards.single()?.name)
    }
}
