/*
 * Runs each step of a card-read exchange over one of four links: the IotUtils serial port, two USB
 * HID devices and BLE. Each localCmd method sends one step's command and reads the reply. It
 * rereads when nothing arrives, and except on the UsbHidDeviceXZKJ path it checks the reply with
 * isExpectedReply. Step index 0 on its first attempt clears stale data before sending, so callers
 * start a read at index 0 with localTime 1. socketCmd turns a step's reply bytes into a network
 * request, and idCardPhoto starts photo drawing once card data is known.
 */
package com.vallerex.utils

import android.content.Context
import android.os.SystemClock
import app.holder.AppHolder
import apdu.command.ApduCommands
import app.readcard.request.ReadCardRequestBuilder
import com.vallerex.bean.IdCardData
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.IotUtils
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ

/**
 * Holds no state of its own; the methods read only their arguments and shared singletons such as
 * Constant, LocalCmd and the device instances.
 */
object ReadCardUtils {

    /**
     * 本地指令，读写器处理
     * @param localTime 本地发送 读证次数
     * @param index 当前为第几步
     * @param cmdData ByteArray 需要发送的指令
     * @param reCount 接收出错时重新发送此指令，最多3次，如果3次都出错，就返回null
     */
    fun localCmdSerialPort(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0
    ): ByteArray? {
        // Stale bytes are drained into a throwaway 120-byte buffer before step 0 is sent; because
        // receive retries keep localTime at 1, a step 0 retry drains again.
        if (index == 0 && localTime == 1) {
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0L, ByteArray(120))
        }
        // localTime guards the verification retry: a failed check calls back with localTime + 1,
        // which returns null here, so a bad reply ends the step with null instead of looping.
        if (localTime > 1) return null

        //发送指令
        IotUtils.writeData(cmdData)
            ?: return run {
                LogUtils.i("readcard", "本地发送通信异常")
                return null
            }

        //接受指令
        val readMsg = ByteArray(if (index >= 3) LocalCmd.CMD_READ_LENGTH[index] else 60)

        // A result of -1 reopens the reader through AppHolder.currentReader before the retry. It
        // only does so while MmkvManager still holds a context.
        when(IotUtils.readData(1, readMsg)){
            -1 -> {
                LogUtils.i("readcard", "1")
                val context: Context? = MmkvManager.context.get()
                if (context != null) {
                    AppHolder.currentReader?.apply {
                        openReader()
                    }
                }
                null
            }

            // Only a result of 0 keeps the filled buffer; every other code, including -1, falls
            // into the retry block below.
            0 -> readMsg

            else -> null
        } ?: run {
            LogUtils.i("readcard", "本地接受通信异常")
            // reCount 0, 1 and 2 each re-enter from the top and resend the command, so a step gets
            // at most four attempts before null.
            return if (reCount < 3) {
                localCmdSerialPort(localTime, index, cmdData, reCount + 1)
            } else null
        }

