/*
 * Drives a card reader attached to a serial port: it opens the device, runs each read cycle as a
 * task on an executor, and hands ID cards to a server over a socket in several stages. Shared
 * state ties the entry points together: ready is true while no cycle runs, so readCard and
 * readPassive start only when it is true and then clear it. readPaused skips the card search, and
 * listener, pendingTask, counters, dn, uuid and the sector fields carry one cycle's data. Control
 * runs from resetDevice to restartReading to cancelPending, whose task finds the card. Other card
 * types are decoded and reported on the spot, while ID cards go to a cache check or
 * SocketManager.connect. Server replies then move through onServerResponse and
 * processSocketDataStage3 into sector reads in onSectorRead. Failures either retry the same card
 * through cancelPending(true) or start over through restartReading.
 */
package app.readcard.serial2

import android.content.Context
import android.os.SystemClock
import app.holder.AppHolder
import app.holder.NfcReader
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 串口读卡
 */
internal class SerialPortReadCard : ReadCardBase(), SocketDataListener {
    /**
     * Constant.READCARD_TYPE is a shared global, so whichever reader instance is constructed last
     * decides its value.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
    }

    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The address is stored only when both parts are given; an empty ip or a port of 0 leaves
        // the earlier Constant and SpManager values in place.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // Only the application context is kept, because the reader outlives any single screen that
        // starts it.
        this.context = context.applicationContext
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        CardReader.initStatus = 0
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // When the process cannot read or write the device node, it asks su to chmod it. It
            // goes on only if su exits with 0 and both permissions now hold.
            if (device.canRead() == false || device.canWrite() == false) {
                try {
                    // 无读写权限时通过 su 修改设备文件权限
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd =
                        "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if (su.waitFor() != 0 || device.canRead() == false || device.canWrite() == false) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // The wrapped exception is caught by the outer handler below, which reports
                    // ININ_FAILE, so every failure path ends in the same listener code.
                    throw Exception(e)
                }
            }
            // A null descriptor is the only open failure checked here; the input and output
            // streams are created only for a non-null one.
            CardReader.fileDescriptor =
                IotUtils.openSerialport(context, device.absolutePath, baudrate, 0)
            if (CardReader.fileDescriptor == null) {
                Constant.OPEN_SERIALPORT = false
                initListener.onResponse(StatusCode.ININ_FAILE.code)
            } else {
                // Both streams wrap the same descriptor, so closing either one affects the other;
                // readCardReleaseDestory closes both before releasing the descriptor.
                CardReader.inputStream =
                    FileInputStream(CardReader.fileDescriptor)
                CardReader.outputStream =
                    FileOutputStream(CardReader.fileDescriptor)
                LogUtils.e("串口初始化：====== 2 =======")
                // The rest of the setup runs on a GlobalScope coroutine, so this method returns
                // before it finishes. The listener is passed along, and this method itself only
                // ever reports failures.
                GlobalScope.launch {
                    SerialPortInit(context, initListener).initSerialPort()
                }
            }
        } catch (ex: Exception) {
            // This catches the su and open errors above and marks the port closed, so readPassive
            // and resetDevice will refuse to read.
            LogUtils.e("串口初始化失败：" + ex.message)
            Constant.OPEN_SERIALPORT = false
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * The lock covers only this method on this instance, so two readPassive calls cannot both pass
     * the ready check; readCard has no such lock.
     */
    @Synchronized
    override fun readPassive(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        NfcReader.NfcReaderDefaults.readPassive(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        // readPaused is set before the port check, so even a call that fails here makes the next
        // cycle skip the card search. It then goes straight to the cache check and the socket
        // phase.
        readPaused = true
        this.listener = readCardListener

        // This is the only entry point that checks the port before touching ready; readCard leaves
        // that to resetDevice, which reports SERIALPORT_DATA_ERROR instead.
        if (!Constant.OPEN_SERIALPORT) {
            LogUtils.i("readcard", "USB未连接")
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                "USB未正常连接"
            )
            return
        }
        // A false ready means a cycle is already running. The call has already replaced the
        // listener, so the running cycle reports to the new one, and no second cycle starts.
        if (!ready) {
            return
        }
        ready = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        resetDevice()
    }

