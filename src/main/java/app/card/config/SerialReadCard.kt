/*
 * Runs one card read over a serial reader board, with a decoding server doing the decoding.
 * initReaderWithDevice opens the port. readCard starts a cycle, and cancelPending either waits for
 * the board to report a card or passes a card already in place to CardReadTask. onReadSuccess,
 * onServerResponse and onSectorRead then pass bytes between the card (cardReader.sendApdu) and the
 * server (SocketManager): first the card's dn, then the server's authentication commands, then the
 * sector replies, which land in sector3Data to sector6Data. Recoverable errors call
 * cancelPending(true) to retry with the same card. The shared flags ready, reading and readPaused
 * decide whether any step goes on, and readCardStop sets ready so that every guard and wait loop
 * ends.
 */
package app.card.config

import android.content.Context
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * DK 串口读卡：读卡板开启寻卡后上报寻到的二代证（AA LEN 02 UID dn），经解码服务器读取，
 * 卡片指令通过 CardSerialReader 以 AA LEN 16 APDU 收发。
 */
class SerialReadCard : ReadCardBase(), SocketDataListener {
    /**
     * Creating an instance sets the global Constant.READCARD_TYPE to SERIALPORT_DK, so any other
     * code that reads that constant now sees this reader type.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK
    }

    /**
     * 寻卡帧带出的 dn；为空时在 onReadSuccess 里通过指令读取。
     */
    var dnData: ByteArray = byteArrayOf()

    /**
     * The serial manager and every sendApdu call below go through this one object, which comes
     * from CardSerialReader.holder.
     */
    private val cardReader = CardSerialReader.holder.reader

    override fun initReaderWithDevice(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is replaced only when both ip is non-empty and port is non-zero. With
        // ip "" or port 0, the address stored in SpManager from earlier stays in use.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        this.context = context.applicationContext
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // The stored token is cleared on every init, so the next server session starts without
        // one.
        SpManager.token = ""
        SpManager.appid = appid
        val serialManager = cardReader.getSerialManager()
        // Closing an open port first lets a second init call reopen it with the new device path
        // and baud rate.
        if (serialManager.isOpen) {
            serialManager.close()
        }
        // The open result is kept in Constant.OPEN_SERIALPORT. cancelPending checks it before any
        // search and reports failure when it is false.
        Constant.OPEN_SERIALPORT = serialManager.open(device.absolutePath, baudrate.toString())
        initListener.onResponse(if (Constant.OPEN_SERIALPORT) StatusCode.ININ_OK.code else StatusCode.ININ_FAILE.code)
    }

    override fun readCard(context: Context, readCardListener: ReadCardListener) {
        this.context = context.applicationContext
        this.listener = readCardListener
        // ready true means idle. A second readCard while a cycle runs only swaps in the new
        // context and listener and then returns.
        if (!ready) return
        ready = false
        readPaused = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        notifyState(StatusCode.READCARD_READING.code, "读卡开启中")
        restartReading()
    }

    override fun restartReading() {
        // Once readCardStop has set ready, this returns at once, so failure paths that call
        // restartReading cannot start a new cycle after a stop. The cleared dn makes the next card
        // count as a new one.
        if (ready) return
        socketTries = 0
        requestData = ""
        dn = ""
        cancelPending(false)
    }

    /**
     * keepCard 为 true 时不再寻卡，由 CardReadTask 重读 UID 后重连服务器；否则开启读卡板寻卡并等待上报。
     */
    override fun cancelPending(keepCard: Boolean) {
        // Clearing reading first makes a running onSectorRead loop drop its partial data.
        // cancel(true) interrupts the task thread, so a blocked poll or sleep there throws and the
        // task ends.
        reading = false
        SocketManager.close()
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }
        if (!Constant.OPEN_SERIALPORT) {
            notifyState(StatusCode.READCARD_FAILE.code, "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
            return
        }
        // Retry path: CardReadTask gets a null frame instead of waiting for a new card-found
        // report.
        if (keepCard) {
            pendingTask = executor.submit(CardReadTask(this, null))
            return
        }
        pendingTask = executor.submit {
            // ready is checked again because readCardStop may run between submit and the start of
            // this task.
            if (ready) return@submit
            sector3Data = null
            sector4Data = null
            sector5Data = null
            sector6Data = null
            notifyState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
            val found = LinkedBlockingQueue<ByteArray>()
            val serialManager = cardReader.getSerialManager()
            // A frame is accepted only when it starts with 0xAA, has 0x02 as its third byte and is
            // longer than 11 bytes, that is, at least one dn byte after the 3-byte header and the
            // 8-byte UID. A 12-byte frame passes, an 11-byte one is dropped.
            serialManager.setOnReceiveDataListener(SerialManager.onReceiveDataListener { _, data ->
                // 寻到二代证：AA LEN 02 UID(8) dn
                if (data != null && data.size > 11 && data[0] == 0xAA.toByte() && data[2] == 0x02.toByte()) {
                    found.offer(data)
                }
            })
            // Auto-search is switched off and then on, 100 ms apart, so the board starts searching
            // from the off state.
            serialManager.send(CardConfig.SERIAL_AUTO_FIND_OFF)
            Thread.sleep(100)
            serialManager.send(CardConfig.SERIAL_AUTO_FIND_ON)
            var frame: ByteArray? = null
            // Polling in 100 ms slices lets a stop, which sets ready, end the wait within about
            // 100 ms.
            while (frame == null && !ready) {
                frame = found.poll(100, TimeUnit.MILLISECONDS)
            }
            // The listener is removed before the frame is handled, so later reports are not
            // queued. The frame is then processed inline on the executor thread.
            serialManager.setOnReceiveDataListener(null)
            if (frame != null) CardReadTask(this, frame).run()
        }
    }

