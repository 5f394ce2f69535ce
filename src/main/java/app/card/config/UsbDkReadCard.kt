/*
 * Runs repeated find-card and read cycles against a USB card reader on a background executor. It
 * classifies each card from the reader's reply, and for chip cards it relays an exchange between
 * the card and a socket server. startReading and restartReading reset the per-cycle counters and
 * call cancelPending, which submits a single task: find a card, try the local cache, otherwise
 * connect SocketManager with this object as its listener. The listener overrides onReadSuccess,
 * onServerResponse and handleDecodeStep each pass server data to the card as APDUs and return the
 * card's replies, after which sectors are read through onSectorRead. The shared flags ready,
 * readPaused and reading decide whether a new cycle may start, and failures mid-exchange retry
 * through cancelPending(true), which keeps the current card's dn.
 */
package app.card.config

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.holder.NfcReader.NfcReaderDefaults
import app.holder.ReadCardBase
import app.nfc.socialcard.SocialCardReader
import app.readcard.request.SocketManager
import upgrade.AutoUpgrader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class UsbDkReadCard() : ReadCardBase(), SocketDataListener {
    init {
        // Constant.READCARD_TYPE is global, so constructing this reader switches the global type
        // to USB_DK for every later reader of that constant.
        Constant.READCARD_TYPE = ReadCardType.USB_DK
    }
    fun startReading() {

        // Without a listener nothing is started and no state is reported, so the caller must set
        // listener first, as readCard does.
        if (listener == null) return
        notifyState(StatusCode.READCARD_READING.code, "")

        findCardTries = 0
        restartReading()
    }

    override fun restartReading() {
        LogUtils.i("readcard", "")
        try {
            // While ready is true (stopped or paused-and-finished) no new cycle is scheduled; this
            // is the check that lets readCardStop and notifyState end the loop.
            if (ready) return
            requestData = ""
            socketTries = 0
            findCardTries = 0
            // Clearing dn forces onReadSuccess to read the card's dn again instead of reusing the
            // previous card's value.
            dn = ""
            cancelPending(false)
        } catch (e: Exception) {
            notifyState(
                StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.code.toString() + ""
            )
            LogUtils.e("readcard", e.message.toString())
            // The failure is reported and then a fresh attempt is made by calling this method
            // again from inside its own handler.
            restartReading()
        }
    }

    /**
     * keepCard=false starts from card finding with a new timer and an empty dn; keepCard=true
     * skips finding and goes straight to the cache check and socket connection, keeping dn,
     * readStartTime and the cached sectors for the same card.
     */
    override fun cancelPending(keepCard: Boolean) {
        // onSectorRead checks reading before each command, so clearing it here stops a sector read
        // in progress.
        reading = false

        // Any existing server connection is closed before the new task opens its own, so only one
        // exchange is live at a time.
        SocketManager.close()

        // Only one pending task is kept: an unfinished earlier task is cancelled with interruption
        // before the next is submitted.
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }

        // With USB closed, failure is reported and no task is submitted, so the loop ends here
        // until USB is reopened and reading restarted.
        if (!Constant.OPEN_USB) {
            notifyState(StatusCode.READCARD_FAILE.code, StatusCode.USB_NOINTERFACE_CODE.code.toString() + "")
            return
        }

        if (!keepCard) {
            dn = ""
            readStartTime = SystemClock.elapsedRealtime()
        }

        pendingTask = executor.submit(object : Runnable {
            override fun run() {
                // Returning here ends the cycle without calling restartReading, so reading stays
                // stopped while ready is set or an upgrade is running.
                if (ready) return
                if (AutoUpgrader.getInstance().isUpgrading()) return
                try {
                    if (!keepCard) {
                        // A new card is expected, so sector data cached from the previous card is
                        // dropped.
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        sector6Data = null
                        UsbHidDevicedk.instance.usbReadOtherMsg()
                        notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

                      // Each pass sends AUTO_FIND_ON and waits for a reply; a non-null reply whose
                      // hex form passes the prefix check sets match and leaves the loop.
                      var match   =false
                        // 寻卡，最多尝试4次
                        while (true) {
                            if (ready) return
                            UsbHidDevicedk.instance.usbWriteMsg(CardConfig.AUTO_FIND_ON)
                            val byteResponse = UsbHidDevicedk.instance.usbReadMsg(64, 200)
                            if (byteResponse != null) {
                                if (BytesUtils.bytesToHexString(byteResponse)
                                        .startsWith("")
                                ) {
                                    match=true
                                    break
                                }
                            }
                            match=false
                            findCardTries++
                            Thread.sleep(100L)
                            // findCardTries goes 1, 2, 3, 4 on consecutive failures; at 4 the loop
                            // breaks with match false, after about 400 ms of sleeps plus the read
                            // waits.
                            if (findCardTries >= 4) {
                                break
                            }
                        }

                        // Resetting the counter here makes each find phase begin with a full set
                        // of tries.
                        findCardTries=0


                        if (match) {
                            LogUtils.i("readcard", "")
                            // When isNeedMoveCard is false, MOVE_CARD_OFF is sent and its reply is
                            // read and discarded so it is not taken as a card frame below.
                            if (!Constant.isNeedMoveCard) {
                                UsbHidDevicedk.instance.usbWriteMsg(CardConfig.MOVE_CARD_OFF)
                                UsbHidDevicedk.instance.usbReadMsg(64, 100)
                            }


                            // Polls until a frame whose first element is 0x63 arrives with a
                            // payload; other frames are ignored, and the loop leaves only through
                            // ready, a return or the break at its end.
                            while (true) {
                                if (ready) return
                                val usbMessage = UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                                if (usbMessage.first != null && usbMessage.first == 0x63.toByte()) {
                                    if (usbMessage.second != null) {
                                        val buffer = usbMessage.second
                                        // The first payload byte selects the branch: 0x01, 0x04,
                                        // or 0x02; a value outside these skips every branch and
                                        // goes straight to the shared tail below with the current
                                        // uuid.
                                        val type = buffer!![0]
                                        LogUtils.i("readcard", "" + BytesUtils.bytesToHexString(buffer))
                                        if (type == 0x01.toByte()) {
                                            //设置未知卡类型
                                            icCardType = -1
                                            // When social-card scanning is enabled, a command is
                                            // pushed and SocialCardReader judges the reply; on
                                            // success the uuid is the hex of the last 13 bytes of
                                            // the find frame, for example bytes 7 to 19 of a
                                            // 20-byte buffer, giving 26 hex characters.
                                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                                                //判断是否是社保卡
                                                UsbHidDevicedk.instance
                                                    .usbWriteMsg(
                                                        UsbHidDevicedk.instance.pushDataFormat(
                                                            BytesUtils.hexStringToBytes("")
                                                        )
                                                    )
                                                val usbMessage = UsbHidDevicedk.instance.usbReadDKMsg(64)

                                                if (SocialCardReader.isResponseOk(usbMessage.second)) {
                                                    notifyState(
                                                        StatusCode.FIND_CARD_SUCCESS.code,
                                                        StatusCode.FIND_CARD_SUCCESS.msg
                                                    )
                                                    uuid =
                                                        BytesUtils.bytesToHexString(
                                                            buffer.copyOfRange(buffer.size - 13, buffer.size)
                                                        )
                                                    icCardType =StatusCode.CARD_SB.code
                                                    // icCardType was just set, so in practice this
                                                    // depends only on uuid being non-empty.
                                                    if (icCardType != -1 && uuid.isNotEmpty()){
                                                        notifyState(
                                                            StatusCode.READCARD_SUCCESS.code,
                                                            "其他类型卡类型，解码完成"
                                                        )
                                                        // The result goes to the handler as an IC-card
                                                        // success, and a new cycle begins without any server
                                                        // exchange.
                                                        handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                                        if (Constant.OPEN_VOICE) {
                                                        }
                                                    }
                                                    restartReading()
                                                    return
                                                }

                                            }

                                            // 判断LCT卡
                                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                                notifyState(
                                                    StatusCode.FIND_CARD_SUCCESS.code,
                                                    StatusCode.FIND_CARD_SUCCESS.msg
                                                )
                                                UsbHidDevicedk.instance
                                                    .usbWriteMsg(UsbHidDevicedk.instance.pushDataFormat(byteArrayOf()))
                                                val resBytes = UsbHidDevicedk.instance.usbReadDKMsg(64)
                                                if (resBytes.first == null || resBytes.second == null) {
                                                    notifyState(
                                                        StatusCode.READCARD_FAILE.code,
                                                        StatusCode.READCARD_FAILE.msg
                                                    )
                                                    restartReading()
                                                    return
                                                }
                                                // At least 20 bytes are required so that
                                                // copyOfRange(8, 16) below is in range.
                                                if (resBytes.second!!.size < 20) {
                                                    notifyState(
                                                        StatusCode.READCARD_FAILE.code,
                                                        StatusCode.READCARD_FAILE.msg
                                                    )
                                                    restartReading()
                                                    return
                                                }
                                                // uuid is the hex of bytes 8 to 15, 16 characters;
                                                // typeStr is characters 4 to 7, that is bytes 10 and
                                                // 11.
                                                uuid = BytesUtils.bytesToHexString(resBytes.second!!.copyOfRange(8, 16))
                                                val typeStr = uuid.subSequence(4,8).toString()
                                                // For example, uuid "0000660412345678" gives typeStr
                                                // "6604" (student) and "6605" gives old; any other
                                                // "66xx" is normal, and anything else leaves
                                                // icCardType at -1 so no success is reported.
                                                when(typeStr){
                                                    "6604" ->{
                                                        icCardType = StatusCode.CARD_LCT_STUDENT.code
                                                    }
                                                    "6605" ->{
                                                        icCardType = StatusCode.CARD_LCT_OLD.code
                                                    }
                                                    else ->{
                                                        if (typeStr.startsWith("66")){
                                                            icCardType = StatusCode.CARD_LCT_NORMAL.code
                                                        }
                                                    }
                                                }

                                                if (icCardType != -1 && uuid.isNotEmpty()){
                                                    notifyState(
                                                        StatusCode.READCARD_SUCCESS.code,
                                                        "其他类型卡类型，解码完成"
                                                    )
                                                    handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                                    if (Constant.OPEN_VOICE) {
                                                    }
                                                }
                                            }

                                            // Every 0x01 card ends its cycle here, whether or not
                                            // it was recognized.
                                            restartReading()
                                            return
                                        } else if (type == 0x04.toByte()) {
                                            //读取卡类型0x04 ：IC卡
                                            notifyState(
                                                StatusCode.FIND_CARD_SUCCESS.code,
                                                StatusCode.FIND_CARD_SUCCESS.msg
                                            )
                                            icCardType = StatusCode.CARD_IC.code
                                            // For an IC card the uuid is bytes 1 to 4 of the find
                                            // frame, 8 hex characters, and the result is reported
                                            // without any server exchange.
                                            uuid =
                                                BytesUtils.bytesToHexString(buffer.copyOfRange(1, 5))
                                            notifyState(
                                                StatusCode.READCARD_SUCCESS.code,
                                                "其他类型卡类型，解码完成"
                                            )
                                            handler.sendEmptyMessage(MSG_IC_CARD_SUCCESS)
                                            if (Constant.OPEN_VOICE) {
                                            }
                                            restartReading()
                                            return
                                        } else if (type == 0x02.toByte()) {
                                            //身份证类型
                                            //读芯片UUID
                                            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_UUID)
                                            val st = UsbHidDevicedk.instance.usbReadDKMsg(64)

                                            if (st.second == null || st.second!!.size != 8) {
                                                notifyState(
                                                    StatusCode.READCARD_FAILE.code,
                                                    StatusCode.READCARD_FAILE.msg
                                                )
                                                restartReading()
                                                return
                                            }

                                            uuid = BytesUtils.bytesToHexString(st.second)
                                        }
                                        // Shared tail for cards that need the server path:
                                        // readStartTime restarts here, so distime for cached
                                        // results is measured from the moment the card was found.
                                        Constant.count = 0
                                        LogUtils.i("readcard", "" + uuid)
                                        readStartTime = SystemClock.elapsedRealtime()
                                        notifyState(
                                            StatusCode.FIND_CARD_SUCCESS.code,
                                            StatusCode.FIND_CARD_SUCCESS.msg
                                        )
                                        notifyState(StatusCode.READCARD_START.code, "")
                                        // Leaving the polling loop continues to the cache check
                                        // and socket connection below.
                                        break
                                    }
                                }
                            }
                        } else {
                            // After four failed find attempts both a find failure and a read
                            // failure are reported, then a 400 ms pause comes before the next
                            // cycle.
                            notifyState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)

                            notifyState(
                                StatusCode.READCARD_FAILE.code, "读卡失败，自动寻卡开启失败"
                            )
                            SystemClock.sleep(400)
                            restartReading()
                            return
                        }
                    }

                    // With the local cache on, a card whose uuid matches the idCardData kept from
                    // an earlier read is reported again without contacting the server, with
                    // distime set to the time since the card was found.
                    if (Constant.isOpenLocalCache) {
                        if (idCardData != null) {
                            if (idCardData!!.uuid == uuid) {
                                if (Constant.OPEN_VOICE) {
                                }
                                asyncStartTime = SystemClock.elapsedRealtime()
                                idCardData?.distime = SystemClock.elapsedRealtime() - readStartTime
                                notifyState(StatusCode.READCARD_SUCCESS.code, "")
                                handler.sendEmptyMessage(MSG_READ_IDCARD)
                                // Unpaused, the loop continues; paused, ready is set so
                                // restartReading refuses to start another cycle.
                                if (!readPaused) {
                                    restartReading()
                                } else {
                                    ready = true
                                }

                                return
                            }
                        }
                    }

                    // On a cache miss the held data is dropped before a new server read.
                    idCardData = null

                    // socketTries is reset only by restartReading, so keepCard retries accumulate:
                    // starting from 0, connections are made at 0, 1, 2 and 3, and at 4 the attempt
                    // fails with SOCKET_SYS_CODE.
                    if (socketTries > 3) {
                        LogUtils.i("readcard", "")
                        notifyState(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.SOCKET_SYS_CODE.code.toString() + ""
                        )
                        if (!readPaused) {
                            restartReading()
                        } else {
                            ready = true
                        }
                        return
                    }
                    socketTries++
                    LogUtils.i("readcard", "")
                    // The cycle continues in the listener overrides of this object once
                    // SocketManager calls back.
                    SocketManager.connect(this@UsbDkReadCard)
                } catch (e: Exception) {
                    notifyState(
                        StatusCode.READCARD_FAILE.code, e.message.toString() + ""
                    )
                    LogUtils.e("readcard", e.message.toString())

                    // Any exception in the task is reported with its message, then the loop
                    // continues, or stops if paused.
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                }
            }
        })
    }

    /**
     * dn is reused when it already holds 64 hex characters, which happens on keepCard retries for
     * the same card; otherwise it is read from the card with two APDUs.
     */
    override fun onReadSuccess() {
        try {
            if (TextUtils.isEmpty(dn) || dn!!.length != 64) {

                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_SectorDN)

                var usbMessage = UsbHidDevicedk.instance.usbReadDKMsg(64)
                // Failures here clear dn but retry with keepCard=true, so the next attempt reads
                // dn again without finding the card again.
                if (usbMessage.second == null) {
                    notifyState(
                        StatusCode.READCARD_READING.code,
                        StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
                    )
                    dn = ""
                    cancelPending(true)
                    return
                }

                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_DN)

                usbMessage = UsbHidDevicedk.instance.usbReadDKMsg(64)

                val sectorData = usbMessage.second
                // A valid dn reply is exactly 32 bytes, which gives the 64 hex characters checked
                // above.
                if (sectorData == null || sectorData.size != 32) {
                    notifyState(
                        StatusCode.READCARD_READING.code,
                        StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
                    )
                    dn = ""
                    cancelPending(true)
                    return
                }
                // An all-zero dn is treated as not yet readable and the exchange is retried.
                if (BytesUtils.isByteArrayAllZero(sectorData)) {
                    dn = ""
                    notifyState(StatusCode.READCARD_READING.code, "")
                    cancelPending(true)
                    return
                }
                val nowDN = BytesUtils.bytesToHexString(sectorData)
                // When the card's dn differs from the one held, cached sectors belong to another
                // card and are dropped.
                if (nowDN != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                dn = nowDN
                LogUtils.i("readcard", "" + dn)
            }

            val writeData = BytesUtils.hexStringToBytes(dn)
            // requestData is built from the dn bytes with command value -1, and
            // sendRequestAndDecode from the base class sends it.
            requestData = ReadCardUtils.socketCmd(-1, writeData)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(
                StatusCode.READCARD_READING.code, ""
            )
            cancelPending(true)
        }
    }
    /**
     * Relays a server payload to the card, then returns two 8-byte card replies to the server in
     * one request and waits for its answer synchronously.
     */
    override fun onServerResponse(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val messageData = data?.data
            // The card command is the server data minus its first 3 bytes and last byte; for 20
            // bytes of data, bytes 3 to 18 (16 bytes) are sent. Null data or fewer than 4 bytes
            // throws, and the catch below retries.
            val usData: ByteArray = ByteArray(messageData!!.size - 4)
            System.arraycopy(messageData, 3, usData, 0, usData.size)

            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(usData)

            val findResponse = UsbHidDevicedk.instance.usbReadDKMsg(64).second

            if (findResponse == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
                )
                cancelPending(true)
                return
            }

            // Only the first 8 bytes of the reply are used; a reply shorter than 8 bytes throws
            // and is retried through the catch.
            val firstVerifyData = findResponse.copyOfRange(0,8)

            LogUtils.i("readcard", "--------findDataCopy长度: ${firstVerifyData.size}")
            // 发送内部验证指令
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_InternalAuthentic)
            // 读取内部验证结果
            val authResponse = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (authResponse == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
                )
                cancelPending(true)
                return
            }
            val secondVerifyData = authResponse.copyOfRange(0,8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${secondVerifyData.size}")


             // 发送两个验证数据到服务器
            val verifyRequest = ReadCardUtils.socketCmd(1, byteArrayOf(0, 0) + firstVerifyData + secondVerifyData)

            SocketManager.sendMsg(verifyRequest!!)
            val socketData = SocketManager.readMsg("")

            if (socketData == null) {
                notifyState(
                    StatusCode.READCARD_READING.code, ""
                )
                cancelPending(true)
                return
            }

            if (!socketData.success) {
                // Token-expired, busy and timeout answers retry with the same card, each retry
                // using one of the connection attempts counted in socketTries; any other failure
                // closes the socket and ends this card's cycle.
                if (isTokenExpired(socketData.msg) || isBusy(socketData.msg) || isOutTime(
                        socketData.msg
                    )
                ) {
                    cancelPending(true)
                } else {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "" + socketData.msg)
                    if (!readPaused) {
                        restartReading()
                    } else {
                        ready = true
                    }
                }
                return
            }

            handleDecodeStep(socketData)

        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyState(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }


    /**
     * Sends the next server payload to the card with the same stripping as onServerResponse, and
     * once the card answers, enables sector reading.
     */
    fun handleDecodeStep(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val messageData = data!!.data
            val usData: ByteArray = ByteArray(messageData!!.size - 4)
            System.arraycopy(messageData, 3, usData, 0, usData.size)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(usData)

            val response = UsbHidDevicedk.instance.usbReadDKMsg(64).second

            if (response == null) {
                notifyState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
                )
                cancelPending(true)
                return
            }

            // reading must be true before the sector reads start, since onSectorRead returns or
            // stops as soon as it is false.
            reading = true

            // Constant.isOneReadAllCardData chooses between readAllSectors and
            // readAllSectorsFirstTime from the base class.
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyState(StatusCode.READCARD_READING.code, "")
            cancelPending(true)
        }
    }

    override fun onReadFinished() {
        if (Constant.OPEN_VOICE) {
        }
    }


    /**
     * sector - 3 indexes the command and size tables, so sectors 3 to 6 map to entries 0 to 3; any
     * other sector number falls outside those tables.
     */
    override fun onSectorRead(sector: Int) {
        if (!reading) return
        val cmds = NFcCmd.CMD_READ_DATA[sector - 3]
        val readSizes = CardConfig.READ_SIZES[sector - 3]

        var sectorData: ByteArray? = null
        for (i in cmds.indices) {
            // If reading is cleared elsewhere during the loop, it stops and whatever was
            // concatenated so far is what gets stored.
            if (!reading) break

            val cmd = cmds[i]

            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmd)

            var data :ByteArray? = null
            // The first command's reply is read with usbReadDKMsg and only checked for null; its
            // bytes are not kept.
            if(i==0) data = UsbHidDevicedk.instance.usbReadDKMsg(readSizes[i]).second
            else data = UsbHidDevicedk.instance.usbReadMsg2(readSizes[i])

            if(i!=0){
                if (data == null) {
                    // 读取中断时丢弃已拼接的数据
                    sectorData = null
                    reading = false
                    break
                }else{
                    // From the second command on, replies are concatenated: with three commands,
                    // sectorData is reply 1 followed by reply 2. A list with a single command
                    // leaves sectorData null and takes the failure path.
                    if(i==1){
                        sectorData = data
                    }else{
                        sectorData = sectorData?.plus(data)
                    }
                }
            }else if(data == null){
                reading = false
                break
            }

        }

        // The result is stored even when null, so a failed read also clears that sector's previous
        // data.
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

            else -> {}
        }


        // A failed sector read retries the exchange with keepCard=true, keeping dn and the other
        // sectors.
        if (sectorData == null) {
            notifyState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code.toString() + ""
            )
            reading = false
            cancelPending(true)
            return
        }
    }

    /**
     * Restarts only when no task is running, reading is not stopped, and a listener exists;
     * startReading then resets the find counter.
     */
    override fun resumeReading() {
        if (pendingTask == null || pendingTask!!.isDone) {
            if (ready) {
                return
            }
            if (listener == null) {
                return
            }
            startReading()
        }
    }

    override fun readCardReleaseDestory() {
        // OPEN_USB is cleared so cancelPending refuses to schedule any further task, then the
        // pending task, socket and USB device are shut down.
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }
        SocketManager.close()
        UsbHidDevicedk.instance.restartUsb()
        UsbHidDevicedk.instance.closeUsb()
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "")
        // ready=true and reading=false make the running task and any sector loop stop at their
        // next check, and clearing listener keeps startReading and resumeReading from restarting.
        reading = false
        ready = true
        listener = null

        // AUTO_FIND_OFF is sent and its reply read so the reader stops searching for cards.
        UsbHidDevicedk.instance.usbWriteMsg(CardConfig.AUTO_FIND_OFF)

        UsbHidDevicedk.instance.usbReadMsg(64)

        SocketManager.close()

        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }

        notifyState(
            StatusCode.READCARD_READING.code, "读卡关闭成功"
        )
    }

    /**
     * Synchronized so concurrent calls do not both start a loop; the listener and context are
     * always replaced, but a new loop starts only when ready is true, meaning reading was idle.
     */
    @Synchronized
    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        // NfcReaderDefaults.readPassive is given the context and listener on every call, before
        // the ready check.
        NfcReaderDefaults.readPassive(context, readCardListener)
        this.listener = readCardListener
        this.context = context.applicationContext
        if (!ready) return

        // Clearing ready and readPaused lets restartReading and the task run and makes the loop
        // continue after each result.
        ready = false
        readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }

    /**
     * When reading is paused, the next final success or failure sets ready, so the cycle that
     * produced it is the last one.
     */
    override fun notifyState(code: Int, message: String) {
        super.notifyState(code, message)
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && readPaused) {
            ready = true
        }
    }

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is replaced only when both an ip and a non-zero port are given;
        // otherwise the saved address stays.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId: String = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on every init, and the device id and appid are saved before the USB
        // device is initialized with initListener.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevicedk.instance.initDevice(context, appid, initListener)
    }


}
