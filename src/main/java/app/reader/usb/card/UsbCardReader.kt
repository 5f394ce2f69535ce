/*
 * Drives a USB HID card reader: it searches for cards on an executor task, identifies IC-type
 * cards locally, sends UID cards through a staged server decode, and runs M1 block read, write and
 * password changes in coroutines. A read starts with readCard (continuous) or readPassive
 * (single-shot), which call startReading, then restartReading, then cancelPending(false).
 * cancelPending submits the search task. For a UID card, the task calls SocketManager.connect, and
 * the exchange continues through onReadSuccess, onServerResponse, handleStage3Response and
 * onSectorRead. The flags ready, readPaused and reading, and the dn, uuid, sector and socketTries
 * state from ReadCardBase, are shared between these callbacks and the executor thread. Any failure
 * in a stage calls cancelPending(true), which retries the same card.
 */
package app.reader.usb.card

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import app.holder.NfcReader
import app.holder.ReadCardBase
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**仅usb读卡器设备使用*/
class UsbCardReader(
) : ReadCardBase() {

    /**
     * Holds the move-card setting last sent to the board. It is written from caller threads and,
     * through restartReading, from the executor task. init sets it to true, so the first
     * restartReading sends a command only when Constant.isNeedMoveCard is false.
     */
    @Volatile
    var needMoveCard = false

    /**
     * Building any instance switches the global READCARD_TYPE to USB.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB
        needMoveCard = true
    }

    /**
     * When USB is open and the reader is not paused, this turns off the board's auto scan and
     * drains a 64-byte reply. It then needs a listener and no firmware upgrade in progress. It
     * resets findCardTries and calls restartReading, which does nothing while ready is true.
     */
    fun startReading() {
        if (Constant.OPEN_USB) {
            if (!readPaused) {
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
                UsbHidDevice.instance.usbReadMsg(64)
            }
        }
        // The USB commands above have already been sent by the time a missing listener stops the
        // start.
        listener ?: return
        // During an upgrade only a status message goes out, and no search task is submitted.
        if (AutoUpgrader.getInstance().isUpgrading()) {
            notifyState(
                StatusCode.READCARD_READING.code,
                "读卡板正在升级中，请稍后..."
            )
            return
        }
        notifyState(StatusCode.READCARD_READING.code, "开启读卡")
        findCardTries = 0
        restartReading()
    }

    /**获取dn码并发送给服务器*/
    override fun onReadSuccess() {
        try {
            val cmd: String?
            if (!TextUtils.isEmpty(dn) && dn.length == 64) {
                // On the cached path the socket payload is the two bytes 1, 1 followed by the 32
                // DN bytes.
                cmd = ReadCardUtils.socketCmd(0, byteArrayOf(1, 1) + BytesUtils.hexStringToBytes(dn))
            } else {
                val bytes = LocalCmd.CMD_USB_READ[0]
                val byteArray = ReadCardUtils.localCmdUsb(0, 0, bytes)
                if (byteArray == null) {
                    dn = ""
                    notifyState(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    cancelPending(true)
                    return
                }
                // This local dn shadows the field. Inside this branch, the field is reached only
                // through this.dn.
                val dn = ByteArray(32)
                // A board reply shorter than 34 bytes makes arraycopy throw. The catch below then
                // treats it as a retry of the same card.
                System.arraycopy(byteArray, 2, dn, 0, dn.size)
                // An all-zero DN counts as a failed read. dn is emptied so the retry queries
                // the board instead of reusing it.
                if (BytesUtils.isByteArrayAllZero(dn)) {
                    this.dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    cancelPending(true)
                    return
                }
                val dnHEX = BytesUtils.bytesToHexString(dn)
                // dn码变化后扇区缓存失效
                if (dnHEX != this.dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                this.dn = dnHEX
                LogUtils.i("readcard", "dn:${this.dn}")
                // On the board path, the socket command wraps the whole reply including its header
                // bytes, not just the 32 DN bytes.
                cmd = ReadCardUtils.socketCmd(0, byteArray)
            }
            // requestData holds the command for sendRequestAndDecode. restartReading clears it.
            requestData = cmd
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(
                StatusCode.READCARD_READING.code,
                "服务器解码失败:1，重试中"
            )
            cancelPending(true)
        }
    }

    /**处理服务器解码第二步返回的数据*/
    override fun onServerResponse(repSocketData: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================2==========================="
        )
        try {
            val bytes = LocalCmd.CMD_USB_READ[1]
            val bytes1 = repSocketData?.data
            val newByt = ByteArray(8)
            // A null reply, null data or data shorter than 18 bytes makes arraycopy throw, and the
            // catch turns that into a retry.
            System.arraycopy(bytes1, 10, newByt, 0, newByt.size)
            val usbSed = bytes + newByt
            val byteArray = ReadCardUtils.localCmdUsb(
                0,
                1,
                usbSed
            )
            if (byteArray == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            var data = ReadCardUtils.socketCmd(1, byteArray)
            // A null from socketCmd throws here and lands in the catch as a retry.
            SocketManager.sendMsg(data!!)
            val socketData = SocketManager.readMsg("BBB2")
            // A null from readMsg means no usable server reply, so the same card is retried.
            if (socketData == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
                cancelPending(true)
                return
            }
            if (!socketData.success) {
                // Token-expired, busy and timeout messages are treated as transient and retried
                // with the card kept. Any other server error ends this card's read.
                if (!socketData.msg.isTokenExpired() && !socketData.msg.isBusy()
                    && !socketData.msg.isOutTime()
                ) {
                    SocketManager.close()
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，${socketData.msg}"
                    )
                    // In continuous mode a new search starts. In single-shot mode, ready=true
                    // marks the reader idle so the next readPassive is accepted.
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                } else {
                    cancelPending(true)
                }
                return
            }
            handleStage3Response(socketData)
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:2"
            )
            notifyState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }

    /**复位读卡板，复位失败时释放USB并重新搜索设备*/
    override fun closeReader() {
        try {
            LogUtils.e("readcard", "读卡板复位-------->")
            if (AutoUpgrader.getInstance().isUpgrading()) {
                LogUtils.e("readcard", "读卡板正在升级中-------->")
                return
            }
            val writeUsb = UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_RESET)
            if (writeUsb == null) {//异常USB发送不成功 断开
                LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB")
                readCardStop()
                readCardReleaseDestory()
                // context is set by readPassive, readCard or initReaderNet. Before any of them
                // runs, rediscovery is skipped.
                if (context == null) return
                LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备")
                UsbHidDevice.instance.findDevice(context!!)
            } else {
                LogUtils.e("readcard", "发送完复位指令-------->")
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡板复位异常：${e.message}")
        }
    }

    /**
     * Opening clears ready and readPaused and starts continuous searching. Closing sets both
     * flags, which makes the search loop in cancelPending exit at its next check, and disables
     * auto scan on the board. Both branches read 64 bytes afterwards to consume the board's reply.
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_USB) {
            if (open) {
                ready = false
                readPaused = false
                startReading()
            } else {
                ready = true
                readPaused = true
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            }
            UsbHidDevice.instance.usbReadMsg(64)
        }
    }

    /**写卡*/
    override fun sendApduReadCard(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // This writes an M1 block through writeM1Card in a coroutine. Any exception is reported
        // twice, first as M1_ERROR and then as READCARD_FAILE.
        this.listener = readCardListener
        RxLifeScope().launch({
            writeM1Card(byteArray)
        }, {
            val msg = StatusCode.M1_ERROR.msg + it.message
            notifyState(StatusCode.M1_ERROR.code, msg)
            notifyState(StatusCode.READCARD_FAILE.code, "写卡异常：${it.message}")
        })
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // This changes an M1 key through changeM1Password, with the same two-step error report.
        this.listener = readCardListener
        RxLifeScope().launch({
            changeM1Password(byteArray)
        }, {
            notifyState(StatusCode.M1_ERROR.code, (StatusCode.M1_ERROR.msg + it.message))
            notifyState(StatusCode.READCARD_FAILE.code, "改密异常：${it.message}")
        })
    }

    override fun readPassiveWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // This reads an M1 block through readM1Card. The listener passed in also receives the
        // block data.
        this.listener = readCardListener
        RxLifeScope().launch({
            readM1Card(byteArray, readCardListener)
        }, {
            notifyState(StatusCode.M1_ERROR.code, (StatusCode.M1_ERROR.msg + it.message))
            notifyState(StatusCode.READCARD_FAILE.code, "读卡异常：${it.message}")
        })
    }

    /**读卡解码完成后的操作*/
    override fun onReadFinished() {
        // When voice is enabled, the voice command is sent once more if the first write returns
        // null. The second result is not checked.
        if (Constant.OPEN_VOICE) {
            if (UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice) == null) {
                UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_voice)
            }
        }
    }

    /**
     * This drops the cached card data and the listener, and sets OPEN_USB to false, so every
     * USB-guarded method stops or reports a USB failure. It then restarts and closes the USB
     * device and interrupts any running search task.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDevice.instance.restartUsb()
        UsbHidDevice.instance.closeUsb()
        if (pendingTask != null && (!pendingTask!!.isDone)) {
            pendingTask?.cancel(true)
        }
    }


    /**
     * reading=false stops onSectorRead, and ready=true ends the search loop. Unlike
     * readCardReleaseDestory, this leaves the USB connection open and only disables auto scan and
     * closes the socket.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        reading = false
        ready = true
        listener = null
        UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.instance.usbReadMsg(64)
        SocketManager.close()
        if (pendingTask != null && (!pendingTask!!.isDone)) {
            pendingTask?.cancel(true)
        }
    }

    /**发送透传APDU指令*/
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        if (isF4Hardware() && Constant.OPEN_USB) {
            return UsbHidDevice.instance.sendAPDUWithReturn(apdu, outTime)
        }
        return null
    }

    /**重新开始读卡*/
    override fun restartReading() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (ready) return
            requestData = ""
            socketTries = 0
            findCardTries = 0
            dn = ""
            if (needMoveCard != Constant.isNeedMoveCard) {
                needMoveCard = Constant.isNeedMoveCard
                sendMoveCard(Constant.isNeedMoveCard)
            }
            cancelPending(false)
        } catch (e: Exception) {
            // An exception is reported and followed by another call to restartReading.
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e("readcard", "寻卡未知异常${e.message}")
            restartReading()
        }

    }

    /**外部调用单次读卡*/
    @Synchronized
    override fun readPassive(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        // This single-shot entry also starts NfcReader.readCard. readPaused is set before the USB
        // check, so a failed call still leaves the reader in single-shot mode.
        NfcReader.readCard(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        readPaused = true
        listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "USB未正常连接"
            )
            return
        }
        // If a read is already active (ready false), the call only replaces the listener and
        // returns.
        if (!ready) return
        // Clearing dn forces onReadSuccess to ask the board for a fresh DN.
        dn = ""
        ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }

    /**连续读卡*/
    @Synchronized
    override fun readCard(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        // This continuous entry also starts NfcReader.readPassive.
        NfcReader.readPassive(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启读卡11")
        listener = readCardListener
        // Unlike readPassive, a missing USB connection returns here without notifying the
        // listener.
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        // A call while a read is active only swaps in the new listener.
        if (!ready) return
        ready = false
        readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }


    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is stored only when the ip is non-empty and the port is non-zero.
        // Otherwise the earlier Constant and SpManager values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        this.context = context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The stored token is cleared, so the next server exchange starts without one.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    /**
     * In single-shot mode, a final success or failure report marks the reader idle. In continuous
     * mode ready is left alone, so searching goes on.
     */
    override fun notifyState(code: Int, msg: String) {
        super.notifyState(code, msg)
        if (StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) {
            if (readPaused) {
                ready = true
            }
        }
    }

    /**
     * True means idle: no search task is wanted and readPassive may start a new read.
     */
    override fun isAvailable(): Boolean {
        return ready
    }


    /**发送开启或关闭移卡指令*/
    fun sendMoveCard(open: Boolean) {
        if (open) {
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.instance.usbWriteMsg(
                LocalCmd.CMD_Close_MOVEN_CARD,
                LocalCmd.CMD_Close_MOVEN_CARD.size
            )
        }
        UsbHidDevice.instance.usbReadOtherMsg()
    }

    /**
     * On F4 hardware with USB open, the APDU goes to the board with a timeout of 200. A null reply
     * becomes an empty array. Otherwise the base implementation handles it.
     */
    override fun transceive(data: ByteArray): ByteArray {
        if (isF4Hardware() && Constant.OPEN_USB) {
            return UsbHidDevice.instance.sendAPDUWithReturn(data, 200) ?: ByteArray(0)
        }
        return super.transceive(data)
    }

    /**取消当前任务并重新开始寻卡*/
    override fun cancelPending(keepCard: Boolean) {
        reading = false
        SocketManager.close()
        if (pendingTask != null && (!pendingTask!!.isDone)) {
            pendingTask?.cancel(true)
        }
        if (!Constant.OPEN_USB) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // keepCard=false means a fresh search, so the DN code, the timer and all sector caches are
        // cleared. keepCard=true is a retry of the same card and keeps them, so onReadSuccess can reuse
        // the 64-character dn and the sectors already read survive.
        if (!keepCard) {
            dn = ""
            readStartTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            sector6Data = null
        }
        pendingTask = executor.submit(Runnable {
            // This check runs when the task starts, so a stop or an upgrade that begins between
            // submit and run is honoured.
            if (ready || AutoUpgrader.getInstance().isUpgrading()) return@Runnable
            try {
                // Any pending board message is read and discarded before the first search command.
                UsbHidDevice.instance.usbReadOtherMsg()
                // In continuous mode the loop sends the UID command, then the IC command, about
                // every 50 ms. It ends when a reply starts with the matching two OK bytes, or when
                // ready becomes true.
                if (!readPaused) {
                    LogUtils.i("readcard", "发送寻卡指令")
                    notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    var bytes: ByteArray? = null
                    // 1：IC卡指令应答成功，2：UID指令应答成功
                    var cardType = 0
                    // With no card present this loop keeps polling. Only readCardStop,
                    // closeOrOpenAutoFindCard(false) or readCardReleaseDestory end it, by setting
                    // ready.
                    while (!ready) {
                        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                        var byteArray = UsbHidDevice.instance.usbReadUidMsg(64)
                        if (byteArray != null && byteArray.size > 2 && byteArray[0] == LocalCmd.Cmd_Uid_OK[0] && byteArray[1] == LocalCmd.Cmd_Uid_OK[1]) {
                            bytes = byteArray
                            cardType = 2
                            break
                        }

                        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_ic)
                        byteArray = UsbHidDevice.instance.usbReadMsg(64)
                        if (byteArray != null && byteArray.size > 2 && byteArray[0] == LocalCmd.Cmd_ic_OK[0] && byteArray[1] == LocalCmd.Cmd_ic_OK[1]) {
                            bytes = byteArray
                            cardType = 1
                            //读到IC卡
                            break
                        }
                        SystemClock.sleep(50)
                    }
                    // A stop during the loop ends the task without any report.
                    if (ready) return@Runnable
                    Constant.count = 0L
                    // IC cards are identified locally in a fixed order: LCT, bank, social
                    // security, M1, then generic IC. Each step runs only while icCardType is still
                    // -1. IC cards never reach the server decode.
                    if (cardType == 1) {
                        // Type and uuid are reset so nothing from the previous card is carried
                        // into this one.
                        icCardType = -1
                        uuid = ""
                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && (icCardType == -1)) {
                            //本地读市民卡信息
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.greenCityPass)
                            val byteArray = UsbHidDevice.instance.usbReadMsg(64)
                            if (byteArray != null && byteArray.size > 20 && byteArray[0] == 0x15.toByte() && byteArray[1] == 0x00.toByte()) {
                                val str = BytesUtils.bytesToHexString(byteArray)
                                // Hex characters 24..40 are reply bytes 12..19. The size > 20
                                // check keeps the hex string at least 42 characters long. If the
                                // subtype does not start with "66", icCardType stays -1, and a
                                // later match overwrites uuid.
                                uuid = str.subSequence(24, 40).toString()
                                // Example: if hex characters 24..40 are "12346604...", then
                                // characters 4..8 are "6604" and the type is CARD_LCT_STUDENT.
                                val cardType = uuid.subSequence(4, 8).toString()
                                when {
                                    cardType == "6604" -> icCardType =
                                        StatusCode.CARD_LCT_STUDENT.code

                                    cardType == "6605" -> icCardType =
                                        StatusCode.CARD_LCT_OLD.code

                                    cardType.startsWith("66") -> icCardType =
                                        StatusCode.CARD_LCT_NORMAL.code
                                }
                            }
                        }
                        // The bank probe runs only when pbocAppSelect returns a non-negative
                        // result. The certificate map and transaction detail are then serialized
                        // to JSON.
                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && (icCardType == -1)
                            && pbocUtil.pbocAppSelect() >= 0
                        ) {
                            val pbocCertificateNum = pbocUtil.pbocCertificateNum()
                            pbocCertificateNum.put("transDetail", pbocUtil.pbocGetTransDetail())
                            var temp2JsonStr = ""
                            try {
                                temp2JsonStr = JsonUtils.gson.toJson(pbocCertificateNum)
                            }catch (e:Exception){
                                LogUtils.e("JsonUtils" ,"数据解析错误： "+e.message)
                            }
                            // uuid holds the JSON text. If serialization failed it is empty,
                            // and the non-empty check below stops a success report.
                            if (pbocCertificateNum.isNotEmpty()) {
                                icCardType = StatusCode.CARD_BANK.code
                                uuid = temp2JsonStr
                            }
                        }
                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && (icCardType == -1)) {
                            //本地读取社保卡信息
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.socialCardId)
                            val byteArray = UsbHidDevice.instance.usbReadMsg(64)
                            if (byteArray != null && byteArray[0] == 0x14.toByte() && byteArray[1] == 0x00.toByte()) {
                                icCardType = StatusCode.CARD_SB.code
                                val hexString = BytesUtils.bytesToHexString(byteArray)
                                // Hex characters 14..40 are reply bytes 7..19, a 26-character
                                // uuid.
                                uuid = hexString.subSequence(14, 40).toString()
                            }
                        }
                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && (icCardType == -1)) {
                            //本地读M1卡信息
                            UsbHidDevice.instance.usbWriteMsg(LocalCmd.m1CardNo)
                            val ms = UsbHidDevice.instance.usbReadMsg(64)
                            // An M1 card needs both of the first two bytes of the reply to be
                            // non-zero. The uuid is then the first 7 bytes of the IC reply in hex,
                            // a comma, and the first 8 bytes of the M1 reply in hex: 14 plus 1
                            // plus 16 characters.
                            if (ms != null && ms[0] != 0.toByte() && ms[1] != 0.toByte()) {
                                icCardType = StatusCode.CARD_M1.code
                                uuid = BytesUtils.bytesToHexString(bytes).subSequence(0, 14).toString()
                                uuid = uuid + "," + BytesUtils.bytesToHexString(ms).subSequence(0, 16)
                                    .toString()
                            }
                        }
                        // For the generic IC fallback, reply byte 3 (hex characters 6..8) is a
                        // length N, and the uuid is the next N bytes. Example: byte 3 = 0x04 gives
                        // N = 4 and hex characters 8..16, which are bytes 4..7.
                        if (icCardType == -1){
                            icCardType = StatusCode.CARD_IC.code
                            val str = BytesUtils.bytesToHexString(bytes)
                            val len = BytesUtils.hexToDec(str.subSequence(6, 8).toString())
                            uuid = str.subSequence(8, 8+len*2).toString()
                        }
                        // The fallback always sets a type, so only an empty uuid (N = 0) skips the
                        // success report here.
                        if (icCardType != -1 && uuid.isNotEmpty()) {
                            val status = StatusCode.FIND_CARD_SUCCESS
                            notifyState(status.code, status.msg)
                            notifyState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            // MSG_IC_CARD_SUCCESS is sent to the handler after the success report.
                            // onReadFinished then plays the voice prompt if it is enabled.
                            handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                            onReadFinished()
                        }

                        SystemClock.sleep(50)
                        // In continuous mode an IC card ends this pass, and restartReading starts
                        // a fresh search after the 50 ms pause.
                        restartReading()
                        return@Runnable
                    } else if (cardType == 2) {
                        val uuid = ByteArray(8)
                        // The 8-byte UID follows the 2-byte header of the UID reply.
                        System.arraycopy(bytes, 2, uuid, 0, uuid.size)
                        this.uuid = BytesUtils.bytesToHexString(uuid)
                        LogUtils.i("readcard", "寻卡成功")
                        // readStartTime marks detection. The cache branch below uses it to compute
                        // distime.
                        readStartTime = SystemClock.elapsedRealtime()
                        val status = StatusCode.FIND_CARD_SUCCESS
                        notifyState(status.code, status.msg)
                    }
                } else {
                    notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                    var bytes = UsbHidDevice.instance.usbReadUidMsg(64)
                    if (bytes == null || bytes.size < 2 || bytes[0] != LocalCmd.Cmd_Uid_OK[0] || bytes[1] != LocalCmd.Cmd_Uid_OK[1]) {
                        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_Uid)
                        bytes = UsbHidDevice.instance.usbReadUidMsg(64)
                        if (bytes == null || bytes.size < 2 || bytes[0] != LocalCmd.Cmd_Uid_OK[0] || bytes[1] != LocalCmd.Cmd_Uid_OK[1]) {
                            icCardType = -1
                            uuid = ""
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && (icCardType == -1)) {
                                //本地读市民卡信息
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.greenCityPass)
                                val byteArray = UsbHidDevice.instance.usbReadMsg(64)
                                if (byteArray != null && byteArray.size > 20 && byteArray[0] == 0x15.toByte() && byteArray[1] == 0x00.toByte()) {
                                    val str = BytesUtils.bytesToHexString(byteArray)
                                    uuid = str.subSequence(24, 40).toString()
                                    val cardType = uuid.subSequence(4, 8).toString()
                                    when {
                                        cardType == "6604" -> icCardType =
                                            StatusCode.CARD_LCT_STUDENT.code

                                        cardType == "6605" -> icCardType =
                                            StatusCode.CARD_LCT_OLD.code

                                        cardType.startsWith("66") -> icCardType =
                                            StatusCode.CARD_LCT_NORMAL.code
                                    }
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && (icCardType == -1)
                                && pbocUtil.pbocAppSelect() >= 0
                            ) {
                                val pbocCertificateNum = pbocUtil.pbocCertificateNum()
                                pbocCertificateNum.put("transDetail", pbocUtil.pbocGetTransDetail())
                                var temp2JsonStr = ""
                                try {
                                    temp2JsonStr = JsonUtils.gson.toJson(pbocCertificateNum)
                                }catch (e:Exception){
                                    LogUtils.e("JsonUtils" ,"数据解析错误： "+e.message)
                                }
                                if (pbocCertificateNum.isNotEmpty()) {
                                    icCardType = StatusCode.CARD_BANK.code
                                    uuid = temp2JsonStr
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && (icCardType == -1)) {
                                //本地读取社保卡信息
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.socialCardId)
                                val byteArray = UsbHidDevice.instance.usbReadMsg(64)
                                if (byteArray != null && byteArray[0] == 0x14.toByte() && byteArray[1] == 0x00.toByte()) {
                                    icCardType = StatusCode.CARD_SB.code
                                    val hexString = BytesUtils.bytesToHexString(byteArray)
                                    uuid = hexString.subSequence(14, 40).toString()
                                }
                            }
                            // The IC command is the last local probe. A null reply leaves the type
                            // at -1, which is reported as a failure below.
                            if (icCardType == -1){
                                UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_ic)
                                val byteArray = UsbHidDevice.instance.usbReadMsg(64)
                                if (byteArray != null) {
                                    // An IC reply without the expected prefix ends the single-shot
                                    // read as failed. A null reply leaves icCardType at -1,
                                    // which fails below.
                                    if (byteArray[0] != LocalCmd.Cmd_ic_OK[0] || byteArray[1] != LocalCmd.Cmd_ic_OK[1]) {
                                        notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                        notifyState(StatusCode.READCARD_FAILE.code, "解码失败")
                                        ready = true
                                        return@Runnable
                                    }
                                    val status = StatusCode.FIND_CARD_SUCCESS
                                    notifyState(status.code, status.msg)
                                    val str = BytesUtils.bytesToHexString(byteArray)
                                    // This uses the same length-prefixed uuid extraction as the
                                    // continuous branch: byte 3 gives the count of uid bytes that
                                    // start at byte 4.
                                    val len = BytesUtils.hexToDec(str.subSequence(6, 8).toString())
                                    uuid = str.subSequence(8, 8+len*2).toString()
                                    icCardType = StatusCode.CARD_IC.code
                                }
                            }
                            if (icCardType != -1 && uuid.isNotEmpty()) {
                                notifyState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                onReadFinished()
                            } else {
                                notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyState(StatusCode.READCARD_FAILE.code, "解码失败")
                            }
                            // A single-shot read that reaches here does not search again until
                            // readPassive is called.
                            ready = true
                            return@Runnable
                        }
                    }
                    // The 8-byte UID is taken from whichever of the two UID replies succeeded,
                    // right after its 2-byte header.
                    val uuid = ByteArray(8)
                    System.arraycopy(bytes, 2, uuid, 0, uuid.size)
                    this.uuid = BytesUtils.bytesToHexString(uuid)
                    readStartTime = SystemClock.elapsedRealtime()
                    val status = StatusCode.FIND_CARD_SUCCESS
                    notifyState(status.code, status.msg)
                }
                // From here on both modes share the path for UID cards.
                notifyState(StatusCode.READCARD_START.code, "读卡中...")

                // With the local cache enabled, a card whose uuid matches the cached idCardData is
                // reported as decoded without contacting the server. distime is the time since
                // detection just above.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                    onReadFinished()
                    notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(MSG_READ_IDCARD)
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                    return@Runnable
                }
                // On a cache miss the old card data is dropped before the server decode fills it
                // again.
                idCardData = null
                // socketTries counts server connection attempts and is reset only by
                // restartReading, not by cancelPending(true). Retries of the same card therefore
                // accumulate: the checks at 0, 1, 2 and 3 connect, and the fifth pass reports
                // failure.
                if (socketTries > 3) {
                    //任务失败
                    LogUtils.i("readcard", "任务失败")
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                    return@Runnable
                }
                // The counter goes up before each connection attempt, so a fifth pass for the same
                // card reports failure.
                socketTries++
                LogUtils.i("readcard", "socket开启")
                // The server exchange continues asynchronously through onReadSuccess,
                // onServerResponse and handleStage3Response on this object.
                SocketManager.connect(this@UsbCardReader)
            } catch (e: Exception) {
                // An unexpected exception is reported, then either a new search starts (continuous
                // mode) or the reader is marked idle (single-shot mode).
                notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常${e.message}")
                if (!readPaused) {
                    restartReading()
                } else {
                    ready = true
                }
            }
        })
    }

    /**处理服务器解密响应 步骤 3*/
    fun handleStage3Response(
        rep: RepSocketData?,
    ) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        try {
            val bytes1 = LocalCmd.CMD_USB_READ[2]
            val bytes2 = rep?.data
            val newByt = ByteArray(8)
            // A null reply or one shorter than 18 bytes throws here and is retried through the
            // catch.
            System.arraycopy(bytes2, 10, newByt, 0, newByt.size)
            val usbSed = bytes1 + newByt
            val byteArray = ReadCardUtils.localCmdUsb(
                0,
                2,
                usbSed
            )
            if (byteArray == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            // onSectorRead returns at once unless this flag is set. cancelPending and readCardStop
            // clear it again.
            reading = true

            if (Constant.isOneReadAllCardData) {//一次性读卡
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e(
                "readcard",
                "---------------------------服务器解码异常:3"
            )
            notifyState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            cancelPending(true)
        }
    }

    /**
     * The sector number is used both as the index into CMD_USB_READ and as the stage argument to
     * localCmdUsb. Only sectors 3 to 6 have caches, and any other number is read but not stored.
     */
    override fun onSectorRead(sector: Int) {
        if (!reading) return
        val sectorCmd = LocalCmd.CMD_USB_READ[sector]
        val sectorData = ReadCardUtils.localCmdUsb(
            0,
            sector,
            sectorCmd
        )
        when (sector) {
            3 -> {
                sector3Data = sectorData
            }

            4 -> {
                sector4Data = sectorData
            }

            5 -> {
                sector5Data = sectorData
            }

            6 -> {
                sector6Data = sectorData
            }
        }
        // A failed sector stores null in its cache, stops reading and retries the same card.
        // Caches of sectors read earlier survive, because cancelPending(true) keeps them.
        if (sectorData == null) {
            reading = false
            notifyState(
                StatusCode.READCARD_READING.code,
                "扇区数据异常，重试中"
            )
            cancelPending(true)
        }
    }

    /**没有进行中的任务时重新开始读卡*/
    override fun resumeReading() {
        // Reading resumes only when no task is running, the reader is not idle and a listener is
        // set. Otherwise the call is ignored.
        if (pendingTask != null && (!pendingTask!!.isDone)) return//当前是否再执行任务中
        if (ready) return//是否连续读卡对象
        listener ?: return
        startReading()
    }

    /**
     * 	读Mifare 1的某块数据
     *  @param data ByteArray(密钥（8位）+要读的块号（1位））
     */
    suspend fun readM1Card(data: ByteArray, listener: ReadCardListener) {
        notifyState(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
        withContext(Dispatchers.IO) {
            if (data.size != 9) {
                notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            val cmdSB = byteArrayOf(0x21, data.first(), data.last())
            UsbHidDevice.instance.usbWriteMsg(cmdSB)
            var returnSb = UsbHidDevice.instance.usbReadMsg(64)
            // On a failed first reply, the first 8 bytes are used with authenticateKey and the
            // command is retried once. If authentication returns false, the method returns without
            // a READCARD_FAILE report of its own.
            if (returnSb == null || returnSb[0] != 0x21.toByte() || returnSb[1] != (0x00).toByte()) {
                val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                if (verifyRet) {
                    UsbHidDevice.instance.usbWriteMsg(cmdSB)
                    returnSb = UsbHidDevice.instance.usbReadMsg(64)
                    if (returnSb == null || returnSb[0] != 0x21.toByte() || returnSb[1] != (0x00).toByte()) {
                        notifyState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@withContext
                    }
                } else {
                    return@withContext
                }
            }
            val m1Data = returnSb.copyOfRange(2, 18)
            val message = BytesUtils.bytesToHexString(m1Data)
            notifyState(StatusCode.M1_READ_SUCCESS.code, message)
            // The block bytes are delivered to the listener on the handler's thread, after the hex
            // form was sent as status.
            handler.post {
                listener.onResultM1Data(m1Data)
            }
        }
    }

    /***
     * M1更改密码
     */
    suspend fun changeM1Password(data: ByteArray) {
        notifyState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
        withContext(Dispatchers.IO) {
            if (data.size != 14) {
                notifyState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }
            val cmdSB = byteArrayOf(0x23) + data.copyOfRange(0, 2)
            val writeCmdSb = cmdSB + data.copyOfRange(8, data.size)
            UsbHidDevice.instance.usbWriteMsg(writeCmdSb)
            val returnSb = UsbHidDevice.instance.usbReadMsg(64)
            if (returnSb == null || returnSb[0] != 0x23.toByte() || returnSb[1] != (0x00).toByte()) {
                val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                if (verifyRet) {
                    UsbHidDevice.instance.usbWriteMsg(writeCmdSb)
                    val readSb = UsbHidDevice.instance.usbReadMsg(64)
                    if (readSb == null || readSb[0] != 0x23.toByte() || readSb[1] != (0x00).toByte()) {
                        notifyState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                        notifyState(StatusCode.READCARD_FAILE.code, "改密失败")
                        return@withContext
                    }
                } else {
                    return@withContext
                }
            }
            notifyState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
            notifyState(StatusCode.READCARD_SUCCESS.code, "改密成功")
        }
    }

    /***
     * M1卡写入数据
     */
    suspend fun writeM1Card(data: ByteArray) {
        notifyState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
        withContext(Dispatchers.IO) {
            if (data.size in 10..25) {
                val cmdSB = byteArrayOf(0x22, data[0], data[8]) + data.copyOfRange(9, data.size)
                UsbHidDevice.instance.usbWriteMsg(cmdSB)
                val returnSb = UsbHidDevice.instance.usbReadMsg(64)
                if (returnSb == null || returnSb[0] != 0x22.toByte() || returnSb[1] != (0x00).toByte()) {
                    val verifyRet = authenticateKey(data.copyOfRange(0, 8))
                    if (verifyRet) {
                        UsbHidDevice.instance.usbWriteMsg(cmdSB)
                        val readSb = UsbHidDevice.instance.usbReadMsg(64)
                        if (readSb == null || readSb[0] != 0x22.toByte() || readSb[1] != (0x00).toByte()) {
                            notifyState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                            notifyState(StatusCode.READCARD_FAILE.code, "写卡失败")
                            return@withContext
                        }
                    } else {
                        return@withContext
                    }
                }
                notifyState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                notifyState(StatusCode.READCARD_SUCCESS.code, "写卡成功")
            } else {
                // Lengths outside 10..25 are reported as a local data error without touching USB.
                notifyState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                notifyState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
            }
        }
    }
}