    override fun onReadSuccess() {
        try {
            // If the search frame gave no dn, it is fetched with two commands. The reply to
            // CMD_SectorDN is ignored, and a null reply to CMD_READ_DN leaves dnData empty.
            if (dnData.isEmpty()) {
                cardReader.sendApdu(NFcCmd.CMD_SectorDN)
                dnData = cardReader.sendApdu(NFcCmd.CMD_READ_DN).second ?: byteArrayOf()
            }
            // Only a dn of exactly 32 bytes goes on. An empty or short reply makes
            // cancelPending(true) retry with the card kept.
            if (dnData.size != 32) {
                notifyState(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            val nowDn = BytesUtils.bytesToHexString(dnData)
            // A different dn means a different card, so cached sector data is dropped. The same
            // card keeps its cached sectors across retries.
            if (nowDn != dn) {
                sector3Data = null
                sector4Data = null
                sector5Data = null
                sector6Data = null
            }
            dn = nowDn
            requestData = ReadCardUtils.socketCmd(-1, dnData)
            sendRequestAndDecode()
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            cancelPending(true)
        }
    }

    /**
     * 服务器下发内部认证指令：卡片应答与卡片随机数一起回传服务器，再执行服务器下发的外部认证。
     */
    override fun onServerResponse(data: RepSocketData?) {
        try {
            val authData = cardApdu(data)
            val challenge = cardReader.sendApdu(NFcCmd.CMD_InternalAuthentic).second
            // Both the card's answer to the server's command and the card challenge must hold at
            // least 8 bytes. Otherwise the cycle retries with the same card.
            if (authData == null || authData.size < 8 || challenge == null || challenge.size < 8) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            // The payload is 2 zero bytes, then the first 8 bytes of the card's answer, then the
            // first 8 bytes of the challenge: 18 bytes in all, sent with socketCmd type 1.
            val verifyRequest = ReadCardUtils.socketCmd(1, byteArrayOf(0x00, 0x00) + authData.copyOfRange(0, 8) + challenge.copyOfRange(0, 8))
            SocketManager.sendMsg(verifyRequest!!)
            val socketData = SocketManager.readMsg("")
            if (socketData == null) {
                notifyState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                cancelPending(true)
                return
            }
            if (!socketData.success) {
                // Expired-token, busy and timeout replies retry with the same card. Any other
                // failure is final: it is reported, and a new search starts unless readPaused is
                // set, in which case the reader is marked idle.
                if (isTokenExpired(socketData.msg) || isBusy(socketData.msg) || isOutTime(socketData.msg)) {
                    cancelPending(true)
                } else {
                    SocketManager.close()
                    notifyState(StatusCode.READCARD_FAILE.code, "读卡失败，" + socketData.msg)
                    if (!readPaused) restartReading() else ready = true
                }
                return
            }
            if (cardApdu(socketData) == null) {
                notifyState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                cancelPending(true)
                return
            }
            reading = true
            // Constant.isOneReadAllCardData chooses between reading all sectors at once and the
            // first-time sector read.
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readAllSectorsFirstTime()
            }
        } catch (e: Exception) {
            notifyState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            cancelPending(true)
        }
    }

    /**
     * 服务器数据第 3 字节起、去掉末尾校验字节为卡片指令，返回卡片应答数据。
     */
    private fun cardApdu(data: RepSocketData?): ByteArray? {
        val message = data?.data ?: return null
        // The first 3 bytes and the last byte are cut off. For a 20-byte message, bytes 3 to 18
        // (16 bytes) go to the card. A message under 4 bytes throws, which the caller's catch
        // turns into a retry.
        return cardReader.sendApdu(message.copyOfRange(3, message.size - 1)).second
    }

    override fun onSectorRead(sector: Int) {
        if (!reading) return
        // Sectors 3 to 6 map to CMD_READ_DATA entries 0 to 3. The reply to the first command of
        // each entry is not kept; only the replies from index 1 on are joined in order.
        val cmds = NFcCmd.CMD_READ_DATA[sector - 3]
        var sectorData: ByteArray? = byteArrayOf()
        for (i in cmds.indices) {
            val data = cardReader.sendApdu(cmds[i], 300).second
            // A null reply, or a stop that cleared reading, stores null for this sector and
            // restarts with the card kept.
            if (data == null || !reading) {
                sectorData = null
                break
            }
            if (i > 0) sectorData = sectorData!! + data
        }
        when (sector) {
            3 -> sector3Data = sectorData
            4 -> sector4Data = sectorData
            5 -> sector5Data = sectorData
            6 -> sector6Data = sectorData
        }
        if (sectorData == null) {
            notifyState(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            reading = false
            cancelPending(true)
        }
    }

    override fun readCardStop() {
        reading = false
        ready = true
        listener = null
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask!!.cancel(true)
        }
        SocketManager.close()
        // The board's auto-search is turned off, so no more card-found frames arrive after the
        // stop.
        cardReader.getSerialManager().send(CardConfig.SERIAL_AUTO_FIND_OFF)
        notifyState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    override fun readCardReleaseDestory() {
        readCardStop()
        // Clearing OPEN_SERIALPORT makes any later cancelPending report a serial failure until
        // initReaderWithDevice opens the port again.
        Constant.OPEN_SERIALPORT = false
        cardReader.getSerialManager().close()
    }
}
