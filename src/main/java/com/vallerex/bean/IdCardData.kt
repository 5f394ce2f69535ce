package com.vallerex.bean

import android.graphics.Bitmap
import java.io.Serializable

/**
 * 身份证读取数据
 */
data class IdCardData(
    var address: String = "",
    var birthday: String = "",
    var dn: String = "",
    var endDate: String = "",
    var id: String = "",
    var image: ByteArray = ByteArray(0),
    var issue: String = "",
    var msid: String = "",
    var name: String = "",
    var nation: String = "",
    var sex: String = "",
    var startDate: String = "",
    var type: Int = 0,
    var uuid: String = "",
    var cardType: String = "",     // 卡类型
    var historicalNumber: String = "", // 历史编号
    var nameChinese: String = "",    // 姓名（汉字）
    var nameEnglish: String = "",    // 姓名（英文）
    var nameEnglishAdd: String = "", // 姓名（英文附加项）
    var nationlity: String = "",   // "国家或地区"
    var renewalNumber: String = "", // 换领证明编号
    var cardVersion: String = "",   // 卡版本号
    var passCheckId: String = "",
    var issuesNumber: String = ""
) : Serializable {
    /** 人脸照片; a Bitmap is not Serializable, so Java serialization leaves it out (image keeps its bytes) */
    @Transient var bitmap: Bitmap? = null
    /** 读取时间 */
    var distime: Long = 0
    /** 请求id */
    var requestId: String? = null

    /**
     * Declared outside the constructor, so these stay out of equals, hashCode, toString and
     * componentN, and copy() gives them empty defaults instead of carrying them over.
     */
    var frontPhoto: ByteArray = ByteArray(0)
    var backPhoto: ByteArray = ByteArray(0)
    var fingerPrint: ByteArray = ByteArray(0)
    /**
     * Starts empty rather than null, so callers can iterate it without a null check.
     */
    var fingerPrintData: List<FingerPrintData> = ArrayList()
}
