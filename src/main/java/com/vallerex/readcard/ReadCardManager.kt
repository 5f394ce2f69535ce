/*
 * Acts as the single entry point of a card-reading SDK. Configuration calls write shared settings
 * into Constant and SpManager, readCardInit turns the configured ReadCardType into one concrete
 * NfcReader, and the read, passport, APDU and device methods then forward to that reader. A
 * context must first be stored through builder or init, because the init and read methods take it
 * from contextWeakReference and return without a callback when it is gone. A successful init sets
 * initialized, installs ReadCardUpgraderListener and starts background services, and the network
 * path also starts a coroutine that periodically closes USB readers. Init, read, stop and release
 * methods are synchronized on the one shared instance, while the build methods are not.
 */
package com.vallerex.readcard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import app.readcard.request.SocketManager
import app.holder.AppHolder
import app.holder.NfcReader
import app.ble.passport.reader.BleReadCard
import app.ble.fxyl.reader.BleFxylCardReader
import passport.read.BleZgPassportReader
import app.card.config.SerialReadCard
import app.card.config.UsbDkReadCard
import app.card.config.task.ReadCardUsbDkPassport
import app.card.config.task.SerialDkPassportReader
import app.nfc.m1.NfcCardReader
import app.nfc.m1.NfcM1Reader
import app.nfc.passport.NfcPassportManager
import app.nfc.passport.OcrPassportReader
import app.nfc.reader.MultiCardReader
import app.nfc.reader.ReadCardController
import readcard.sam.usb.fingerprint.SamUsbCardReader as Sam202UsbCardReader
import app.readcard.sam.passport.SocketPassportReader
import app.readcard.serial.SerialIdCardReader
import card.reader.sam.usb.SamUsbCardReader
import app.readcard.serial2.SerialPortReadCard
import app.reader.serial.SerialCardReader as UartCkCardReader
import app.reader.usb.card.UsbApduCardReader
import app.reader.usb.card.UsbCardReader
import usb.passport.reader.UsbPassportReader
import apdu.command.UsbXzkjCardReader
import upgrade.AutoUpgrader
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.net.HttpManager
import com.vallerex.service.PingService
import com.vallerex.utils.ActivityUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.OAIDManager
import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Implements both the builder and the output interface, so buildCreate and every build method hand
 * back this same object; the constructor is private and the companion holds the only instance.
 */
class ReadCardManager private constructor() : ReadSettingBuilder(), ReadCardOutMethod {

    /**
     * Reader chosen by the last readCardInit. It is null before init or when the configured type
     * has no match, and then the forwarding methods do nothing because of their safe calls.
     */
    private var sNSdk: NfcReader? = null
    /**
     * Main-thread handler shared with ReadCardUpgraderListener for delayed callbacks; readCardStop
     * clears everything posted to it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written only inside the init callbacks, as the result of comparing the reported code with
     * ININ_OK, so any other code counts as failure.
     */
    private var initialized: Boolean = false

    /**
     * External listener set through autoUpgradeListener; ReadCardUpgraderListener relays progress,
     * start and completion events to it.
     */
    internal var upgraderListener: UpgraderListener? = null
    /**
     * Handle of the reset-timer coroutine started by startTimeCount, cancelled when the interval
     * becomes zero or less.
     */
    private var jobReBoot: Job? = null

    /**
     * Marks the reset loop as running. It is volatile because it is set on the caller's thread and
     * cleared inside the IO coroutine and its error and finally callbacks; startTimeCount refuses
     * to launch a second loop while it is true.
     */
    @Volatile
    private var rebootRunning = false

    /**
     * Reset interval in seconds, where the default 10800 is 180 minutes. buildReBootGatTime writes
     * it from minutes, and the running loop overwrites it each second from
     * SpManager.reBootGatTime.
     */
    @Volatile
    private var rebootIntervalSeconds: Long = 10800L

