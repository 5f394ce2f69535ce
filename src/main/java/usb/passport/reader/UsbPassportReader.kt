/*
 * Drives a USB-attached passport reader through one read cycle. The public entry points store the
 * document number, birth date and expiry date, then call startReadCard, which updates the
 * card-eject setting and hands off to submitReadTask. That method either answers from the cached
 * passportData or submits a background task. The task switches on auto scan, polls until a card
 * appears, filters repeat cards, and binds this reader to SocketManager. The volatile fields and
 * stopRequested are shared between the caller's thread and that task, and a new read or a stop
 * cancels the running task with an interrupt.
 */
package usb.passport.reader

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.holder.AppHolder
import app.talvadex.readcard.TalvaDexReadCard
import app.readcard.request.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.lang.ref.WeakReference

/**
 * Besides driving the search, this class is the APDU transceiver, so transmit is the path by which
 * commands reach the card once SocketManager holds the reader.
 */
class UsbPassportReader : TalvaDexReadCard(), TalvaDexReadCard.ApduTransceiver {

    @JvmField
    val tag: String = "ReadCardUSBPassport"

    /**
     * 连续找卡成功时卡号
     */
    @Volatile
    @JvmField
    var lastCardId: String = ""

    /**
     * 找卡成功的时间
     */
    @Volatile
    @JvmField
    var lastFindTime: Long=SystemClock.elapsedRealtime()

    /**
     * 是否需要卡片自动出入
     */
    @Volatile
    @JvmField
    var moveCardEnabled: Boolean=true

    /**
     * Runs on construction and sets the global read type, so whichever reader was constructed last
     * decides Constant.READCARD_TYPE.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_PASSPORT
    }
    /**
     * 开始读取，先寻卡
     */
    fun startReadCard() {
        // Only exceptions thrown on the calling thread land here; failures inside the submitted
        // task are reported by that task's own catch.
        try {
            this.stopRequested = false
            LogUtils.i(tag,"开启任务")
            if (stopRequested){
                return
            }

            // readStatus is reused as the retry counter of both retry loops in the task, so each
            // read starts it at zero.
            this.readStatus=0
            // The eject command is sent only when Constant.isNeedMoveCard differs from the cached
            // flag; since the flag starts true, nothing is sent while the constant stays true.
            if (this.moveCardEnabled!=Constant.isNeedMoveCard){
                this.moveCardEnabled=Constant.isNeedMoveCard
                this.moveCard(Constant.isNeedMoveCard)
            }
            this.submitReadTask()
        }catch (e:Exception){
            SocketManager.close()
            this.notifyStatus(StatusCode.READCARD_FAILE.code,StatusCode.UNKONW_ERROR.msg+StatusCode.UNKONW_ERROR.code)
        }

    }


    override fun isAvailable(): Boolean {
       return stopRequested
    }

