package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

/**
 * @Description: 电子护照数据
 */
data class TalvaDexData(
    var nameOfHolder: String = "", //姓名
    var primaryIdentifier: String = "",//姓
    var secondaryIdentifier: String = "",//名
    var gender: String = "",//性别
    var dateOfBirth: String = "",//出生日期
    var nationality: String = "",//国籍
    var dateOfExpiry: String = "",//有效期
    var documentNumber: String = "",//证件号码
    @Transient var headBitmap: Bitmap? = null, // not in JSON or Java serialization: a Bitmap is neither
    var passiveAuth: Boolean = false, //被动认证
    var chipAuth: Boolean = false, //芯片认证
    var duration: Long = 0L,//读取时间
    var mrz: String = "",//mrz码
    var personNumber: String = "", //持人证ID
    var idNumber: String = "", //身份证
    var image: ByteArray? = null,//二进制图片
    var uuid: String = "",//设备的uuid
    var issuesNumber: String = "00",//签发次数
    var place:String=""   //签发地
) : Serializable