    /**
     * Builds the reader for Constant.READCARD_TYPE and initializes it, either over a device file
     * for serial types or over the network settings otherwise; the result arrives asynchronously
     * through initListener.
     */
    @Synchronized
    override fun readCardInit(initListener: InitListener?) {
        // Reads are refused until this init succeeds, also after an earlier one did.
        initialized = false
        // Maps each supported type to its reader class. Some types share one; for example,
        // SAM_SERIALPORT and SAM_SERIALPORT_Multid both get ReadCardController, and any unlisted
        // type yields null.
        sNSdk = when (Constant.READCARD_TYPE.codeType) {
            ReadCardType.SAM_USB.codeType -> SamUsbCardReader()
            ReadCardType.USB.codeType -> UsbCardReader()
            ReadCardType.USB_APDU.codeType -> UsbApduCardReader()
            ReadCardType.USB_PASSPORT.codeType -> UsbPassportReader()
            ReadCardType.NFC.codeType -> NfcCardReader()
            ReadCardType.NFC_M1.codeType -> NfcM1Reader()
            ReadCardType.NFC_PASSPORT.codeType -> NfcPassportManager()
            ReadCardType.SAM_SERIALPORT.codeType -> ReadCardController()
            ReadCardType.SAM_SERIALPORT_L550.codeType -> SerialIdCardReader()
            ReadCardType.SERIALPORT.codeType -> SerialPortReadCard()
            ReadCardType.BLE.codeType -> BleReadCard()
            ReadCardType.USB_XZKJ.codeType -> UsbXzkjCardReader()
            ReadCardType.OCR_PASSPORT.codeType -> OcrPassportReader()
            ReadCardType.USB_DK.codeType -> UsbDkReadCard()
            ReadCardType.SERIALPORT_DK_PASSPORT.codeType -> SerialDkPassportReader()
            ReadCardType.SERIALPORT_DK.codeType -> SerialReadCard()
            ReadCardType.USB_DK_PASSPORT.codeType -> ReadCardUsbDkPassport()
            ReadCardType.SAM_SERIALPORT_Multid.codeType -> ReadCardController()
            ReadCardType.SAM_USB_Multid.codeType -> MultiCardReader()
            ReadCardType.SAM_202_USB.codeType -> Sam202UsbCardReader()
            ReadCardType.SAM_301_USB_NET.codeType -> SocketPassportReader()
            ReadCardType.BLE_ZG_BJ.codeType -> BleZgPassportReader()
            ReadCardType.BLE_FX_YL.codeType -> BleFxylCardReader()
            ReadCardType.UART_CK.codeType -> UartCkCardReader()
            else -> null
        }

        // Fails at once when no reader matched, leaving AppHolder.currentReader unchanged.
        if (sNSdk == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // Publishes the new reader globally before the device and context checks, so it is visible
        // even if init later fails.
        AppHolder.currentReader = sNSdk
        // Without a live context the method returns without calling initListener, and initialized
        // stays false.
        val context = contextWeakReference.get() ?: return

        // These types talk over a local device file and need Constant.deviceFilePath and
        // Constant.baudrate, which buildSerialPort or the device overload of readCardInit store.
        if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_L550.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_Multid.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK_PASSPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_PASSPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_202_SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.UART_CK.codeType) {
            val devicePath = Constant.deviceFilePath ?: ""
            // Both an unset path and a path that does not exist report ININ_FAILE before the
            // reader is touched.
            if (devicePath.isEmpty()) {
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            val device = File(devicePath)
            if (!device.exists()) {
                initListener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Serial readers get the device and baud rate plus the appid and server address from
            // SpManager; the wrapper callback records success before passing the code on.
            sNSdk?.initReaderWithDevice(
                context,
                SpManager.appid,
                device,
                Constant.baudrate,
                SpManager.serviceIp,
                SpManager.servicePort,
                object : InitListener {
                    override fun onResponse(code: Int, msg: String) {
                        initialized = code == StatusCode.ININ_OK.code
                        initListener?.onResponse(code, msg)
                        if (initialized) {
                            try {
                                // Routes AutoUpgrader events through ReadCardUpgraderListener,
                                // which delays completion and stops reading when an upgrade
                                // starts; a failure here is only logged.
                                AutoUpgrader.getInstance().listener = ReadCardUpgraderListener(this@ReadCardManager)
                            } catch (e: Exception) {
                                LogUtils.e(e.message)
                            }

                            try {
                                // The MQTT service starts only when the IotUtils class is present
                                // at runtime, and Constant.isMqtt records which case applies. Any
                                // exception from starting or stopping services is ignored, so init
                                // still counts as successful.
                                if (OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")) {
                                    Constant.isMqtt = true
                                    context.startService(Intent(context, CshtMqttService::class.java))
                                } else {
                                    Constant.isMqtt = false
                                }
                                // Follows Constant.pingNetIsOpen, so a re-init after the heartbeat
                                // is switched off also stops a ping service left running.
                                if (Constant.pingNetIsOpen) {
                                    context.startService(Intent(context, PingService::class.java))
                                } else {
                                    context.stopService(Intent(context, PingService::class.java))
                                }
                            } catch (e: Exception) {

                            }
                        }

                    }
                }
            )
        } else {
            // Non-serial readers initialize from the appid and network settings alone.
            sNSdk?.initReaderNet(
                context,
                SpManager.appid,
                SpManager.serviceIp,
                SpManager.servicePort,
                object : InitListener {
                    override fun onResponse(code: Int, msg: String) {
                        initialized = code == StatusCode.ININ_OK.code
                        initListener?.onResponse(code, msg)
                        if (initialized) {
                            // Only this path starts the reset timer, and the loop itself then runs
                            // only while the type is USB or USB_PASSPORT.
                            startTimeCount()
                            try {
                                AutoUpgrader.getInstance().listener = ReadCardUpgraderListener(this@ReadCardManager)
                            } catch (e: Exception) {
                                LogUtils.e(e.message)
                            }


                            try {
                                if (OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")) {
                                    Constant.isMqtt = true
                                    context.startService(Intent(context, CshtMqttService::class.java))
                                } else {
                                    Constant.isMqtt = false
                                }
                                if (Constant.pingNetIsOpen) {
                                    context.startService(Intent(context, PingService::class.java))
                                } else {
                                    context.stopService(Intent(context, PingService::class.java))
                                }
                            } catch (e: Exception) {

                            }

                        }
                    }
                }
            )
        }
    }

    /**
     * Initializes a serial reader on an explicit device file and baud rate, and stores both in
     * Constant so the first overload can later reopen the same port.
     */
    @Synchronized
    override fun readCardInit(
        device: File?,
        baudrate: Int,
        initListener: InitListener?
    ) {
        // Cleared first, so an unsupported type leaves no earlier reader behind in sNSdk, and no read is taken.
        initialized = false
        sNSdk = null
        // Only serial types are accepted here; SERIALPORT and SERIALPORT_PASSPORT both use
        // SerialPortReadCard.
        sNSdk = if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType) {
            ReadCardController()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_L550.codeType) {
            SerialIdCardReader()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType) {
            SerialPortReadCard()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_PASSPORT.codeType) {
            SerialPortReadCard()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK_PASSPORT.codeType) {
            SerialDkPassportReader()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK.codeType) {
            SerialReadCard()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_Multid.codeType) {
            ReadCardController()
        } else if (Constant.READCARD_TYPE.codeType == ReadCardType.UART_CK.codeType) {
            UartCkCardReader()
        } else {
            null
        }
        if (sNSdk == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // The device is checked after the type, so an unsupported type reports ININ_FAILE even
        // when the file exists; a null or missing file also fails before anything is stored.
        if (device == null || !device.exists()) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        AppHolder.currentReader = sNSdk
        // Stored before init completes, so the values remain even if the reader later reports
        // failure.
        Constant.deviceFilePath = device.absolutePath
        Constant.baudrate = baudrate

        val context = contextWeakReference.get() ?: return
        // Uses the same success handling as the first overload: it sets initialized, installs the
        // upgrade relay and starts the MQTT and ping services, but it does not start the reset
        // timer.
        sNSdk?.initReaderWithDevice(
            context,
            SpManager.appid,
            device,
            baudrate,
            SpManager.serviceIp,
            SpManager.servicePort,
            object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    initialized = code == StatusCode.ININ_OK.code
                    initListener?.onResponse(code, msg)
                    if (initialized) {
                        try {
                            AutoUpgrader.getInstance().listener = ReadCardUpgraderListener(this@ReadCardManager)
                        } catch (e: Exception) {
                            LogUtils.e(e.message)
                        }



                        try {
                            if (OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")) {
                                Constant.isMqtt = true
                                context.startService(Intent(context, CshtMqttService::class.java))
                            } else {
                                Constant.isMqtt = false
                            }
                            if (Constant.pingNetIsOpen) {
                                context.startService(Intent(context, PingService::class.java))
                            } else {
                                context.stopService(Intent(context, PingService::class.java))
                            }
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        )
    }

    /**
     * Reads through an NFC Tag supplied by the caller.
     */
    @Synchronized
    override fun readCardStart(
        tag: Tag,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // In async result mode the local cache flag is switched off globally before each read, and
        // it stays off until buildOpenLocalCache sets it again.
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        val context = contextWeakReference.get() ?: return
        // Calls HttpManager's background download with the current context before each ID read, as
        // builder and buildNeedIdCardPhoto also do.
        HttpManager.init.downIdCardBg(context)
        sNSdk?.readCardTag(context, tag, readCardListener)
    }

    /**
     * Same flow as the Tag variant, but it hands the Intent to readCardIntent.
     */
    @Synchronized
    override fun readCardStart(
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        val context = contextWeakReference.get() ?: return
        HttpManager.init.downIdCardBg(context)
        sNSdk?.readCardIntent(context, intent, readCardListener)
    }

    /**
     * Starts continuous reading, which only the types listed below accept; single reads go through
     * readCardOnceStart instead.
     */
    @Synchronized
    override fun readCardStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        when (Constant.READCARD_TYPE) {
            ReadCardType.BLE, ReadCardType.USB, ReadCardType.USB_APDU, ReadCardType.USB_XZKJ, ReadCardType.USB_DK, ReadCardType.SERIALPORT, ReadCardType.UART_CK, ReadCardType.SAM_USB, ReadCardType.SAM_SERIALPORT, ReadCardType.SAM_SERIALPORT_L550, ReadCardType.SAM_202_USB, ReadCardType.SAM_202_SERIALPORT, ReadCardType.SAM_301_USB_NET, ReadCardType.SAM_301_SERIALPORT_NET, ReadCardType.SAM_USB_Multid, ReadCardType.SAM_SERIALPORT_Multid, ReadCardType.SERIALPORT_DK -> {
                val context = contextWeakReference.get() ?: return
                HttpManager.init.downIdCardBg(context)
                sNSdk?.readCard(context, readCardListener)
            }

            else -> {
                // Any other type, including the NFC and passport types, is refused with a failure
                // message, and the reader is not called.
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "当前读卡类型不支持循环读卡")
                return
            }
        }
    }

    /**
     * Passport read with a CAN number. Unlike the ID reads, it neither touches the local cache
     * flag nor starts the background download.
     */
    @Synchronized
    override fun readPassportStart(tag: Tag, canNumber: String, readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        val context = contextWeakReference.get() ?: return
        sNSdk?.readCardTagWithCan(context, tag, canNumber, readCardListener)
    }

    @Synchronized
    override fun readPassportStart(intent: Intent, canNumber: String, readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        val context = contextWeakReference.get() ?: return
        sNSdk?.readCardIntentWithCan(context, intent, canNumber, readCardListener)
    }

    /**
     * Passport read keyed by document number, birth date and expiry date; the strings are passed
     * to the reader unchanged.
     */
    @Synchronized
    override fun readPassportStart(
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        val context = contextWeakReference.get() ?: return
        sNSdk?.readCardTagWithMrz(
            context,
            tag,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    @Synchronized
    override fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        val context = contextWeakReference.get() ?: return
        sNSdk?.readCardIntentWithMrz(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    /**
     * Single read on request. Its accepted list differs from readCardStart: it adds BLE_ZG_BJ and
     * BLE_FX_YL and leaves out the serial, DK and plain SAM_USB types.
     */
    @Synchronized
    override fun readCardOnceStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.isOpenLocalCache = false
        }
        when (Constant.READCARD_TYPE) {
            ReadCardType.BLE, ReadCardType.BLE_ZG_BJ, ReadCardType.BLE_FX_YL, ReadCardType.USB, ReadCardType.USB_XZKJ, ReadCardType.USB_APDU, ReadCardType.SAM_202_USB, ReadCardType.SAM_301_USB_NET -> {
                val context = contextWeakReference.get() ?: return
                HttpManager.init.downIdCardBg(context)
                // Uses readPassive rather than readCard.
                sNSdk?.readPassive(context, readCardListener)
            }

            else -> {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "当前读卡类型不支持单次读卡")
                return
            }
        }
    }

    /**
     * Removes the first pool entry whose ip and port both match. No match, or an exception, leaves
     * the pool as it is and still returns this builder.
     */
    override fun buildRemoveIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        try {
            val bean = SocketManager.ipPool.firstOrNull { it.ip == ip && it.port == port }
            if (bean != null) {
                SocketManager.ipPool.remove(bean)
            }
            return this
        } catch (e: Exception) {
        }
        return this
    }

    /**
     * Stores the id and key for later init calls, and hands appsecret to buildSM4Key, which also
     * clears the cached token.
     */
    override fun buildAppId(appid: String, appkey: String, appsecret: String): ReadSettingBuilder {
        Constant.APPID = appid
        SpManager.appid = appid
        SpManager.appkey = appkey
        buildSM4Key(appsecret)
        return this
    }

    override fun buildCameraId(cameraId: Int, displayOrientation: Int): ReadSettingBuilder {
        Constant.cameraId = cameraId
        Constant.displayOrientation = displayOrientation
        return this
    }

    /**
     * Ends the builder chain by returning the shared singleton.
     */
    override fun buildCreate(): ReadCardOutMethod {
        return readCardManager
    }

    override fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder {
        Constant.decodeImageType = decodeImageType
        return this
    }

    override fun buildDelIdCardPhotoWhiteBg(isDel: Boolean): ReadSettingBuilder {
        Constant.isDelIdCardPhotoWhiteBg = isDel
        return this
    }

    /**
     * Replaces the whole set, so calling it with no arguments leaves Constant.enableCardScanType
     * empty.
     */
    override fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder {
        Constant.enableCardScanType.clear()
        if (elements.isNotEmpty()) {
            Constant.enableCardScanType.addAll(elements)
        }
        return this
    }

    /**
     * The native result is only logged. Constant.APPID is then reloaded from SpManager.appid, and
     * a thrown exception is logged rather than propagated.
     */
    override fun buildEncodeKey(encryptionKey: String): ReadSettingBuilder {
        try {
            val buildEncodeKey = NativeUtils.buildEncodeKey(encryptionKey)
            LogUtils.e("buildEncodeKey result: $buildEncodeKey")
            Constant.APPID = SpManager.appid
        } catch (e: Exception) {
            LogUtils.e("buildEncodeKey Error: ${e.message}")
        }
        return this
    }

    /**
     * An empty ip is ignored entirely, port included. Otherwise the address is kept in Constant
     * for this run and in SpManager for init, and it is registered as the main server.
     */
    override fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        if (ip.isNotEmpty()) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
            // 0 表示主地址
            SocketManager.addServer(ip, port, 0)
        }
        return this
    }

    /**
     * The token is cleared only when the mode actually changes, so repeating the same value keeps
     * it.
     */
    override fun buildIsAsynApiResult(isAsyn: Boolean): ReadSettingBuilder {
        if (Constant.isAsyn != isAsyn) {
            SpManager.token = ""
        }
        Constant.isAsyn = isAsyn
        return this
    }

    override fun buildIsNeedMoveCard(isMove: Boolean): ReadSettingBuilder {
        Constant.isNeedMoveCard = isMove
        return this
    }

    override fun buildIsOpenAllSector(isOpen: Boolean): ReadSettingBuilder {
        Constant.isOneReadAllCardData = isOpen
        return this
    }

    /**
     * Turning photos on also triggers the background download right away when a context is stored.
     */
    override fun buildNeedIdCardPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.isIdCardPhoto = isPhoto
        if (isPhoto) {
            contextWeakReference.get()?.let {
                HttpManager.init.downIdCardBg(it)
            }
        }
        return this
    }

    override fun buildNeedPassportPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.isPassportPhoto = isPhoto
        return this
    }

    override fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder {
        Constant.isOpenLocalCache = openLocalCache
        return this
    }

    /**
     * File logging is configured with the current context, which is null before builder or init
     * has run.
     */
    override fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder {
        LogUtils.isLogToFile(openLog, contextWeakReference.get())
        LogUtils.logPath = path
        SpManager.isLogSaveFile = openLog
        return this
    }

    override fun buildOpenSound(openSound: Boolean): ReadSettingBuilder {
        Constant.OPEN_VOICE = openSound
        return this
    }

    override fun buildPingNetHeartbeat(isOpen: Boolean, gapTime: Long): ReadSettingBuilder {
        Constant.pingNetIsOpen = isOpen
        // The gap has a floor of 30000, so 10000 becomes 30000 while 60000 stays 60000.
        Constant.pingNetGapTime = Math.max(30000L, gapTime)
        return this
    }

    /**
     * Takes minutes. Zero or less cancels the timer and stores 0. A positive value such as 180
     * becomes 10800 seconds, is persisted, and is passed to startTimeCount; if a loop is already
     * running, that call only logs, and the loop picks up the stored value on its next tick.
     */
    override fun buildReBootGatTime(gatTime: Long): ReadSettingBuilder {
        if (gatTime <= 0L) {
            rebootIntervalSeconds = 0L
            Constant.count = 0L
            jobReBoot?.cancel()
            SpManager.reBootGatTime = 0L
        } else {
            // 分钟换算为秒
            rebootIntervalSeconds = gatTime * 60L
            SpManager.reBootGatTime = rebootIntervalSeconds
            startTimeCount()
        }
        return this
    }

    override fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder {
        Constant.READCARD_TYPE = readCardType
        return this
    }

    override fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder {
        Constant.resultRepeatIdCard = resultRepeatIdCard
        return this
    }

    override fun buildSAMCode(samCode: ByteArray): ReadSettingBuilder {
        Constant.samCode = samCode
        return this
    }

    /**
     * Accepts the key as 16 plain characters or 32 hex digits and passes it to the native layer as
     * space-separated byte pairs; any other length clears the key. The token is reset afterwards,
     * but the empty-string path returns before that.
     */
    override fun buildSM4Key(keyHex: String): ReadSettingBuilder {
        if (keyHex.isEmpty()) {
            NativeUtils.setKey(null, null)
            return this
        }
        when (keyHex.length) {
            16 -> {
                // 16 位明文密钥先转为十六进制
                val hex = BytesUtils.bytesToHexString(keyHex.toByteArray(Charsets.UTF_8))
                // For ASCII input, each character gives two hex digits, so 16 characters yield 32
                // digits that windowed(2, 2) splits into 16 space-separated pairs.
                NativeUtils.setKey(hex.windowed(2, 2).joinToString(" "), null)
            }

            32 -> {
                // A 32-digit key is split straight into pairs; for example, 00112233 becomes 00 11
                // 22 33.
                NativeUtils.setKey(keyHex.windowed(2, 2).joinToString(" "), null)
            }

            else -> {
                NativeUtils.setKey(null, null)
            }
        }
        SpManager.token = ""
        return this
    }

    /**
     * An empty path is ignored, baud rate included.
     */
    override fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder {
        if (deviceFilePath.isNotEmpty()) {
            Constant.deviceFilePath = deviceFilePath
            Constant.baudrate = baudrate
        }
        return this
    }

    override fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // 1 表示备用地址
        SocketManager.addServer(ip, port, 1)
        return this
    }

    /**
     * Kept in Constant and also passed to the native layer.
     */
    override fun buildUserKeyType(userKey: String, userType: String): ReadSettingBuilder {
        Constant.userKey = userKey
        Constant.userType = userType
        NativeUtils.buildUserKeyType(userKey, userType)
        return this
    }

    override fun readCardType(): ReadCardType = Constant.READCARD_TYPE

    override fun readCardDeviceid(): String = Constant.SNH

    override fun readFirmwareVersion(): String = Constant.firmwareVersion

    /**
     * Clears every pending main-handler post, including a delayed upgrade completion from
     * ReadCardUpgraderListener, before stopping the reader.
     */
    @Synchronized
    override fun readCardStop() {
        mainHandler.removeCallbacksAndMessages(null)
        sNSdk?.readCardStop()
    }

    /**
     * Stops the services started at init, releases the reader and closes logging. The MQTT service
     * is stopped only when IotUtils exists, while the ping service is always stopped when a
     * context is available.
     */
    @Synchronized
    override fun readCardReleaseDestory() {
        val context = contextWeakReference.get()
        context?.let {
            if (OAIDManager.init.isClassExists("com.vallerex.jni.IotUtils")) {
                Constant.isMqtt = true
                context.stopService(Intent(context, CshtMqttService::class.java))
            } else {
                Constant.isMqtt = false
            }
            context.stopService(Intent(context, PingService::class.java))
        }
        sNSdk?.readCardReleaseDestory()
        LogUtils.close()
    }

    /**
     * Resets the timer counter and closes the reader on demand, the same action the timer takes;
     * exceptions are ignored.
     */
    override fun reBoot() {
        try {
            Constant.count = 0
            sNSdk?.closeReader()
        } catch (e: Exception) {

        }
    }

    /**
     * Starts the once-per-second loop that closes the reader whenever the counter reaches the
     * interval. A zero or negative interval cancels instead, and a second call while the loop runs
     * only logs.
     */
    fun startTimeCount() {
        if (rebootIntervalSeconds <= 0) {
            Constant.count = 0
            jobReBoot?.cancel()
            return
        }
        if (rebootRunning) {
            LogUtils.e("====================================================")
            LogUtils.e("====================执行复位已开启，周期 ${rebootIntervalSeconds / 60} 分钟")
            LogUtils.e("====================================================")
            return
        }
        // Set before launching, so a second caller sees the loop as running at once.
        rebootRunning = true
        Constant.count = 0L
        // The onError and onFinally callbacks both clear rebootRunning, so a later startTimeCount
        // can launch the loop again.
        jobReBoot = RxLifeScope().launch(block = {
            withContext(Dispatchers.IO) {
                // Runs only for USB and USB_PASSPORT. Switching to another type ends the loop at
                // its next check, and onFinally then clears rebootRunning so the timer can be
                // started again.
                while (rebootRunning && (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.USB_PASSPORT.codeType)) {
                    // 每次循环都读取最新的重启时间
                    rebootIntervalSeconds = SpManager.reBootGatTime

                    // 时间不大于 0 时停止计时
                    if (rebootIntervalSeconds <= 0) {
                        // Clearing rebootRunning makes the while condition false, so continue ends
                        // the loop.
                        Constant.count = 0
                        rebootRunning = false
                        jobReBoot?.cancel()
                        continue
                    }

                    // 睡眠 1 秒
                    delay(1000)
                    // Constant.count counts seconds in this loop; reBoot, buildReBootGatTime and
                    // each reset set it back to zero.
                    Constant.count++

                    // 检查是否到达重启时间
                    if (Constant.count >= rebootIntervalSeconds && Constant.OPEN_USB) {
                        Constant.count = 0
                        LogUtils.e("====================================================")
                        LogUtils.e("====================开始执行复位======================")
                        LogUtils.e("====================================================")
                        sNSdk?.closeReader()
                    }
                }
            }
        }, onError = { error ->
            rebootRunning = false
            LogUtils.e(error.message)
        }, onStart = {
            LogUtils.e("====================================================")
            LogUtils.e("====================开启执行复位，周期 ${rebootIntervalSeconds / 60} 分钟")
            LogUtils.e("====================================================")
        }, onFinally = {
            rebootRunning = false
            LogUtils.e("====================================================")
            LogUtils.e("====================停止执行复位======================")
            LogUtils.e("====================================================")
        })
    }

    /**
     * Forwarded to the reader; when no reader exists, nothing happens and callBack is not called.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun changeBleName(
        name: String,
        callBack: (success: Boolean, code: String) -> Unit
    ) {
        sNSdk?.changeBleName(name, callBack)
    }

    override fun checkFP(fp: Byte, outTime: Long) {
        // The timeout has a floor of 3000, so 1000 becomes 3000 while 5000 stays 5000.
        sNSdk?.checkFP(fp, Math.max(outTime, 3000L))
    }

    override fun getBLEVoltage(callBack: (voltage: String) -> Unit) {
        sNSdk?.getBLEVoltage(callBack)
    }

    override fun autoUpgradeListener(upgraderListener: UpgraderListener) {
        this.upgraderListener = upgraderListener
    }

    override fun getNSdk(): NfcReader? {
        return sNSdk
    }

    /**
     * Selects the raw operation by type: 1 calls readPassiveWithIntent, 2 calls sendApduReadCard
     * and 3 calls sendApduRaw. Any other value does nothing and does not call the listener.
     */
    override fun M1Card(
        type: Int,
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        when (type) {
            1 -> {
                sNSdk?.readPassiveWithIntent(byteArray, readCardListener, intent)
            }

            2 -> {
                sNSdk?.sendApduReadCard(byteArray, readCardListener, intent)
            }

            3 -> {
                sNSdk?.sendApduRaw(byteArray, readCardListener, intent)
            }
        }
    }

    override fun M1Card(
        type: Int,
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        tag: Tag
    ) {
        // Wraps the Tag in an Intent under NfcAdapter.EXTRA_TAG, so the Intent-based overload
        // handles both cases.
        val nfcIntent = Intent().apply {
            putExtra(NfcAdapter.EXTRA_TAG, tag)
        }
        M1Card(type, byteArray, readCardListener, nfcIntent)
    }

    /**
     * Returns null when no reader is set, and also passes on any null the reader itself returns.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        return sNSdk?.sendAPDUWithReturn(apdu, outTime)
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
        sNSdk?.closeOrOpenAutoFindCard(open)
    }

    /**
     * Holds the process-wide context and the lazily created singleton.
     */
    companion object {

        /**
         * Only a call made while no context is stored saves the application context and sets up
         * MMKV and AppHolder. Later calls keep the first context but still trigger the download
         * and set the SDK version name.
         */
        @JvmStatic
        fun builder(context: Context): ReadSettingBuilder {
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(context.applicationContext)
                MmkvManager.init(context, false)
                AppHolder.contextRef = WeakReference(context.applicationContext)
            }
            HttpManager.init.downIdCardBg(context)
            Constant.SDK_VERSION_NAME = "4.2.7"
            return readCardManager
        }

        /**
         * Does the same context setup as builder, without the download or version, and also runs
         * ActivityUtils.init on every call.
         */
        @JvmStatic
        fun init(application: Application) {
            ActivityUtils.init(application)
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(application.applicationContext)
                MmkvManager.init(application, false)
                AppHolder.contextRef = WeakReference(application.applicationContext)
            }
        }

        /**
         * Weak reference to the application context; callers check get() for null before use.
         */
        var contextWeakReference: WeakReference<Context> = WeakReference(null)
        /**
         * Synchronized lazy creation yields one instance even when builder runs on several
         * threads.
         */
        private val readCardManagerLazy =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReadCardManager() }
        /**
         * Shared SecureRandom instance, typed as java.util.Random.
         */
        val RANDOM: Random = SecureRandom()
        private val readCardManager: ReadCardManager by readCardManagerLazy
    }

}
