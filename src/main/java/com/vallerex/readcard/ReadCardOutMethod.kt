/*
 * Declares the public operations of the card reader: initialising the device (with a listener
 * only, or with a serial device file and baud rate), starting and stopping reads, reading M1 cards
 * with key bytes, reading passports, sending APDUs, renaming the BLE device and querying device,
 * firmware and reader-type details. Most read entry points come as Intent, Tag and listener-only
 * overloads of one operation. Read results are delivered through ReadCardListener or callback
 * lambdas. Device id, firmware version, reader type and APDU responses are returned directly from
 * the call instead.
 */
package com.vallerex.readcard

import android.content.Intent
import android.nfc.Tag
import app.holder.NfcReader
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import java.io.File
import java.io.UnsupportedEncodingException

/**
 * 对外方法拆分
 */
interface ReadCardOutMethod {

    /**
     * 初始化设备
     */
    fun readCardInit(initListener: InitListener?)

    /**
     * 初始化设备
     */
    fun readCardInit(device: File?, baudrate: Int, initListener: InitListener?)

    /**
     * 设备重启
     */
    fun reBoot()

    /**
     * 开启APP自动升级固件服务
     */
    fun autoUpgradeListener(upgraderListener: UpgraderListener)


    /**
     * 获取BLE电压
     */
    fun getBLEVoltage(callBack: (result: String) -> Unit)


    /**
     * 释放资源
     */
    fun readCardReleaseDestory()


    /**
     * 开始读卡
     */
    fun readCardStart(intent: Intent, readCardListener: ReadCardListener)

    /**
     * 开始读卡NFC适用
     */
    fun readCardStart(tag: Tag, readCardListener: ReadCardListener)


    /**
     * 开始读卡
     */
    fun readCardStart(readCardListener: ReadCardListener)


    /**
     * 设备信息
     */
    fun readCardDeviceid()   :String


    /**
     * 读取M1卡
     */
    fun M1Card(type: Int, keyBytes: ByteArray, readCardListener: ReadCardListener, tag: Tag)

    /*** 读取M1卡  ***/
    fun M1Card(type: Int, keyBytes: ByteArray, readCardListener: ReadCardListener, intent: Intent? = null)

    /*** 读取一次卡  ***/
    fun readCardOnceStart(readCardListener: ReadCardListener)

    /**
     * 修改蓝牙名称
     */
    @Throws(UnsupportedEncodingException::class)
    fun changeBleName(name: String, callBack: (isSuc: Boolean, msg: String) -> Unit)

    /**
     * 开关自动寻卡
     */
    fun closeOrOpenAutoFindCard(open: Boolean)

    /**
     * 退出阅读器卡片检测
     */
    fun readCardStop()


    /**
     * 读取固件版本
     */
    fun readFirmwareVersion(): String


    /**
     * sdk自定义
     */
    fun getNSdk(): NfcReader?


    /*** 护照*/
    fun readPassportStart(tag: Tag, canNumber: String, readCardListener: ReadCardListener)
    /**
     * Intent-based counterpart of the Tag overload above, using the same CAN number, whereas the
     * two later readPassportStart overloads take the document number, date of birth and date of
     * expiry strings instead.
     */
    fun readPassportStart(intent: android.content.Intent, canNumber: String, readCardListener: ReadCardListener)
    /*** 发送APDU指令并返回结果*/
    fun sendAPDUWithReturn(apdu:ByteArray,outTime:Int=1000):ByteArray?
    /*** 护照*/
    fun readPassportStart(intent: android.content.Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener)
    /*** 护照*/
    fun readPassportStart(tag: Tag, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener)
     /*** 判断读卡器类型*/
    fun readCardType(): ReadCardType
    /**
     * 验证指纹
     */
    fun checkFP(fp: Byte, outTime: Long)
}
