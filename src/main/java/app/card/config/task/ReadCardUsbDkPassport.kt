/*
 * Reads a passport through a USB HID reader. The CAN and MRZ entry points store the access data
 * and listener, and startReadTask then runs searchAndReadCard on the executor. That worker turns
 * on the reader's auto-find, polls until a card answers the application select with 9000, and
 * hands off to FindCardSuccessTask. startReading points UsbApduTransport at the same USB
 * connection, so transmit carries the APDUs for readPassportViaSocket. stopRequested, pendingTask
 * and uiHandler are shared by the worker thread, the 5000 ms watchdog, readCardStop and
 * readCardReleaseDestory, and every new search first cancels the previous task and watchdog.
 */
package app.card.config.task

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.card.config.CardConfig
import app.holder.AppHolder
import app.talvadex.readcard.TalvaDexReadCard
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.lang.ref.WeakReference

/**
 * @Description: 通过USB异步读卡
 */
class ReadCardUsbDkPassport : TalvaDexReadCard(), TalvaDexReadCard.ApduTransceiver {
    private val tag: String = "ReadCardUSBDKPassport"
    @Volatile
    var cardFound = false

    init {
        // Creating an instance sets the global reader type, so the last instance created decides
        // Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.USB_DK_PASSPORT
    }

    override fun startReading() {
        //给APDU传输通道设置USB连接和端点
        val transport = UsbApduTransport.instance
        val usbConnection = UsbHidDevicedk.instance.usbConnection
        val inEndpoint = UsbHidDevicedk.instance.mInUsbEndpoint
        val outEndpoint = UsbHidDevicedk.instance.mOutUsbEndpoint
        transport.connection = usbConnection
        transport.inEndpoint = inEndpoint
        transport.outEndpoint = outEndpoint
        // Passes this object as the ApduTransceiver, so the APDUs of that read go through transmit
        // and the transport set up above.
        readPassportViaSocket(this)
    }

    /**
     * Resets readStatus to 0 so the auto-find loop gets its full four tries. Any exception while
     * starting closes the socket and reports READCARD_FAILE with the unknown-error message and
     * code.
     */
    fun startReadTask() {
        try {
            stopRequested = false
            LogUtils.i(tag, "开启任务")
            if (stopRequested) return
            readStatus = 0
            searchAndReadCard(false)
        } catch (e: Exception) {
            SocketManager.close()
            notifyStatus(
                StatusCode.READCARD_FAILE.code,
                "${StatusCode.UNKONW_ERROR.msg}${StatusCode.UNKONW_ERROR.code}"
            )
        }
    }

    /**
     * Drops the cached passportData used by the local cache shortcut. Setting OPEN_USB to false
     * makes any later searchAndReadCard report a USB error and return until OPEN_USB is set again.
     */
    override fun readCardReleaseDestory() {
        passportData = null
        readCardListener = null
        Constant.OPEN_USB = false
        // cancel(true) interrupts a running search, which ends at its next interrupt check or
        // sleep.
        if (pendingTask != null && !pendingTask!!.isDone)
            pendingTask?.cancel(true)

        UsbHidDevicedk.instance.restartUsb()
        //关闭USB
        UsbHidDevicedk.instance.closeUsb()
    }

    override fun readCardStop() {
        super.readCardStop()
        uiHandler.removeCallbacksAndMessages(null)
        // The watchdog is removed before the flag is set, so a pending 5000 ms timer cannot report
        // a find failure after the stop. The worker loops see the flag at their next check and
        // return.
        stopRequested = true
        readCardListener = null
        // Sends AUTO_FIND_OFF, then reads back one reply of up to 64 bytes.
        UsbHidDevicedk.instance.usbWriteMsg(CardConfig.AUTO_FIND_OFF)
        UsbHidDevicedk.instance.usbReadMsg(64)

        // Closes the socket used by a network read and interrupts the pending task if it is still
        // running.
        SocketManager.close()
        if (pendingTask != null && !pendingTask!!.isDone)
            pendingTask?.cancel(true)
    }

    override fun transmit(byteArray: ByteArray, timeout: Int): ByteArray? {
        val transport = UsbApduTransport.instance
        // Wraps the command for the USB transport, exchanges it with a fixed wait of 200 and
        // returns the second element of the pair that transceive gives back.
        return transport.transceive(transport.wrapApdu(byteArray), 200).second
    }

