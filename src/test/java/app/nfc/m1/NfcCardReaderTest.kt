/*
 * Reads cards through the NFC reader that ReadCardManager builds: ID cards and permits, bank
 * cards, social-security cards, transit cards, SIM cards and plain tags. Each card is registered
 * on a tag with NfcCard, and the two shadows route the reader's commands to it. The SdkSetup rule
 * starts the reader, and the read helper taps a tag and waits until an ID card or a failure is
 * reported. Some tests change settings through settings() between reads on one reader and expect
 * the next read to follow them. The socket tests point SocketManager at a local ServerSocket that
 * drops or resets the connection, and record what its listener hears.
 */
package app.nfc.m1

import android.app.Application
import android.graphics.Bitmap
import android.nfc.Tag
import android.os.Bundle
import app.nfc.ReadRecorder
import app.nfc.SdkSetup
import app.nfc.ShadowNfcIsoDep
import app.nfc.ShadowNfcTech
import app.nfc.TestBankCard
import app.nfc.TestIdCard
import app.readcard.request.SocketManager
import cards.IdCardEmulator
import cards.NfcCard
import cards.SimCard
import cards.SocialSecurityCard
import cards.TransitCard
import cards.isoDepTag
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.SocketDataListener
import com.vallerex.net.HttpManager
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Both shadows are needed: ShadowNfcTech covers the technologies sharing the base class, and
 * ShadowNfcIsoDep covers IsoDep's own transceive.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcTech::class, ShadowNfcIsoDep::class])
class NfcCardReaderTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val sdk = SdkSetup()

    /**
     * Only name and id vary; the other fields, including the 1024-byte photo, are TestIdCard's
     * defaults.
     */
    private fun card(name: String, id: String) = TestIdCard.emulator(name, id)

    /**
     * Photos are decoded by the decoding server unless a test changes the decode type afterwards.
     */
    private fun newReader() = sdk.start(ReadCardType.NFC) { buildDecodeImageType(DecodeImageType.SERVER_DECODE) }

    /**
     * A builder on the same context, used to change the settings of an already started reader
     * before its next read.
     */
    private fun settings() = ReadCardManager.builder(context)

    private fun read(reader: ReadCardOutMethod, tag: Tag): ReadRecorder {
        val rec = ReadRecorder()
        reader.readCardStart(tag, rec)
        // Either an ID card or a failure ends the wait; neither within 20 s fails the test with
        // the states seen.
        rec.waitFor { idCard != null || hasState(StatusCode.READCARD_FAILE.code) }
        return rec
    }

    @Test
    fun idCardIsReadThroughTheDecodingServer() {
        val rec = read(newReader(), card("张三", "110101199003074512").tag())

        TestIdCard.assertRead(rec.idCard, rec.states)
        // The photo decoded by the server is expected to be 102 pixels wide.
        assertEquals(102, rec.idCard!!.bitmap!!.width)
        assertTrue(rec.hasState(StatusCode.FIND_CARD_SUCCESS.code))
        assertTrue(rec.hasState(StatusCode.READCARD_SUCCESS.code))

        // The card goes through Java serialization, its photo bytes with it
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(rec.idCard) } }
        // Reading the object back checks that IdCardData and everything it holds can be
        // deserialized.
        val copy = ObjectInputStream(bytes.toByteArray().inputStream()).readObject() as IdCardData
        assertEquals("110101199003074512", copy.id)
        // The photo bytes must match exactly after the round trip, not only the id.
        assertArrayEquals(rec.idCard!!.image, copy.image)
    }

    @Test
    fun photoComesAsTheDecodeTypeAsks() {
        val reader = newReader()
        // The bytes 0 to 255, repeated four times: the photo every card here carries by default.
        val wlt = ByteArray(1024) { it.toByte() }

        // With NO_IMAGE the card comes back with an empty image array and no bitmap.
        settings().buildDecodeImageType(DecodeImageType.NO_IMAGE)
        val none = read(reader, card("张三", "110101199003074512").tag()).idCard!!
        assertEquals(0, none.image.size)
        assertEquals(null, none.bitmap)

        // The WLT photo is decoded here, from the card's own bytes
        settings().buildDecodeImageType(DecodeImageType.LOCAL_DECODE)
        // Each read uses another name and id, so a result left over from the previous read would
        // fail the checks.
        val local = read(reader, card("李四", "110101198501011234").tag()).idCard!!
        assertArrayEquals(wlt, local.image)
        assertEquals(126, local.bitmap!!.height)

        // The server answers with the blocks as a SAM gives them
        settings().buildDecodeImageType(DecodeImageType.LOCAL_DECODE_4)
        // With LOCAL_DECODE_4 the text fields still come out right, checked here on name, id and
        // nation.
        val sam = read(reader, card("王五", "110101197001011111").tag()).idCard!!
        assertEquals("王五", sam.name)
        assertEquals("110101197001011111", sam.id)
        assertEquals("汉", sam.nation)
        assertArrayEquals(wlt, sam.image)
    }

    @Test
    fun expiredTokenReconnectsAndTheReadGoesOn() {
        val reader = newReader()
        assertNotNull(read(reader, card("张三", "110101199003074512").tag()).idCard)
        // The next request with the old token is refused, so the second read only succeeds if the
        // SDK logs in again and retries.
        sdk.server.expireTokens()

        val rec = read(reader, card("李四", "110101198501011234").tag())
        assertEquals(rec.states.toString(), "李四", rec.idCard?.name)
    }

    @Test
    fun idCardIsReadOverTheHttpTransport() {
        // The web server hands each post to /yjm to the decoding server's HTTP handler, so the
        // read completes without a socket.
        sdk.web.route("/yjm", sdk.server::answerHttp)
        // An address starting with "http" makes SocketManager post each message to <address>:<port>/yjm
        val reader = sdk.start(ReadCardType.NFC) { buildIpAndPort("http://127.0.0.1", sdk.web.port()) }
        val rec = read(reader, card("张三", "110101199003074512").tag())

        assertEquals(rec.states.toString(), "110101199003074512", rec.idCard?.id)
        // Every post the read made went to /yjm.
        assertEquals(setOf("/yjm"), sdk.web.posts.map { it.path }.toSet())
    }

    /**
     * SocketManager connected to a decoding server that takes the connection and then ends it, or with [reset] resets
     * it; what SocketManager's listener heard.
     */
    private fun cutOff(reset: Boolean): List<String> {
        // Listener callbacks may arrive on SocketManager's threads while the test reads the list,
        // and the list keeps growing after it is returned.
        val heard = CopyOnWriteArrayList<String>()
        // Port 0 takes any free loopback port, and a backlog of 1 is enough for the one
        // connection.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            SpManager.serviceIp = "127.0.0.1"
            // SocketManager takes its address from SpManager, so both values must be set before
            // connect.
            SpManager.servicePort = server.localPort
            SocketManager.connect(object : SocketDataListener {
                override fun onSocketOK() {
                    heard.add("ok")
                }

                override fun onSocketError(type: Int) {
                    heard.add("error")
                }

                override fun onSocketReadError() {
                    heard.add("read error")
                }

                override fun onSocketWriteError() {
                    heard.add("write error")
                }
            })
            // SO_LINGER on with a zero timeout makes close send a TCP reset instead of an orderly
            // close.
            server.accept().use { if (reset) it.setSoLinger(true, 0) }
        }
        // The live list is returned, so callbacks made after the server closes still appear in it.
        return heard
    }

    @Test
    fun aDecodingServerThatHangsUpBeforeTheResultGivesNoResult() {
        cutOff(reset = false)
        // A connection closed in the normal way yields null and no result.
        assertEquals(null, SocketManager.readSocketData())
    }

    @Test
    fun aConnectionResetWhileReadingIsAReadError() {
        val heard = cutOff(reset = true)
        // Reading after the reset gives null, and the listener hears the earlier successful
        // connect followed by one read error.
        assertEquals(null, SocketManager.readMsg("BBB2"))
        assertEquals(listOf("ok", "read error"), heard)
    }

    @Test
    fun aMessageWrittenToAResetConnectionIsAWriteError() {
        val heard = cutOff(reset = true)
        // Written until the reset has come back to this end
        ReadRecorder().waitFor(5_000) { SocketManager.sendMsg("{}"); "write error" in heard }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun facsimilesOfBothSidesFollowAnIdCardRead() {
        // The templates come from the web stand-in
        val reader = sdk.start(ReadCardType.NFC) { buildNeedIdCardPhoto(true).buildDecodeImageType(DecodeImageType.SERVER_DECODE) }
        // The templates are downloaded into this directory; the reads wait until all four files
        // are there.
        val images = context.getExternalFilesDir("images")!!
        ReadRecorder().waitFor { images.list()!!.size == 4 }
        // The facsimiles are reported after the card itself, so the wait continues until the
        // photos callback has come.
        fun photos(tag: Tag) = read(reader, tag).apply { waitFor { photos.isNotEmpty() } }.photos.single()
        // Pixels of a side, left of the portrait, that the template's plain colour doesn't have: the text
        fun inked(side: Bitmap) = (0 until 250).sumOf { x -> (0 until side.height).count { y -> side.getPixel(x, y) != side.getPixel(0, 0) } }

        // The corner pixel must be the template's colour, and more than 1000 pixels left of the
        // portrait must differ from it, which shows text was drawn on the front.
        val (front, back) = photos(card("张三", "110101199003074512").tag())
        assertEquals(0xFFDCEBFA.toInt(), front!!.getPixel(0, 0))
        assertEquals(0xFF424242.toInt(), front.getPixel(300, 80))
        assertTrue(inked(front) > 1000)
        assertEquals(0xFFFAE6DC.toInt(), back!!.getPixel(0, 0))
        assertTrue(inked(back) > 300)

        // The permit's blocks come back in a SAM frame that the reader parses itself
        settings().buildDecodeImageType(DecodeImageType.LOCAL_DECODE_4)
        val permit = IdCardEmulator.permit("陈大文", "1", "19900307", "", "810000199003074512", "公安部出入境管理局",
            "20200101", "20300101", "H12345678", "01", ByteArray(1024) { it.toByte() })
        // The permit gets its own back template, expected 383 pixels wide with its own background
        // colour.
        val (permitFront, permitBack) = photos(permit.tag())
        assertEquals(0xFFDCEBFA.toInt(), permitFront!!.getPixel(0, 0))
        assertEquals(383, permitBack!!.width)
        assertEquals(0xFFDCF5DC.toInt(), permitBack.getPixel(0, 0))
        assertTrue(inked(permitBack) > 300)

        // Without the templates, which each read fetches again, there is no facsimile
        HttpManager.init.setIdCardBgUrl(sdk.web.url() + "/gone/")
        images.listFiles()!!.forEach { it.delete() }
        assertEquals(null to null, photos(card("张三", "110101199003074512").tag()))
    }

    @Test
    fun bankCardGivesItsNumberAndTransactions() {
        // Only bank cards are enabled, so the card is read as a bank card rather than as a plain
        // tag.
        val reader = sdk.start(ReadCardType.NFC) { buildEnableCardScanType(EnableCardScanType.CARD_BANK) }
        val rec = ReadRecorder()
        reader.readCardStart(TestBankCard.emulator().tag(), rec)

        val card = TestBankCard.assertRead(rec)
        assertEquals("2912", card.getString("expiryDate"))
        assertEquals("110101199003074512", card.getString("certificateNum"))
        assertEquals("景山超市", card.getJSONArray("transDetail").getJSONObject(0).getString("merchant"))
    }

    @Test
    fun otherCardsGoToTheirReadersAsTheScanSettingAllows() {
        val reader = newReader()
        fun tap(tag: Tag): Pair<String?, Int> {
            val rec = ReadRecorder()
            reader.readCardStart(tag, rec)
            rec.waitFor { icCards.isNotEmpty() || hasState(StatusCode.READCARD_FAILE.code) }
            return rec.icCards.single()
        }
        val id = byteArrayOf(0x04, 0x11, 0x22, 0x33)
        // 13 historical bytes, 0x30 to 0x3C, shared by the three IsoDep cards.
        val history = ByteArray(13) { (0x30 + it).toByte() }
        // A lambda, so each tap gets a new tag and a new card.
        val socialCard = { isoDepTag(id, history, SocialSecurityCard("K12345678")) }
        // Enables the three card types this test taps; the plain tag at the end is reported as
        // CARD_IC anyway.
        settings().buildEnableCardScanType(EnableCardScanType.CARD_SB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_CMCC_SIM)

        val social = tap(socialCard())
        assertEquals(StatusCode.CARD_SB.code, social.second)
        assertEquals("K12345678", JSONObject(social.first!!).getString("cardNum"))

        val transitNumber = BytesUtils.hexStringToBytes("0102660405060708")
        // The transit card's number comes back as hex, reported as a student transit card.
        assertEquals("0102660405060708" to StatusCode.CARD_LCT_STUDENT.code, tap(isoDepTag(id, history, TransitCard(transitNumber))))

        // The SIM card's info bytes 01 02 03 and its ten 0x5E bytes come back as hex in cardInfo
        // and seid.
        val sim = tap(isoDepTag(id, history, SimCard(byteArrayOf(1, 2), byteArrayOf(3), ByteArray(10) { 0x5E })))
        assertEquals(StatusCode.CARD_CMCC_SIM.code, sim.second)
        assertEquals("010203", JSONObject(sim.first!!).getString("cardInfo").uppercase())
        assertEquals("5E".repeat(10), JSONObject(sim.first!!).getString("seid").uppercase())

        // A mock tag carrying only sak and atqa, and no IsoDep.
        val plain = Tag.createMockTag(id, intArrayOf(1), arrayOf(Bundle().apply { putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0)) }), 0)
        // The card answers every command with 6D 00, so the reader reports only the tag id as hex,
        // 04112233, as a plain IC card.
        assertEquals("04112233" to StatusCode.CARD_IC.code, tap(NfcCard.put(plain) { _, _ -> byteArrayOf(0x6D, 0) }))

        // A social-security card while only bank cards are enabled is just a tag with an id
        settings().buildEnableCardScanType(EnableCardScanType.CARD_BANK)
        assertEquals("04112233" to StatusCode.CARD_IC.code, tap(socialCard()))
    }

    @Test
    fun wrongAppKeyEndsWithTheServersMessageAndOneAlert() {
        // The correct app id with a wrong key: the server rejects the signature.
        val reader = sdk.start(ReadCardType.NFC) { buildAppId("app-sdk", "not-the-key", "") }
        val rec = read(reader, card("张三", "110101199003074512").tag())

        assertEquals(null, rec.idCard)
        // The failure state carries the server's own message about the failed signature check.
        assertTrue(rec.states.toString(), rec.states.contains(StatusCode.READCARD_FAILE.code to "读卡失败，签名校验失败"))
        // The alert is posted after the failure is reported, so it has to be waited for.
        rec.waitFor { sdk.web.posts.isNotEmpty() }
        assertTrue(sdk.web.posts.single().text().contains("签名校验失败"))
        // The alert goes to a chat group: it does not carry the app key
        assertFalse(sdk.web.posts.single().text().contains("not-the-key"))
    }
}