    /**
     * 启动任务
     */
    fun submitReadTask() {
        // Drops any socket session and cancels a task still running, so at most one search loop
        // keeps polling the device.
        SocketManager.close()
        if (pendingTask?.isDone == false) pendingTask?.cancel(true)
        if (!Constant.OPEN_USB){
            //没有插入USB
            this.notifyStatus(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备"+StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }

        // startTime is the base for passportData.duration, both on a cache hit and for later
        // reads.
        this.startTime=SystemClock.elapsedRealtime()
        // 本地缓存命中时直接返回
        if (Constant.isOpenLocalCache){
            // A cache hit happens when passportData's three fields equal the values set for this
            // read; the reply then goes out at once, stopRequested is set and no task is
            // submitted.
            if (this.passportData?.documentNumber == this.documentNumber
                && passportData?.dateOfBirth == this.dateOfBirth && passportData?.dateOfExpiry == this.dateOfExpiry){
                this.passportData?.duration = SystemClock.elapsedRealtime()-this.startTime
                this.notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                uiHandler.sendEmptyMessage(1001)
                this.stopRequested=true
                return
            }
        }
        // Cleared before a new search so that a failed read cannot leave the previous person's
        // data to be served as a cache hit.
        this.passportData =null
        pendingTask = executor.submit {
            if (stopRequested)return@submit
            // 寻卡
            try {
                // 寻卡
                val usbDevice = UsbHidDevice.instance
                usbDevice.usbReadOtherMsg();
                LogUtils.i("readcard", "发送寻卡指令")
                this.notifyStatus(StatusCode.FIND_CARD_START.code,StatusCode.FIND_CARD_START.msg)
                // 下发寻卡指令
                var cmdBuf: ByteArray? = usbDevice.usbWriteMsg(LocalCmd.CMD_OpenAutoScan);
                // Retry trace: the first write returns null, then readStatus goes 0→1→2→3→4 with
                // one more write per step, and at 4 the test fails, so five writes in all before
                // giving up.
                while (cmdBuf == null) {
                    if (this.readStatus > 3) {
                        this.notifyStatus(StatusCode.FIND_CARD_FAIL.code,StatusCode.FIND_CARD_FAIL.msg)
                        //寻卡不成功
                        this.notifyStatus(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败1，"+StatusCode.USB_SYSYTEMREEOE_CODE.code
                        )
                        return@submit
                    }
                    readStatus += 1
                    cmdBuf = usbDevice.usbWriteMsg(LocalCmd.CMD_OpenAutoScan);
                }
                readStatus = 0
                // 读取响应数据
                var respBuf: ByteArray? = usbDevice.usbReadFirstMsg(64);
                // Same five-attempt limit as the write loop, with 100 ms between reads, so about
                // 400 ms of waiting before failure.
                while (respBuf == null) {
                    if (this.readStatus > 3) {
                        this.notifyStatus(StatusCode.FIND_CARD_FAIL.code,StatusCode.FIND_CARD_FAIL.msg)
                        //寻卡不成功
                        this.notifyStatus(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败2，"+StatusCode.USB_SYSYTEMREEOE_CODE.code
                        )
                        return@submit
                    }
                    SystemClock.sleep(100)
                    readStatus += 1
                    respBuf = usbDevice.usbReadFirstMsg(64);
                }
                readStatus = 0
                // 判断读取数据是否正常
                if (respBuf[0] != LocalCmd.CMD_AutoScan_OK[0] || respBuf[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                    this.startReadCard()
                    return@submit
                }
                LogUtils.i("readcard", "寻卡中")
                // 检查是否找到卡片
                var idCardBuf: ByteArray? = usbDevice.usbReadFindCardMsg(64);
                // 读取不到或者被取消寻卡时
                while (idCardBuf == null ) {
                    // A new read cancels this task with an interrupt, which SystemClock.sleep leaves set
                    if (stopRequested || Thread.currentThread().isInterrupted)return@submit
                    if (!Constant.OPEN_USB){
                        //没有插入USB
                        this.notifyStatus(StatusCode.FIND_CARD_FAIL.code,StatusCode.FIND_CARD_FAIL.msg)
                        return@submit
                    }
                    //没有IC卡
                    SystemClock.sleep(50)
                    idCardBuf = usbDevice.usbReadFindCardMsg(64);
                }
                Constant.count = 0
                // 已经找到卡片，扫描条码或卡片
                if (stopRequested) return@submit

                // The card id is compared as a hex string, so a repeat is an exact byte match.
                val findCardId = BytesUtils.bytesToHexString(idCardBuf)
                if (!Constant.resultRepeatIdCard) {
                    // Example: card X seen at t=10000 ms and again at t=11500 ms gives 1500 <
                    // 2000, so it is skipped after a 3 s pause. lastFindTime is not refreshed on a
                    // skip, so the window is counted from the last accepted find.
                    if (lastCardId == findCardId && SystemClock.elapsedRealtime()-lastFindTime  < 2000) {
                        LogUtils.i("readcard","重复的卡片")
                        Thread.sleep(3000)
                        return@submit
                    }
                }
                this.lastCardId = findCardId
                this.lastFindTime =SystemClock.elapsedRealtime()
                LogUtils.i("readcard","寻卡成功："+this.lastCardId)
                this.notifyStatus(StatusCode.FIND_CARD_SUCCESS.code,StatusCode.FIND_CARD_SUCCESS.msg)
                // From here the read goes on through SocketManager using this reader; the task
                // itself ends.
                SocketManager.bindReader(this)
            } catch (e: Exception) {
                // Any exception in the search marks the reader stopped, so a pending check of
                // stopRequested ends the work.
                this.notifyStatus(StatusCode.READCARD_FAILE.code,"未知异常"+e.message)
                //寻卡不成功
                stopRequested = true
            }
        }
    }




    /**
     * Setting Constant.OPEN_USB false makes any later submitReadTask report a USB error until
     * initialization runs again.
     */
    override fun readCardReleaseDestory() {
        this.passportData=null
        this.readCardListener=null
        Constant.OPEN_USB=false;
        UsbHidDevice.instance.restartUsb()
        UsbHidDevice.instance.closeUsb()
        if (this.pendingTask?.isDone == false){
            this.pendingTask?.cancel(true)
        }

    }

    /**
     * Removing every uiHandler callback and message keeps queued results from reaching a caller
     * after it stops.
     */
    override fun readCardStop() {
        super.readCardStop()
        this.uiHandler.removeCallbacksAndMessages(null)
        this.readCardListener=null
        LogUtils.i(tag,"读卡关闭")
        if (this.pendingTask?.isDone == false){
            this.pendingTask?.cancel(true)
        }
    }



    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is only overwritten when both ip and port are set; otherwise the
        // stored values stay in use.
        if (ip.length>0 && port!=0){
            Constant.SOCKETIP =ip
            Constant.PORT=port
            SpManager.serviceIp=ip
            SpManager.servicePort=port;
        }
        // Only the application context is kept, behind a weak reference, so no Activity is held by
        // the global holder.
        AppHolder.contextRef = WeakReference(context.applicationContext)
        Constant.SNH=appid
        val devId = DevicesUtils.getDeviceId(context);
        SpManager.deviceId = devId
        SpManager.appid=appid
        UsbHidDevice.instance.initDevice(context,appid, initListener);


    }

    override fun readCardIntentWithMrz(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // The base class runs first, and the MRZ values are stored before startReadCard because
        // the cache check compares against them.
        super.readCardIntentWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        try {
            AppHolder.contextRef = WeakReference(context.applicationContext)
            this.documentNumber = documentNumberStr
            this.dateOfBirth = dateOfBirthStr
            this.dateOfExpiry = dateOfExpiryStr
            this.readCardListener  =readCardListener
            this.startReadCard()
        }catch (e:Exception){
            // Failures while starting go straight to the listener passed in, not through
            // notifyStatus.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code,e.message)
            return
        }
    }

    override fun startReading() {
        startReadCard()
    }

    /**
     * true sends CMD_MOVEN_CARD and false sends CMD_Close_MOVEN_CARD, each with its full length,
     * followed by one usbReadOtherMsg call.
     */
    fun moveCard(state:Boolean){
        if(state){
            //自动出卡
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size);

        }else{
            //不自动出卡
            UsbHidDevice.instance.usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size);
        }
        UsbHidDevice.instance.usbReadOtherMsg()
    }

    /**
     * Sends the APDU and then reads the reply in two separate device calls, so they must run in
     * this order on the same device.
     */
    override fun transmit(byteArray: ByteArray, expectedResponseLength: Int): ByteArray? {
        UsbHidDevice.instance.sendAPDU(byteArray);
        // The reply is read with isDelStatusCode = false and returned as is, status word included.
        return UsbHidDevice.instance.readAPDUData(isDelStatusCode = false);
    }


}