    /**
     * Runs one search cycle. With isNetWork true, only the teardown, USB check and cache check
     * run: the submitted task skips its whole body, and startTime keeps its earlier value.
     */
    fun searchAndReadCard(isNetWork: Boolean) {
        //---先断开连接----//
        SocketManager.close()
        if (pendingTask != null && !pendingTask!!.isDone)
            pendingTask?.cancel(true)
        // An earlier search's 5000 ms watchdog would end this one.
        uiHandler.removeCallbacksAndMessages(null)

        if (!Constant.OPEN_USB) {
            notifyStatus(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备${StatusCode.USB_NOINTERFACE_CODE.code}"
            )
            return
        }

        if (!isNetWork) {
            startTime = SystemClock.elapsedRealtime()
        }


        //---开启本地缓存开关 mrz信息一样的情况下，直接返回-----//
        if (Constant.isOpenLocalCache && documentNumber == passportData?.documentNumber && dateOfBirth == passportData?.dateOfBirth && dateOfExpiry == passportData?.dateOfExpiry) {
            // Cache hit: the MRZ values equal those of the last passportData, so that result is
            // reported again with its duration measured from startTime. Setting stopRequested and
            // returning means no search task is submitted.
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            notifyStatus(
                StatusCode.READCARD_SUCCESS.code,
                StatusCode.READCARD_SUCCESS.msg
            )
            uiHandler.sendEmptyMessage(1001)
            stopRequested = true
            return;
        }

        // Clears the previous result before searching, so the cache shortcut cannot match stale
        // data while this search runs.
        passportData = null
        // pendingTask keeps the Future, so the next search, readCardStop or readCardReleaseDestory
        // can cancel it with an interrupt.
        pendingTask = executor.submit(Runnable {
            if (stopRequested) return@Runnable
            try {

                if (!isNetWork) {
                    UsbHidDevicedk.instance.usbReadOtherMsg()
                    //自动寻卡指令还未发送
                    notifyStatus(
                        StatusCode.FIND_CARD_START.code,
                        StatusCode.FIND_CARD_START.msg
                    )
                    var isSuccess = false
                    // Each try writes AUTO_FIND_ON and reads with timeout 200. A card is found
                    // when the hex reply starts with "0400649000". Otherwise it sleeps 100 ms and
                    // retries, giving up after the 4th failed try.
                    while (true) {
                        if (stopRequested) return@Runnable

                        // 先写入寻卡指令
                        UsbHidDevicedk.instance.usbWriteMsg(CardConfig.AUTO_FIND_ON)
                        // 然后尝试读取响应（设置超时）
                        val response = UsbHidDevicedk.instance.usbReadMsg(64, 200)
                        if (response != null) {
                            val str = BytesUtils.bytesToHexString(response)
                            // 检查是否找到卡
                            if (str.startsWith("0400649000")) {
                                isSuccess = true
                                break
                            }
                        }
                        // 短暂延迟后重试
                        readStatus++;
                        // Four failed tries add four 100 ms sleeps on top of the reads before the
                        // failure is reported.
                        Thread.sleep(100)
                        if (readStatus >= 4) {
                            isSuccess = false;
                            break
                        }
                    }
                    // Resets the counter so the next search again starts counting its tries from
                    // 0.
                    readStatus = 0;
                    if (!isSuccess) {
                        notifyStatus(
                            StatusCode.FIND_CARD_FAIL.code,
                            StatusCode.FIND_CARD_FAIL.msg
                        )
                        notifyStatus(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败，自动寻卡开启失败"
                        )
                        return@Runnable
                    }

                    LogUtils.i(
                        "readcard",
                        "开启自动寻卡，寻卡中"
                    )

                    // When the card need not be moved, MOVE_CARD_OFF is sent and its reply of up
                    // to 64 bytes is read back before polling starts.
                    if (!Constant.isNeedMoveCard) {
                        UsbHidDevicedk.instance.usbWriteMsg(CardConfig.MOVE_CARD_OFF)
                        UsbHidDevicedk.instance.usbReadMsg(64, 100)
                    }

                    //---------模拟芯片选卡流程-----------
                    var status1: Int = 0;
                    // status1 keeps the last reported card type. response1 is set only to the
                    // exact 9000 reply, and the watchdog checks both values.
                    var response1: ByteArray? = null;
                    // Watchdog on the UI handler: if no card has answered the select after 5000
                    // ms, it reports failure and sets stopRequested. That flag is the only way the
                    // do-while below exits without a "9000" reply, besides the cancel of a new
                    // search. readCardStop and a new search clear it with
                    // removeCallbacksAndMessages.
                    uiHandler.postDelayed({
                        //如果依然是搜寻状态未搜寻到卡，则停止读卡
                        if (status1 == 0 || response1 == null) {
                            notifyStatus(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            notifyStatus(
                                StatusCode.READCARD_FAILE.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            stopRequested = true
                        }
                    }, 5000)

                    // This select is sent to every card of type 1 or 2. A match needs the reply
                    // hex to equal 9000 exactly, so any other reply counts as a miss and polling
                    // continues.
                    var selectCodeApdu = BytesUtils.hexStringToBytes("00A4040C07A0000002471001")
                    do {
                        if (stopRequested || Thread.currentThread().isInterrupted) return@Runnable
                        // Each pass reads a frame with a wait of 100. Only status 0x63 with data
                        // counts as a card report; anything else clears response1 and loops again.
                        val (status, response) = UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                        if (status == null || status != 0x63.toByte() || response == null) {
                            response1 = null
                        } else {
                            // 响应首字节为卡类型，1或2时发送选择护照应用指令
                            val cardType = response[0]
                            // The type is recorded even when it is not 1 or 2. In that case the
                            // watchdog still fires, because response1 stays null.
                            status1 = cardType.toInt()
                            if (cardType == 0x02.toByte() || cardType == 0x01.toByte()) {
                                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(selectCodeApdu)
                                val selectResponse = UsbHidDevicedk.instance
                                    .usbReadDKMsg(64, 100).second
                                if (selectResponse != null && BytesUtils.bytesToHexString(selectResponse) == "9000") {
                                    response1 = selectResponse
                                    break
                                }
                            }
                        }
                    } while (response1 == null)

                    // The watchdog may fire between the break and this check. Then the failure it
                    // reported stands, and no read begins.
                    if (stopRequested) return@Runnable
                    Constant.count = 0;
                    onDataReceived(status1, response1)
                }
            } catch (e: InterruptedException) {
                // Cancelled by a new search or a stop: ends without a notice and leaves the
                // stop flag to them.
            } catch (e: Exception) {
                notifyStatus(
                    StatusCode.READCARD_FAILE.code,
                    "未知异常${e.message}"
                )
                stopRequested = true
            }
        })
    }


    /**
     * The type is not used. A non-empty response starts FindCardSuccessTask, and replacing
     * pendingTask lets a later stop cancel that task rather than the search that called it.
     */
    fun onDataReceived(type: Int, response: ByteArray?) {
        if (null == response || response.isEmpty()) return
        LogUtils.i(
            tag,
            "收到数据:${BytesUtils.bytesToHexString(response)}"
        )

        pendingTask = executor.submit(FindCardSuccessTask(this))
    }

    /**
     * The server address is stored in Constant and SpManager only when ip is non-empty and port is
     * non-zero; otherwise the saved values are kept. The appid and device id are then saved, and
     * the USB device is started with initListener.
     */
    override fun initReaderNet(
        context: Context, appid: String, ip: String,
        port: Int, initListener: InitListener
    ) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip;
            Constant.PORT = port;
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        // Only the application context is kept, and weakly, so AppHolder holds no Activity.
        AppHolder.contextRef = WeakReference(context.applicationContext)
        Constant.SNH = appid

        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.appid = appid
        UsbHidDevicedk.instance.initDevice(context, appid, initListener)
    }

    /**
     * Clears the MRZ fields and stores canNumber, so the read uses the CAN. Errors while starting
     * go straight to the passed listener rather than through notifyStatus.
     */
    override fun readCardIntentWithCan(
        context: Context,
        intent: Intent,
        canNumber: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithCan(context, intent, canNumber, readCardListener)
        try {
            AppHolder.contextRef = WeakReference(context.applicationContext)
            documentNumber = ""
            dateOfBirth = ""
            dateOfExpiry = ""
            this.canNumber = canNumber

            this.readCardListener = readCardListener
            startReadTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    /**
     * Stores the three MRZ values, which the cache shortcut compares with the last passportData,
     * and clears canNumber.
     */
    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithMrz(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        try {
            AppHolder.contextRef = WeakReference(context.applicationContext)
            documentNumber = documentNumberStr
            dateOfBirth = dateOfBirthStr
            dateOfExpiry = dateOfExpiryStr
            this.canNumber = ""

            this.readCardListener = readCardListener
            startReadTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }
}
