/*
 * Drives passport reading through a serial board. initReaderWithDevice opens the serial port, and
 * readCardIntentWithMrz stores the MRZ keys and listener before calling startTask, which runs
 * findCard. findCard answers from the cached passportData when the keys match. Otherwise it arms a
 * 3000 ms timeout on the executor, installs a receive listener and sends the board's auto-find
 * commands. Found-card frames submit FindCardResponseTask, which sets cardFound and connects
 * SocketManager. Later decoding sends every APDU through transmit. stopRequested, cardFound and
 * pendingTask are shared between the serial listener, executor jobs and the uiHandler timeout.
 */
package app.card.config.task

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.card.config.CardConfig
import app.card.config.CardSerialReader
import app.talvadex.readcard.TalvaDexReadCard
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor

/**
 * Serial passport reader. It finds the card through the board's found-card frames, then decodes
 * through this object as the ApduTransceiver.
 */
class SerialDkPassportReader : TalvaDexReadCard(), TalvaDexReadCard.ApduTransceiver {
    init {

        // Creating an instance sets the process-wide Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK_PASSPORT
    }

    private val tag = "ReadCardPortDKPassport"

    /**
     * Fetched once at construction; open, close, send and listener registration all go through
     * this instance.
     */
    val serialManager = CardSerialReader.holder.reader.getSerialManager()

    /**
     * Volatile because FindCardResponseTask writes it on an executor thread while the timeout
     * posted to uiHandler reads it.
     */
    @Volatile
    var cardFound = false

    /**
     * Holds the descriptor from the IotUtils check in initReaderWithDevice, which is closed right
     * after opening; serialManager does the actual I/O.
     */
    var serialDescriptor: FileDescriptor? = null

    fun startTask() {
        try {
            stopRequested = false
            LogUtils.i(tag, "开启任务")
            if (stopRequested) {
                return
            }
            findCard()
        } catch (e: Exception) {
            // Any exception from findCard closes the socket and reports READCARD_FAILE with the
            // unknown-error message and code appended.
            SocketManager.close()
            notifyStatus(
                StatusCode.READCARD_FAILE.code,
                StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code
            )
        }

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
        // The server address changes only when ip is non-empty and port is non-zero; otherwise the
        // earlier Constant and SpManager values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port


            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.appid = appid
        // An open port is closed first, so initialising again with another device or baud rate
        // reopens it.
        if (serialManager.isOpen) {
            serialManager.close()
        }


        try {

            // 没有读写权限时尝试通过 su 修改设备文件权限
            if (!device.canRead() || !device.canWrite()) {
                try {
                    // Runs chmod 666 through su; a non-zero exit or still missing access reports
                    // ININ_FAILE and ends init, while an exception here is ignored and init goes
                    // on.
                    val su: Process = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd: String =
                        "chmod 666 " + device.getAbsolutePath() + "\n" + "exit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if (0 != su.waitFor() || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {

                }
            }

                // Opening through IotUtils only serves as a check: null fails init, otherwise the
                // descriptor is closed at once and serialManager opens the port below.
                serialDescriptor = IotUtils.openSerialport(context, device.getAbsolutePath(), baudrate, 0)
                if (serialDescriptor == null) {
                    Constant.OPEN_SERIALPORT = false
                    initListener.onResponse(StatusCode.ININ_FAILE.code)
                    return
                } else {
                    IotUtils.closeSerialport(serialDescriptor)

                }

        } catch (e: Exception) {

        }

        val open = serialManager.open(device.absolutePath, baudrate.toString() )
        // The result reported depends only on whether serialManager.open succeeds.
        initListener.onResponse(if (open) StatusCode.ININ_OK.code else StatusCode.ININ_FAILE.code)

    }

    // 寻卡：命中本地缓存时直接返回，否则通过串口发送寻卡指令
    fun findCard() {
        // A still-running earlier find or confirm task is cancelled with interruption before a new
        // search starts.
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask?.cancel(true)
        }

        SocketManager.close()
        // An earlier attempt's 3000 ms timeout would end this one.
        uiHandler.removeCallbacksAndMessages(null)

        notifyStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

