/*
 * Declares the reader contract that callers use to open, configure, drive and close a card reader,
 * plus a companion object that holds fallback bodies. The interface's default read methods and its
 * shorter initReader overloads forward to the companion functions of the same name. An implementer
 * that does not override them therefore gets only a SocketManager.switchServer call, or, for the
 * init overloads, nothing at all. The abstract members cover opening and closing, APDU
 * passthrough, the BLE name and voltage, and stopping or resuming a read.
 */
package app.holder

import android.content.Context
import android.content.Intent
import android.nfc.Tag
import app.readcard.request.SocketManager
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File
import java.io.UnsupportedEncodingException

/**
 * 主控模块接口
 */
interface NfcReader {
    /**
     * Fallback bodies shared by the interface defaults. None of them uses its context, intent,
     * tag, listener or credential arguments. The plain reads pass 0 to SocketManager.switchServer
     * and the CAN and MRZ variants pass 1, so the value depends only on which method is called.
     */
    companion object NfcReaderDefaults {
        /**
         * 读普通卡
         */
        fun readPassive(
            context: Context,
            readCardListener: ReadCardListener
        ) : Unit =SocketManager.switchServer(0)

        fun readCardIntent(
            context: Context,
            intent: Intent,
            readCardListener: ReadCardListener
        ) :Unit = SocketManager.switchServer(0)

        /**
         * ICAO9303读证
         */
        fun readCardIntentWithCan(
            context: Context,
            intent: Intent,
            canNumber: String,
            readCardListener: ReadCardListener
        ) : Unit = SocketManager.switchServer(1)

        /**
         * ICAO9303读证
         */
        fun readCardIntentWithMrz(
            context: Context,
            intent: Intent,
            documentNumberStr: String,
            dateOfBirthStr: String,
            dateOfExpiryStr: String,
            readCardListener: ReadCardListener
        ) :Unit = SocketManager.switchServer(1)

        /**
         * Same as readCardIntent but for an already discovered Tag. It switches with 0 and never
         * calls the listener.
         */
        fun readCardTag(
            context: Context,
            tag: Tag,
            readCardListener: ReadCardListener
        ) : Unit = SocketManager.switchServer(0)

        /**
         * ICAO9303读证
         */
        fun readCardTagWithCan(
            context: Context,
            tag: Tag,
            canNumber: String,
            readCardListener: ReadCardListener
        ) : Unit = SocketManager.switchServer(1)

        /**
         * ICAO9303读证
         */
        fun readCardTagWithMrz(
            context: Context,
            tag: Tag,
            documentNumberStr: String,
            dateOfBirthStr: String,
            dateOfExpiryStr: String,
            readCardListener: ReadCardListener
        ) : Unit = SocketManager.switchServer(1)

        fun readCard(
            context: Context,
            readCardListener: ReadCardListener
        ) : Unit = SocketManager.switchServer(0)

        /**
         * Returns Unit without touching its arguments, so initListener is never notified through
         * this path.
         */
        fun initReaderWithDevice(
            context: Context,
            appid: String,
            device: File,
            ip: String,
            initListener: InitListener
        ) : Unit = Unit

        /**
         * Also a no-op. The listener gets no success or failure callback.
         */
        fun initReaderNet(
            context: Context,
            appid: String,
            ip: String,
            initListener: InitListener
        ) : Unit = Unit
    }

    fun openReader()

    /**
     * 打开关闭自动寻卡
     */
    fun closeOrOpenAutoFindCard(open: Boolean)

    /**
     * 最后结束时关闭
     */
    fun closeReader()

    fun isAvailable():Boolean

    /**
     * Declared to throw UnsupportedEncodingException, so Java callers must handle it. The outcome
     * comes back through callBack as a flag and a string, not as a return value.
     */
    @Throws(UnsupportedEncodingException::class)
    fun changeBleName(name: String, callBack:(Boolean, String) -> Unit)