    override fun readCard(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        NfcReader.NfcReaderDefaults.readCard(context, readCardListener)
        this.context = context.applicationContext
        this.listener = readCardListener
        if (!ready) {
            return
        }
        ready = false
        // Unlike readPassive, this clears readPaused, so the cycle includes the find-card exchange
        // with the reader board.
        readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        resetDevice()
    }

    /**
     * 重置读卡端，初始状态
     */
    override fun resetDevice() {
        // A true ready means reading was stopped, by readCardStop or
        // closeOrOpenAutoFindCard(false), so callers must clear ready before calling this.
        if (ready) {
            return
        }
        // readCardStop sets listener to null, so a stopped reader stays silent here even if ready
        // has been cleared.
        if (listener == null) {
            return
        }
        // During an upgrade only a status message is sent, and no cycle starts; the caller has to
        // call again once the upgrade is over.
        if (AutoUpgrader.getInstance().isUpgrading()) {
            notifyState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return;
        }
        LogUtils.i("readcard", "开启读卡")
        if (Constant.OPEN_SERIALPORT) {
            // 清空数据
            // Stops scanning, then drains up to 120 bytes so stale replies are not taken as the
            // answer to the next command.
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0.toLong(), ByteArray(120))
            notifyState(StatusCode.READCARD_READING.code, "读卡开启中")

            restartReading()
            return
        }
        notifyState(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
    }

