/*
 * Abstract fluent builder for reader settings: serial port and baud rate, service app credentials,
 * primary, standby and removable server addresses, accepted card scan types, photo handling,
 * caching, logging, sound, heartbeat, SAM code and image decoding. Every build* method returns
 * ReadSettingBuilder, so calls chain, and buildCreate ends the chain by producing a
 * ReadCardOutMethod. buildAppId, buildEncodeKey and buildUserKeyType default their parameters to
 * empty strings, so callers may omit them. buildSM4Key and buildCameraId are marked deprecated
 * with an empty message. How each setting is stored, validated or combined is left to the concrete
 * subclass.
 */
package com.vallerex.readcard

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * 读卡设置构造
 */
abstract class ReadSettingBuilder {

    /**
     * deviceFilePath 串口路径
     * baudrate 波特率
     */
    abstract fun buildSerialPort(deviceFilePath: String, baudrate: Int):ReadSettingBuilder


    /**
     * 构建关于接口服务数据的AppId,Appkey,Appsecret
     */
    abstract fun buildAppId(appid:String="", appkey:String="", appsecret:String=""):ReadSettingBuilder

    /**
     * 构建关于接口服务数据的ip地址和端口
     *
     * @param ip ip 入参格式：127.0.0.1
     */
    abstract fun buildIpAndPort(ip:String, port:Int):ReadSettingBuilder
    /**
     * 移除ip地址和端口
     *
     * @param ip ip 入参格式：127.0.0.1
     */
    abstract fun buildRemoveIpAndPort(ip:String, port:Int):ReadSettingBuilder


    /**
     * 读卡器类型
     */
    abstract fun buildReadCardType(readCardType:ReadCardType):ReadSettingBuilder


    /**
     * 设置可读取的卡片扫描类型
     */
    abstract fun buildEnableCardScanType(vararg enableCardScanType: EnableCardScanType):ReadSettingBuilder


    /**
     * 密钥
     */
    abstract fun buildEncodeKey(encryptionKey:String=""):ReadSettingBuilder



     /**
      *  读取照片的时候，是否要去除  身份证，居住证照片白底
     */
    abstract fun buildDelIdCardPhotoWhiteBg(isDel:Boolean):ReadSettingBuilder

    /**
     *  读取身份证照片
     */
    abstract fun buildNeedIdCardPhoto(isPhoto:Boolean):ReadSettingBuilder
    /**
     *  读取护照证照片
     */
    abstract fun buildNeedPassportPhoto(isPhoto:Boolean):ReadSettingBuilder

    /**
     *  重复读取同一张身份证时是否返回结果
     */
    abstract fun buildResultRepeatIdCard(resultRepeatIdCard:Boolean):ReadSettingBuilder
    /**
     *  开启本地缓存
     */
    abstract fun buildOpenLocalCache(openLocalCache:Boolean):ReadSettingBuilder

    /**
     * 备用ip地址和端口
     */
    abstract fun buildStandbyIpAndPort(ip:String, port:Int):ReadSettingBuilder

    /**
     *    构建读卡服务数据的密钥
     */
    @Deprecated("")
    abstract fun buildSM4Key(keyHex:String):ReadSettingBuilder

    /**
     *  接口结果是否异步返回
     */
    abstract fun buildIsAsynApiResult(isAsyn:Boolean):ReadSettingBuilder


    /**
     *  是否开启日志输出
     */
    abstract fun buildOpenLog(openLog:Boolean,path:String):ReadSettingBuilder
    /**
     *  开启声音播报
     */
    abstract fun buildOpenSound(openSound:Boolean):ReadSettingBuilder
    /**
     *  需要移动卡片，才会读取
     */
    abstract fun buildIsNeedMoveCard(isMove:Boolean):ReadSettingBuilder

    /**
     *      构建机台编号和售货员账号密码
     */
    abstract fun buildUserKeyType(userKey: String="", userType: String=""):ReadSettingBuilder


    /**
     *     发送心跳包
     *     isOpen 是否开启
     *     gapTime 间隔时间
     */
    abstract fun buildPingNetHeartbeat(isOpen:Boolean, gapTime:Long):ReadSettingBuilder
    /**
     * 开关所有逻辑扇区
     */
    abstract fun buildIsOpenAllSector(isOpen:Boolean):ReadSettingBuilder


    /**
     *  重启等待时间
     */
    abstract fun buildReBootGatTime(gatTime:Long):ReadSettingBuilder



    /**
     *  构建定制的sam卡号
     */
    abstract fun buildSAMCode(samCode:ByteArray):ReadSettingBuilder

    /**
     * @param displayOrientation 翻转 = 270
     * @param cameraId           = 0，
     */
    @Deprecated("")
    abstract fun buildCameraId(cameraId:Int, displayOrientation:Int):ReadSettingBuilder

    /*** @param decodeImageType  解码图像类型
     */
    abstract fun buildDecodeImageType(decodeImageType: DecodeImageType):ReadSettingBuilder

    /**
     * Ends the chain by turning the settings gathered through the preceding build* calls into the
     * reader interface; how they are applied is decided by the subclass.
     */
    abstract fun buildCreate():ReadCardOutMethod
}