        //校验
        return if (isExpectedReply(index, readMsg)) {
            LogUtils.e("readcard", "本地返回数据校正 成功")
            readMsg
        } else {
            LogUtils.e("readcard", "本地返回数据校正 失败")
            // reCount is dropped here, but with localTime now 2 the call returns null at the guard
            // before sending anything.
            localCmdSerialPort(
                localTime = localTime + 1,
                index = index,
                cmdData = cmdData,
            )
        }

    }

    /**
     * Same step flow as localCmdUsb on the UsbHidDeviceXZKJ device: the command is framed by
     * pushDataFormat before writing, and for steps 3 and up the read length comes from
     * ApduCommands.LENGTH_TABLE and startTime goes to usbReadMsg2.
     */
    fun localCmdUsbXZKJ(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray? {

        if (index == 0 && localTime == 1) {
            //清除无效数据
            UsbHidDeviceXZKJ.instance.usbReadOtherMsg()
        }

        if (localTime > 1) return null

        //发送指令
        UsbHidDeviceXZKJ.instance.usbWriteMsg(UsbHidDeviceXZKJ.instance.pushDataFormat(cmdData))
            ?: return run {
                LogUtils.i("readcard", "本地发送通信异常")
                return null
            }

        //接受指令
        val readMsg = if (index >= 3)
            UsbHidDeviceXZKJ.instance.usbReadMsg2(ApduCommands.LENGTH_TABLE[index], startTime)
        else
            UsbHidDeviceXZKJ.instance.usbReadMsg(64)

        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            // reCount + 1 < 2 holds only for reCount 0, so there is one resend (two attempts in
            // total); the retry passes a fresh elapsedRealtime value instead of the first
            // attempt's startTime.
            return if (reCount + 1 < 2) {
                localCmdUsbXZKJ(
                    localTime = localTime,
                    index = index,
                    cmdData = cmdData,
                    reCount = reCount + 1,
                    startTime = SystemClock.elapsedRealtime()
                )
            } else null
        }

        // Unlike the other transports, this reply is not checked with isExpectedReply. It is only
        // unwrapped by getResultDataBytes.
        return UsbHidDeviceXZKJ.instance.getResultDataBytes(readMsg)
    }

    /**
     * On its first attempt, step 0 calls resetData on the shared Ble2Manager.init, and a false
     * from sendData ends the step with null at once.
     */
    fun localCmdBLE(localTime: Int, index: Int, cmdData: ByteArray, reCount: Int = 0): ByteArray? {
        if (index == 0 && localTime == 1) {
            Ble2Manager.init.resetData()
        }
        if (localTime > 1) return null

        //发送指令
        Ble2Manager.init.sendData(cmdData)
            .takeIf { it } ?: kotlin.run {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }

        //接受指令
        var readMsg: ByteArray? = Ble2Manager.init.readDataSync(1000)

        // A null from readDataSync(1000) leads to a resend; as on the serial path, reCount 0 to 2
        // retry, giving up to four attempts.
        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            return if (reCount < 3) {
                localCmdBLE(
                    localTime = localTime,
                    index = index,
                    cmdData = cmdData,
                    reCount = reCount + 1
                )
            } else null
        }

        //校验
        return if (isExpectedReply(index, readMsg)) {
            LogUtils.e("readcard", "本地返回数据校正 成功")
            readMsg
        } else {
            LogUtils.e("readcard", "本地返回数据校正 失败")
            // A failed check retries with localTime 2, which returns null from the guard.
            localCmdBLE(
                localTime = localTime + 1,
                index = index,
                cmdData = cmdData
            )
        }
    }

    /**
     * 本地指令发送，返回校正
     * @param localTime 本地发送 读证次数
     * @param index 当前为第几步
     * @param cmdData ByteArray 需要发送的指令
     * @param reCount 接收出错时重新发送此指令，最多1次，如果仍出错，就返回null
     */
    fun localCmdUsb(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray? {
        if (index == 0 && localTime == 1) {
            // 进入本地时，先清楚无效数据
            UsbHidDevice.instance.usbReadOtherMsg()
        }

        if (localTime > 1) return null

        //发送指令
        UsbHidDevice.instance.usbWriteMsg(cmdData)
            ?: return run {
                LogUtils.i("readcard", "本地发送通信异常：index = $index")
                return null
            }

        //接受指令
        val readMsg = if (index >= 3)
                // For steps 3 and higher the read length is LocalCmd.CMD_READ_LENGTH[index], so
                // that table needs an entry for each such index; earlier steps read a fixed 64
                // bytes.
                UsbHidDevice.instance.usbReadMsg2(LocalCmd.CMD_READ_LENGTH[index], startTime)
            else
                UsbHidDevice.instance.usbReadMsg(64)

        if (readMsg == null) {
            LogUtils.i("readcard", "本地接受通信异常: index = $index")
            // Only reCount 0 passes this test, so a missing reply is resent once with a fresh
            // startTime and then gives null.
            return if (reCount + 1 < 2) {
                localCmdUsb(
                    localTime = localTime,
                    index = index,
                    cmdData = cmdData,
                    reCount = reCount + 1,
                    startTime = SystemClock.elapsedRealtime()
                )
            } else null

        }

        //校验
        return if (isExpectedReply(index, readMsg)) {
            LogUtils.e("readcard", "本地返回数据校正 成功,index = $index")
            readMsg
        } else {
            LogUtils.e("readcard", "本地返回数据校正 失败,index = $index")
            // The recursive call with localTime 2 returns null at the guard, so a reply that fails
            // the check ends this step.
            localCmdUsb(
                localTime = localTime + 1,
                index = index,
                cmdData = cmdData,
            )
        }

    }

    /**
     * 不同流程，收到数据类型才正确
     * @param index Int
     * @param readMsg ByteArray
     * @return Boolean
     */
    fun isExpectedReply(
        index: Int,
        readMsg: ByteArray
    ): Boolean {
        // Only the first two bytes are inspected; a reply shorter than two bytes throws in steps 0
        // to 3 and the catch turns that into false, so an empty array never passes those steps.
        return try {
            when (index) {
                0 -> { //通信及点名
                    if (readMsg[0] == LocalCmd.Cmd_FindDN_OK[0] && readMsg[1] == LocalCmd.Cmd_FindDN_OK[1]) {
                        true
                    } else {
                        false
                    }
                }

                1 -> { //内部认证成功
                    if (readMsg[0] == LocalCmd.CMD_InternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_InternalAuthentic_OK[1]) {
                        true
                    } else {
                        false
                    }
                }

                2 -> { //外部认证成功
                    if (readMsg[0] == LocalCmd.CMD_ExternalAuthentic_OK[0] && readMsg[1] == LocalCmd.CMD_ExternalAuthentic_OK[1]) {
                        true
                    } else {
                        false
                    }
                }

                // Step 3 is inverted: any prefix passes except the two CMD_21ERROR bytes.
                3 -> { //返回错误码时校验失败
                    if (readMsg[0] == LocalCmd.CMD_21ERROR[0] && readMsg[1] == LocalCmd.CMD_21ERROR[1]) {
                        false
                    } else {
                        true
                    }
                }

                else -> { //其他情况
                    // Steps 4 and above, and negative indices, are accepted without reading any
                    // bytes.
                    true
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /***尺寸转换**/
    internal fun scaleConversion(widthScale: Float, heightScale: Float): Pair<Float, Float> {
        // Worked example: widthScale 85.6 gives 85.6 / 85.6 × 39.6 × 10 = 396, and heightScale 54
        // gives 54 / 54 × 25.2 × 10 = 252; both are linear, so half the input gives half the
        // result.
        val resultWidthScale = widthScale / 85.6f * 39.6f * 10
        val resultHeightScale = heightScale / 54 * 25.2f * 10
        return Pair(resultWidthScale, resultHeightScale)
    }

    /**
     * 传输至网络时的组装
     * @param index Int
     * @param usbReadMsg ByteArray
     * @return String
     */
    fun socketCmd(
        index: Int,
        usbReadMsg: ByteArray
    ): String? {
        // index picks how the reply is wrapped; indices with no branch fall to the else branch and
        // return an empty string, not null.
        return when (index) {
            1 -> {
                // Step 1 needs at least 18 bytes: bytes 2 to 9 become cmdSN and bytes 10 to 17
                // become sam, and a shorter array makes copyOfRange throw out of this method.
                val cmdSN = usbReadMsg.copyOfRange(2, 10)
                val sam = usbReadMsg.copyOfRange(10, 18)
                val sendCmd = LocalCmd.CMD_Header2 + cmdSN + LocalCmd.CMD_Footer2 + sam + LocalCmd.CMD_DnFooter
                LogUtils.i("" + BytesUtils.bytesToHexString(sendCmd))
                return ReadCardRequestBuilder.buildRequestJson(sendCmd, "BBB2")
            }

            3 -> {
                // Steps 3 to 6 put a step-specific header before the whole reply and tag the
                // request with a matching code.
                val sendCmd = LocalCmd.CMD_Header11 + usbReadMsg
                return ReadCardRequestBuilder.buildRequestJson(sendCmd, "BB11")
            }

            4 -> {
                val sendCmd = LocalCmd.CMD_Header12 + usbReadMsg
                return ReadCardRequestBuilder.buildRequestJson(sendCmd, "BB12")
            }

            5 -> {
                val sendCmd = LocalCmd.CMD_Header13 + usbReadMsg
                return ReadCardRequestBuilder.buildRequestJson(sendCmd, "BB13")
            }

            6 -> {
                val sendCmd = LocalCmd.CMD_Header21 + usbReadMsg
                return ReadCardRequestBuilder.buildRequestJson(sendCmd, "BB21")
            }

            7 -> {
                // Step 7 ignores usbReadMsg and sends an empty payload.
                return ReadCardRequestBuilder.buildRequestJson(byteArrayOf(), "BB21_2")
            }

            8 -> {
                // Step 8 forwards the raw bytes with no header, passing false as the third
                // argument.
                return ReadCardRequestBuilder.buildRequestJson(usbReadMsg, "BBBB", false)
            }

            0 -> {
                // Step 0 forwards bytes 2 to 33, 32 bytes, so the reply must be at least 34 bytes
                // long; the header depends on whether the current decode type name contains
                // Finger.
                val data = usbReadMsg.copyOfRange(2, 34)
                val sendCmd =
                    if (Constant.decodeImageType.codeTypeName.contains("Finger"))
                        LocalCmd.CMD_DnHeader_ZhiWen + data + LocalCmd.CMD_DnFooter
                    else LocalCmd.CMD_DnHeader + data + LocalCmd.CMD_DnFooter

                return ReadCardRequestBuilder.buildEncodedRequest(sendCmd, Constant.decodeImageType.codeTypeName)
            }

            -1 -> {
                // Index -1 wraps the whole array between the same headers, without slicing it.
                val sendCmd =
                    if (Constant.decodeImageType.codeTypeName.contains("Finger"))
                        LocalCmd.CMD_DnHeader_ZhiWen + usbReadMsg + LocalCmd.CMD_DnFooter
                    else LocalCmd.CMD_DnHeader + usbReadMsg + LocalCmd.CMD_DnFooter
                return ReadCardRequestBuilder.buildEncodedRequest(sendCmd, Constant.decodeImageType.codeTypeName)
            }

            else -> {
                ""
            }
        }
    }

    fun idCardPhoto(
        data: IdCardData?,
        readCardListener: ReadCardListener?
    ) {

        // Null data still notifies the listener, if any, with two nulls.
        if (data == null) {
            readCardListener?.onReadIDCardPhoto(null, null)
        } else if (Constant.isIdCardPhoto && readCardListener != null) {

            // Drawing runs only when Constant.isIdCardPhoto is set and a listener exists; card
            // types other than the two handled here get the null pair at once.
            if (data.type == StatusCode.CARD_IDCARD.code) {
                // Drawing runs in an RxLifeScope coroutine; if it throws, the error block reports
                // two nulls and logs the message.
                RxLifeScope().launch({
                    drawIdCardPhoto(data, readCardListener, data)
                }, {
                    readCardListener.onReadIDCardPhoto(
                        null, null
                    )
                    LogUtils.e("idCardPhoto", "生成身份证照片异常：${it.message}")
                })

            } else if (data.type == StatusCode.CARD_IDCARD_GAT.code) {
                // The second card type is drawn by IdCardPhotoDrawer, with the same null-pair
                // report and log if drawing throws.
                RxLifeScope().launch({
                    IdCardPhotoDrawer(data, readCardListener, data).draw()
                }, {
                    readCardListener.onReadIDCardPhoto(
                        null, null
                    )
                    LogUtils.e("idCardPhoto", "生成身份证照片异常：${it.message}")
                })
            } else {
                readCardListener.onReadIDCardPhoto(null, null)
            }

        } else {
            // When the flag is off, the listener, if present, still gets the null pair, so every
            // path that does not start drawing ends in a callback.
            readCardListener?.onReadIDCardPhoto(null, null)
        }
    }

}