    fun checkFP(fp: Byte, outTime: Long)

    /**
     * 发送透传apdu
     */
    fun sendApduRaw(
        apdu: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    )

    /**
     * 透传apdu后读取卡片信息
     */
    fun sendApduReadCard(
        apdu: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    )

    /**
     * 释放读卡连接
     */
    fun readCardReleaseDestory()

    /**
     * Unless an implementation overrides this default, it only reaches the companion's
     * switchServer(0) and the listener is never invoked.
     */
    fun readCardIntent(context: Context,
                       intent: Intent,
                       readCardListener: ReadCardListener) = NfcReaderDefaults.readCardIntent(context, intent, readCardListener)

    /**
     * The CAN and MRZ defaults forward in the same way and pass 1 to switchServer.
     */
    fun readCardIntentWithCan(context: Context,
                              intent: Intent,
                              canNumber: String,
                              readCardListener: ReadCardListener) =
        NfcReaderDefaults.readCardIntentWithCan(context, intent, canNumber, readCardListener)

    fun readCardIntentWithMrz(context: Context,
                              intent: Intent,
                              documentNumberStr: String,
                              dateOfBirthStr: String,
                              dateOfExpiryStr: String,
                              readCardListener: ReadCardListener) = NfcReaderDefaults.readCardIntentWithMrz(
        context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)

    fun readCardTag(context: Context,
                    tag: Tag,
                    readCardListener: ReadCardListener) = NfcReaderDefaults.readCardTag(context, tag, readCardListener)

    fun readCardTagWithCan(context: Context,
                           tag: Tag,
                           canNumber: String,
                           readCardListener: ReadCardListener) =
        NfcReaderDefaults.readCardTagWithCan(context, tag, canNumber, readCardListener)

    fun readCardTagWithMrz(context: Context,
                           tag: Tag,
                           documentNumberStr: String,
                           dateOfBirthStr: String,
                           dateOfExpiryStr: String,
                           readCardListener: ReadCardListener) = NfcReaderDefaults.readCardTagWithMrz(
        context, tag, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)

    /**
     * A blocking exchange whose reply, possibly null, is the return value, unlike sendApduRaw,
     * which reports through a ReadCardListener.
     */
    fun sendAPDUWithReturn(
        apdu: ByteArray,
        outTime: Int): ByteArray?


    fun getBLEVoltage(callBack:(String)->Unit)

    /**
     * Called by a USB board once it has initialised again; a reader that was reading goes on.
     */
    fun resumeReading()

    /**
     * This abstract overload adds baudRate and port. Because its arity differs from the defaulted
     * five-argument overload, both exist side by side, and the defaulted one does not delegate
     * here.
     */
    fun  initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener,
    )

    fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    )

    /**
     * The defaulted overloads without baudRate and port call the companion no-ops. They therefore
     * finish without any InitListener callback.
     */
    fun initReaderWithDevice(context: Context, appid: String, device: File, ip: String, initListener: InitListener) =
        NfcReaderDefaults.initReaderWithDevice(context, appid, device, ip, initListener)

    fun initReaderNet(context: Context, appid: String, ip: String, initListener: InitListener) =
        NfcReaderDefaults.initReaderNet(context, appid, ip, initListener)

    fun resetDevice()

    /**
     * Defaults to switchServer(0) via the companion, whereas readPassiveWithIntent below is
     * abstract and carries its own raw data.
     */
    fun readPassive(context: Context, readCardListener: ReadCardListener) =
        NfcReaderDefaults.readPassive(context, readCardListener)
    fun readPassiveWithIntent(data: ByteArray, readCardListener: ReadCardListener, intent: Intent?)

    fun readCard(context: Context, readCardListener: ReadCardListener) = NfcReaderDefaults.readCard(context, readCardListener)

    /**
     * 停止读取卡片，用在中途  要停止读取卡片的情况
     */
    fun readCardStop()

}