    /**
     * This starts a fresh cycle. It clears the counters, dn and requestData here, and
     * cancelPending(false) also drops the sector data and restamps readStartTime.
     */
    override fun restartReading() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            if (ready) {
                return
            }
            socketTries = 0
            dn = ""
            requestData = ""
            findCardTries = 0
            cancelPending(false)
        } catch (ex: Exception) {
            // Any exception while resetting is reported, and the method calls itself again to
            // start over.
            LogUtils.e("readcard", "寻卡未知异常" + ex.message)
            notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            restartReading()
        }
    }

    /**
     * keepIc true means retry the same card. The sector fields, readStartTime and socketTries are
     * kept, and the task skips draining and searching and goes straight to the cache check and
     * socket connect. keepIc false begins a new cycle.
     */
    override fun cancelPending(keepIc: Boolean) {
        reading = false
        // Only one task is kept in pendingTask. The old one is interrupted before a new one is
        // submitted, and the socket is closed so the next attempt reconnects.
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }
        SocketManager.close()
        // With the port closed, this reports failure without submitting a task, so the cycle ends
        // here until a caller starts a new one.
        if (!Constant.OPEN_SERIALPORT) {
            notifyState(
                StatusCode.READCARD_FAILE.code,
                "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
            )
            return
        }
        if (!keepIc) {
            readStartTime = SystemClock.elapsedRealtime()
            sector3Data = null
            sector4Data = null
            sector5Data = null
            sector6Data = null
        }
        pendingTask = executor.submit {
            // ready is checked again inside the task because a stop can land between submission
            // and execution. While an upgrade runs, the task does nothing and reports nothing.
            if (ready) {
                return@submit
            } else if (!AutoUpgrader.getInstance().isUpgrading()) {
                try {
                    if (!keepIc) {
                        // 清空数据
                        LogUtils.i("readcard", "清除无效数据")
                        // Only fresh cycles drain the input; a keepIc retry leaves the buffer
                        // untouched.
                        IotUtils.readData(0.toLong(), ByteArray(120))
                        // With readPaused set, the whole search block is skipped and the task
                        // goes straight to the cache check and the socket phase.
                        if (!readPaused) {
                            try {
                                notifyState(
                                    StatusCode.FIND_CARD_START.code,
                                    StatusCode.FIND_CARD_START.msg
                                )
                                // The auto-scan command is sent, and the board's first answer must
                                // arrive in a 60-byte buffer.
                                IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                                // 发送寻卡指令
                                LogUtils.i("readcard", "发送寻卡指令")
                                var buff: ByteArray? = ByteArray(60)
                                // A return of 0 counts as a reply. A return of -1 also calls
                                // openReader on AppHolder.currentReader when MmkvManager.context
                                // still holds a reference. Any non-zero result nulls buff, which
                                // the loop below takes to mean no reply.
                                val ret = IotUtils.readData(1.toLong(), buff)
                                if (ret == -1) {
                                    LogUtils.i("readcard", "1")
                                    if (MmkvManager.context.get() != null)
                                        AppHolder.currentReader?.openReader()
                                    buff = null
                                } else if (ret != 0) {
                                    buff = null
                                }
                                // A null buffer resends the scan command and counts a try. A
                                // buffer that holds a reply leaves the loop with findCardTries
                                // reset to 0.
                                while (true) {
                                    if (buff == null) {
                                        // The first attempt plus six retries means seven find-card
                                        // commands before failing. findCardTries climbs to 6 and
                                        // the next null reply trips this check.
                                        if (findCardTries > 5) {
                                            notifyState(
                                                StatusCode.FIND_CARD_FAIL.code,
                                                StatusCode.FIND_CARD_FAIL.msg
                                            )
                                            notifyState(
                                                StatusCode.READCARD_FAILE.code,
                                                "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
                                            )
                                            restartReading()
                                            return@submit
                                        } else {
                                            findCardTries++
                                            IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                                            buff = ByteArray(60)
                                            val retTwo = IotUtils.readData(1.toLong(), buff)
                                            if (retTwo == -1) {
                                                LogUtils.i("readcard", "1")
                                                if (MmkvManager.context.get() != null)
                                                    AppHolder.currentReader?.openReader()
                                                buff = null
                                            } else if (retTwo != 0) {
                                                buff = null
                                            }
                                            continue
                                        }
                                    } else {
                                        // 等读卡板初始化完成才允许读卡
                                        if (findCardTries > 3)
                                            // The message appears only when the reply came after
                                            // at least four retries, that is, when the board has
                                            // just come up.
                                            notifyState(StatusCode.READCARD_READING.code, "设备初始化完成")
                                        findCardTries = 0
                                        break
                                    }
                                }
                                // Only the first two bytes of the acknowledgement are compared
                                // with CMD_AutoScan_OK; any other answer restarts the whole cycle.
                                if (buff!![0] == LocalCmd.CMD_AutoScan_OK[0] && buff[1] == LocalCmd.CMD_AutoScan_OK[1]) {
                                    LogUtils.i("readcard", "寻卡中")
                                } else {
                                    restartReading()
                                    return@submit
                                }
                                buff = ByteArray(60)
                                // This second wait is for a card to be presented. It polls every
                                // 50 ms with no limit on tries and ends only on a valid reply, a
                                // true ready, or a closed port.
                                var ret1 = IotUtils.readData(5.toLong(), buff)
                                while (true) {
                                    // Only the first byte is checked here. The second byte of
                                    // CMD_AutoScan_ID_OK decides below whether this is an ID card
                                    // or another card type.
                                    if (ret1 != 0 || buff == null || buff[0] != LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                        if (ret1 == -2) {
                                            LogUtils.i("readcard", "3")
                                        } else if (ret1 == -1) {
                                            LogUtils.i("readcard", "2")
                                            if (MmkvManager.context.get() != null)
                                                AppHolder.currentReader?.openReader()
                                        }
                                        buff = null
                                        // This check lets readCardStop or
                                        // closeOrOpenAutoFindCard(false), which both set ready,
                                        // end the polling loop.
                                        if (ready) {
                                            return@submit
                                        } else if (!Constant.OPEN_SERIALPORT) {
                                            notifyState(
                                                StatusCode.FIND_CARD_FAIL.code,
                                                StatusCode.FIND_CARD_FAIL.msg
                                            )
                                            notifyState(
                                                StatusCode.READCARD_FAILE.code,
                                                "读卡失败" + StatusCode.USB_NODEVICE_CODE.code
                                            )
                                            restartReading()
                                            return@submit
                                        } else {
                                            // The port is still open and no card has answered yet,
                                            // so the loop waits and polls again.
                                            SystemClock.sleep(50)
                                            buff = ByteArray(60)
                                            ret1 = IotUtils.readData(5.toLong(), buff)
                                            continue
                                        }
                                    } else {
                                        LogUtils.i("readcard", "串口寻卡返回正常数据：")
                                        break
                                    }
                                }
                                // uuid and icCardType are cleared so that values from the previous
                                // card cannot reach the type probes or the cache comparison
                                // further down.
                                uuid = ""
                                icCardType = -1
                                // If the second byte matches, this is an ID card, whose data comes
                                // from the server. Otherwise the card type is probed and decoded
                                // locally.
                                if (buff!![1] == LocalCmd.CMD_AutoScan_ID_OK[1]) {
                                    var replyHex = BytesUtils.bytesToHexString(buff)
                                    // Each byte becomes two hex characters, so characters 6 to 22
                                    // are bytes 3 to 10, giving a 16-character uuid.
                                    uuid = replyHex.substring(6, 22)
                                    LogUtils.i("readcard", "寻卡成功")
                                    notifyState(
                                        StatusCode.FIND_CARD_SUCCESS.code,
                                        StatusCode.FIND_CARD_SUCCESS.msg
                                    )
                                    readStartTime = SystemClock.elapsedRealtime()
                                    // Characters 22 to 26 are bytes 11 and 12. Only when they read
                                    // "4040" is dn taken from characters 28 to 92, which is bytes
                                    // 14 to 45, or 32 bytes. That is the same length onReadSuccess
                                    // later extracts. Otherwise dn stays as restartReading left
                                    // it.
                                    val hexMessage = replyHex?.substring(22, 26)
                                    if (hexMessage == "4040") {
                                        dn = replyHex.substring(28, 92)
                                        val socketDnData = BytesUtils.hexStringToBytes(dn)
                                        // The -1 passed to socketCmd differs from the 0, 1 and 1
                                        // used by the later stages; the !! throws if no command is
                                        // built, and the catch below restarts.
                                        requestData = ReadCardUtils.socketCmd(-1, socketDnData)!!
                                        LogUtils.i("readcard", "dnData" + dn)
                                        LogUtils.i("readcard", "dnData" + requestData)
                                    }
                                } else {
                                    // Card-type probes run in a fixed order: green city pass, then
                                    // social security card, then M1. Each runs only if its type is
                                    // enabled and no earlier probe has set icCardType. Anything
                                    // still untyped becomes CARD_IC.
                                    notifyState(
                                        StatusCode.FIND_CARD_SUCCESS.code,
                                        StatusCode.FIND_CARD_SUCCESS.msg
                                    )
                                    if (ready) {
                                        return@submit
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && icCardType == -1) { // 绿城通
                                        IotUtils.writeData(LocalCmd.greenCityPass)
                                        var buffLct: ByteArray? = ByteArray(60)
                                        val ret1Lect = IotUtils.readData(1.toLong(), buffLct)
                                        if (ret1Lect == -1) {
                                            LogUtils.i("readcard", "1")
                                            if (MmkvManager.context.get() != null)
                                                AppHolder.currentReader?.openReader()
                                            buffLct = null
                                        } else if (ret1Lect != 0) {
                                            buffLct = null
                                        }
                                        if (buffLct != null) {
                                            // A reply is accepted only if it starts with bytes 21
                                            // and 0. uuid is then characters 24 to 40, bytes 12 to
                                            // 19. For example, a uuid of "1234660412345678" gives
                                            // luId "6604", which is a student card. Another code
                                            // starting with "66" is a normal card, and any other
                                            // code leaves the type at -1, so the next probe runs.
                                            if (buffLct.size > 20 && buffLct[0] == 21.toByte() && buffLct[1] == 0.toByte()) {
                                                val hexStr = BytesUtils.bytesToHexString(buffLct)
                                                uuid = hexStr.substring(24, 40)
                                                val luId = uuid.substring(4, 8)
                                                if (luId == "6604") {
                                                    icCardType = StatusCode.CARD_LCT_STUDENT.code
                                                } else if (luId == "6605") {
                                                    icCardType = StatusCode.CARD_LCT_OLD.code
                                                } else if( luId.startsWith("66")) {
                                                    icCardType = StatusCode.CARD_LCT_NORMAL.code
                                                }
                                            }
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && icCardType == -1) { // 社保卡
                                        IotUtils.writeData(LocalCmd.socialCardId)
                                        var buffSB: ByteArray? = ByteArray(60)
                                        val ret1SB = IotUtils.readData(1.toLong(), buffSB)
                                        if (ret1SB == -1) {
                                            LogUtils.i("readcard", "1")
                                            if (MmkvManager.context.get() != null)
                                                AppHolder.currentReader?.openReader()
                                            buffSB = null
                                        } else if (ret1SB != 0) {
                                            buffSB = null
                                        }
                                        if (buffSB != null) {
                                            // A reply starting with 20 and 0 marks a social
                                            // security card. Its uuid is characters 14 to 40,
                                            // which is bytes 7 to 19, or 26 hex characters.
                                            if (buffSB[0] == 20.toByte() && buffSB[1] == 0.toByte()) {
                                                icCardType = StatusCode.CARD_SB.code
                                                val hexStr = BytesUtils.bytesToHexString(buffSB)
                                                uuid = hexStr.substring(14,40)
                                            }
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && icCardType == -1) { // M1
                                        IotUtils.writeData(LocalCmd.m1CardNo)
                                        var buffM1: ByteArray? = ByteArray(60)
                                        val ret1M1 = IotUtils.readData(1.toLong(), buffM1)
                                        if (ret1M1 == -1) {
                                            LogUtils.i("readcard", "1")
                                            if (MmkvManager.context.get() != null)
                                                AppHolder.currentReader?.openReader()
                                            buffM1 = null
                                        } else if (ret1M1 != 0) {
                                            buffM1 = null
                                        }
                                        if (buffM1 != null) {
                                            // M1 is accepted when both of the first two reply
                                            // bytes are non-zero. The uuid joins the first 8 bytes
                                            // of the find-card reply and the first 8 bytes of the
                                            // M1 reply with a comma.
                                            if (buffM1[0] != 0.toByte() && buffM1[1] != 0.toByte()) {
                                                // 是M1
                                                icCardType = StatusCode.CARD_M1.code
                                                val hexStr = BytesUtils.bytesToHexString(buff)
                                                uuid = hexStr.substring(0,16)
                                                val hexStr2 = BytesUtils.bytesToHexString(buffM1)
                                                uuid = uuid +","+ hexStr2.substring(0, 16)
                                            }
                                        }
                                    }
                                    if (icCardType == -1) {
                                        icCardType = StatusCode.CARD_IC.code
                                        // 按返回的长度字节截取UID
                                        val hexStr = BytesUtils.bytesToHexString(buff)
                                        // Byte 2 of the find-card reply gives the UID length. For
                                        // example, "04" gives count 4, so the uuid is characters 6
                                        // to 14, which is 4 bytes.
                                        val count = BytesUtils.hexToDec(hexStr.substring(4, 6))
                                        uuid = hexStr.substring(6, count * 2 + 6)
                                    }
                                    // Success for these card types goes to the handler as
                                    // MSG_IC_CARD_SUCCESS. Whether or not it was reported, the
                                    // cycle restarts after 50 ms, so the reader looks for the next
                                    // card.
                                    if (icCardType != -1 && uuid.isNotEmpty() ) {
                                        onReadFinished()
                                        notifyState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                    }
                                    SystemClock.sleep(50)
                                    restartReading()
                                    return@submit
                                }
                            } catch (e1: Exception) {
                                // Any exception during the search or decoding is reported and
                                // restarts the cycle; an example is a substring that runs past the
                                // end of the hex string.
                                notifyState(
                                    StatusCode.READCARD_FAILE.code,
                                    "未识别卡类型，解码失败" + e1.toString()
                                )
                                restartReading()
                                return@submit
                            }
                        }

                        LogUtils.i("readcard", "寻卡成功");
                        notifyState(StatusCode.READCARD_START.code, "读卡中...")
                    }

                    // On a cache hit, a previous ID result with the same uuid is replayed without
                    // the server. distime counts from readStartTime, which is restamped when the
                    // ID card is found. A null idCardData never matches.
                    if (Constant.isOpenLocalCache) {
                        // 是否本地缓存数据
                        if (idCardData?.uuid == uuid) {
                            idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                            notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                            handler.sendEmptyMessage(MSG_READ_IDCARD)
                            onReadFinished()
                            restartReading()
                            return@submit
                        }
                    }
                    // The old result is dropped before the server round trip, so a failed read
                    // cannot be answered from a stale cache.
                    idCardData = null
                    // socketTries is reset only by restartReading. Retries through
                    // cancelPending(true) add up, allowing four connections per cycle before the
                    // failure is reported.
                    if (socketTries > 3) {
                        LogUtils.e("readcard", "任务失败")
                        notifyState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        restartReading()
                        return@submit
                    }
                    socketTries++
                    LogUtils.e("readcard", "socket开启")
                    // This is the task's last step. It registers this object as the
                    // SocketDataListener, and the remaining stages run in the callbacks below.
                    SocketManager.connect(this)
                } catch (ex2: Exception) {
                    notifyState(StatusCode.READCARD_FAILE.code, "未知异常" + ex2.message)
                    LogUtils.e("readcard", "未知异常" + ex2.message)
                    restartReading()
                }
            }
        }
    }

    /**
     * When called on this reader, it reports the port failure and fully stops reading. ready
     * becomes true, so any running find loop leaves at its next ready check.
     */
    override fun openReader() {
        notifyState(
            StatusCode.READCARD_FAILE.code,
            "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
        )
        readCardStop()
    }

    /**
     * 串口开启或关闭寻卡
     *
     * @param open 开启为true
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        // With the port closed, both switching on and switching off are ignored.
        if (!Constant.OPEN_SERIALPORT) {
            return
        }
        // Clearing ready and readPaused lets resetDevice start a full cycle with card search, but
        // it still needs a listener left from an earlier read call.
        if (open) {
            ready = false
            readPaused = false
            // 自动寻卡
            resetDevice()
        } else {
            // 清空寻卡
            ready = true
            readPaused = true
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0.toLong(), ByteArray(120))
        }
    }

    /**
     * Sector reads are accepted only while reading is true. processSocketDataStage3 sets it;
     * cancelPending, readCardStop and a failed sector read clear it.
     */
    override fun onSectorRead(sector: Int) {
        if (!reading) {
            return
        }

        // Sectors 5 and 6 drain leftover bytes before their command is sent.
        if (sector > 4) {
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0.toLong(), ByteArray(120))
        }
        // The command comes from CMD_USB_READ at the sector number. Only sectors 3 to 6 are kept;
        // other numbers are sent but their reply is discarded.
        val sectorData = LocalCmd.CMD_USB_READ[sector]
        val data = ReadCardUtils.localCmdSerialPort(0, sector, sectorData)
        when(sector) {
           3 ->  sector3Data=data
           4 ->  sector4Data=data
           5 ->  sector5Data=data
           6 ->  sector6Data=data
        }
        // A null reply has already overwritten that sector's field. The retry through
        // cancelPending(true) keeps the other sectors and reconnects to the server.
        if (data  == null) {
            reading = false
            notifyState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * This is the second stage. Eight bytes from the server reply, at offsets 10 to 17, are
     * appended to the sector 1 command and sent to the reader. The reader's answer is then
     * forwarded to the server.
     */
    override fun onServerResponse(rep: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================");
        try {
            val sectorData = LocalCmd.CMD_USB_READ[1]
            val byteArrays = rep?.data
            LogUtils.i(logTag, "byteArrays： " + BytesUtils.bytesToHexString(byteArrays))
            val sData = ByteArray(8)
            // A null rep or data shorter than 18 bytes makes arraycopy throw. The catch at the end
            // of this method then retries the same card.
            System.arraycopy(byteArrays, 10, sData, 0, 8)
            val localCmd = sectorData + sData
            // A null result means the reader rejected the command or did not answer, so the same
            // card is retried without being found again.
            val cmdData = ReadCardUtils.localCmdSerialPort(0, 1, localCmd)
            if (cmdData == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // Stage marker 1 wraps the reader's answer; the !! throws on a null command, and the
            // catch handles it.
            val socketDnCmd = ReadCardUtils.socketCmd(1, cmdData)
            SocketManager.sendMsg(socketDnCmd!!)
            // The method waits for the server reply with the marker shown, and a missing reply
            // counts as a failed decode.
            val socketData = SocketManager.readMsg("BBB2")
            if (socketData == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (socketData.success) {
                processSocketDataStage3(socketData);
            } else {
                // Token, busy and timeout errors retry the same card. Each retry connects again
                // and raises socketTries, so these errors also use up the four connections a cycle
                // allows.
                if (isTokenExpired(socketData.msg) ||
                    isBusy(socketData.msg) ||
                    isOutTime(socketData.msg)
                ) {
                    cancelPending(true)
                } else {
                    // 其它错误，退出当前模式
                    SocketManager.close()
                    // Any other server error closes the socket, reports the message and starts a
                    // fresh cycle with card search.
                    notifyState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，" + socketData.msg
                    )
                    restartReading()
                }
            }
        } catch (e: java.lang.Exception) {
            // 错误直接重来
            LogUtils.e("readcard", "---------------------------服务器解码异常:2");
            // Any exception, including the arraycopy and !! failures above, retries the same card.
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中");
            cancelPending(true);
        }
    }

    /**
     * This is the third stage, which works like onServerResponse but with the sector 2 command.
     * Its success is what lets the sector reads begin.
     */
    fun processSocketDataStage3(rep: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val sectorData = LocalCmd.CMD_USB_READ[2]
            val byteArrays = rep?.data;
            LogUtils.i(logTag, "byteArrays： " + BytesUtils.bytesToHexString(byteArrays))
            val sData = ByteArray(8)
            // As in stage two, a null rep or data shorter than 18 bytes throws here and leads to a
            // retry.
            System.arraycopy(byteArrays, 10, sData, 0, 8)
            val localCmd = sectorData + sData
            val data = ReadCardUtils.localCmdSerialPort(0, 2, localCmd)
            if (data == null) {
                notifyState(
                    StatusCode.READCARD_READING.code, "本地通信外部检查失败，重试中"
                            + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true);
                return;
            }
            // reading must be true before the sector reads start, or onSectorRead ignores every
            // call.
            reading = true
            // Constant.isOneReadAllCardData chooses between the two sector read strategies of the
            // base class.
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3");
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中");
            cancelPending(true);
        }
    }

    /**
     * readCardStop runs while OPEN_SERIALPORT is still true, so it can still send the close-scan
     * command. The flag is cleared afterwards, so the entry points refuse to read.
     * initReaderWithDevice must run again before the next read.
     */
    override fun readCardReleaseDestory() {
        readCardStop()
        Constant.OPEN_SERIALPORT = false
        CardReader.inputStream?.close()
        CardReader.outputStream?.close()
        // The streams are closed before the descriptor is handed to closeSerialport, and then it
        // is cleared so no later code reuses it.
        IotUtils.closeSerialport(CardReader.fileDescriptor)
        CardReader.fileDescriptor = null
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        // The close-scan command and the drain are skipped when the port is already marked closed.
        if (Constant.OPEN_SERIALPORT) {
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0.toLong(), ByteArray(120))
        }
        reading = false
        idCardData = null
        listener = null
        // ready becomes true and listener becomes null, so resetDevice, restartReading and the
        // task loops all stop. A new readCard or readPassive call is needed to resume.
        ready = true
        // The running task is interrupted, and the socket is closed so no server callback
        // continues the old cycle.
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }
        SocketManager.close()
        notifyState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * This reads sector 0 and takes bytes 2 to 33 of the reply as the 32-byte dn. An all-zero dn
     * counts as a failed read, and the same card is retried.
     */
    override fun onReadSuccess() {
        try {
            val sectorData = LocalCmd.CMD_USB_READ[0]
            val cmdData = ReadCardUtils.localCmdSerialPort(0, 0, sectorData)
            if (cmdData == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                cancelPending(true)
                return
            }
            val dataByte = ByteArray(32)
            System.arraycopy(cmdData, 2, dataByte, 0, 32)
            if (BytesUtils.isByteArrayAllZero(dataByte)) {
                notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                cancelPending(true)
                return
            }
            val hexString = BytesUtils.bytesToHexString(dataByte)
            // A dn that differs from the last one means a different card, so sectors 3 to 6 cached
            // under keepIc retries are discarded before the server request.
            if (hexString != dn) {
                sector3Data = null
                sector4Data = null
                sector5Data = null
                sector6Data = null
            }
            dn = hexString
            // Stage marker 0 builds the request, which sendRequestAndDecode in the base class
            // sends.
            val socketDnCmd = ReadCardUtils.socketCmd(0, cmdData)
            requestData = socketDnCmd!!
            LogUtils.i("readcard", "-------------------------socketDnCmd" + requestData)
            sendRequestAndDecode();
        } catch (e: java.lang.Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中");
            cancelPending(true)
        }
    }

    /**
     * In this class it is called after a locally decoded card is reported and after a cache hit;
     * the voice command is sent only when OPEN_VOICE is set.
     */
    override fun onReadFinished() {
        // 发送语音提示
        if (Constant.OPEN_VOICE) {
            IotUtils.writeData(LocalCmd.Cmd_voice)
        }
    }


}