        if (!serialManager.isOpen) {
            notifyStatus(
                StatusCode.READCARD_FAILE.code,
                "串口开启异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        startTime = SystemClock.elapsedRealtime()
        // 如果开启了本地缓存
        if (Constant.isOpenLocalCache) {
            // A cache hit needs all three MRZ fields to equal those of the last passportData; it
            // reports success, posts message 1001 and sets stopRequested without touching the
            // serial port.
            if (passportData?.documentNumber == documentNumber && passportData?.dateOfBirth == dateOfBirth && passportData?.dateOfExpiry == dateOfExpiry) {
                passportData?.duration = SystemClock.elapsedRealtime() - startTime
                notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                uiHandler.sendEmptyMessage(1001)
                stopRequested = true
                return
            }
        }
        // Reset so the timeout and the cache test see nothing from an earlier card.
        cardFound = false
        passportData = null
        pendingTask = executor.submit(Runnable {

            // The 3000 ms run from the start of this executor job; without a confirmed card it
            // reports FIND_CARD_FAIL then READCARD_FAILE and sets stopRequested, so the listener
            // drops further frames.
            uiHandler.postDelayed({
                if (!cardFound) {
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
            }, 3000)

            serialManager.setOnReceiveDataListener(object : SerialManager.onReceiveDataListener {
                override fun OnReceiverData(tag: String?, data: ByteArray?) {
                    if (stopRequested) {
                        return
                    }
                    if (data == null || data.isEmpty()) {
                        return
                    }
                    LogUtils.i(this@SerialDkPassportReader.tag, "收到数据:" + BytesUtils.bytesToHexString(data))
                    // A 3-byte AA01EA frame ends frame handling without reporting any status.
                    if (data.size == 3 && BytesUtils.bytesToHexString(
                            data
                        ) == "AA01EA"
                    ) {
                        stopRequested = true
                        return
                    }

                    // A found-card frame is longer than 4 bytes with 0xAA at index 0, 0x01 at
                    // index 2 and 0x03 or 0x04 at index 3; for example AA 05 01 04 xx submits a
                    // confirm task that replaces pendingTask.
                    if (data.size > 4 && data[0].toInt() and 0xff == 0xaa && data[2].toInt() and 0xff == 0x01) {
                        if (data[3].toInt() and 0xff == 0x04 || data[3].toInt() and 0xff == 0x03) {
                            pendingTask = executor.submit(FindCardResponseTask(this@SerialDkPassportReader))
                        }
                    }
                }

            })
            // The listener is registered before sending, so replies to these commands are not missed.
            serialManager.send(CardConfig.SERIAL_AUTO_FIND_OFF)
            // The OFF command gets 100 ms before auto-find is switched back on.
            Thread.sleep(100)
            serialManager.send(CardConfig.SERIAL_AUTO_FIND_ON)
        })

    }


    /**
     * Unlike readCardStop, this closes the serial port and clears OPEN_SERIALPORT, so
     * initReaderWithDevice must run again before the next read.
     */
    override fun readCardReleaseDestory() {
        passportData = null
        readCardListener = null
        Constant.OPEN_SERIALPORT = false

        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask?.cancel(true)
        }
        serialManager.close()
    }

    /**
     * Stops a read but keeps the serial port open: clears timeouts, makes the listener ignore
     * frames and closes the socket.
     */
    override fun readCardStop() {
        super.readCardStop()
        uiHandler.removeCallbacksAndMessages(null)
        stopRequested = true
        readCardListener = null
        SocketManager.close()

        LogUtils.i(tag, "读卡关闭")
        if (pendingTask != null && !pendingTask!!.isDone) {
            pendingTask?.cancel(true)
        }
    }

    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
        readCardListener: ReadCardListener
    ) {
        super.readCardIntentWithMrz(
            context,
            intent,
            documentNumber,
            dateOfBirth,
            dateOfExpiry,
            readCardListener
        )
        try {

            // These are the values findCard compares with the cached passportData.
            this.documentNumber = documentNumber
            this.dateOfBirth = dateOfBirth
            this.dateOfExpiry = dateOfExpiry

            this.readCardListener = readCardListener
            startTask()
        } catch (ex: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, ex.message)
        }
    }


    override fun startReading() {
        //            解码
        try {
            // Passing this object as the ApduTransceiver routes every APDU of the decode through
            // transmit; an exception is logged and reported as READCARD_FAILE.
            this.readPassportDataGroups(this)

        } catch (ex: Exception) {
            LogUtils.e(tag, "解码异常:1 ---> " + ex.message)
            notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常")
        }
    }


    override fun transmit(byteArray: ByteArray, timeout: Int): ByteArray? {

         // The APDU and timeout go unchanged to the holder's reader, and its result, null
         // included, is returned as is.
         return CardSerialReader.holder.reader.sendRaw(byteArray, timeout)
    }


}
