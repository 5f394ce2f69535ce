package com.vallerex.bean

import com.vallerex.enums.DecodeImageType

/**
 * Description: 读卡器配置类
 */
data class SDKConfigBean(
    var openSound: Boolean = true,          //是否开启声音
    var openLog: Boolean = true,            //是否开启日志

    var path: String = "",                  //日志，语音保存文件夹路径
    var appid: String = "",                 //应用标识
    var appkey: String = "",                //应用key
    var appsecret: String = "",             //应用secret

    var ip: String = "decode-primary.example",    //服务ip
    var port: Int = 9999,                   //服务端口

    var standbyIp: String = "decode-standby.example",    //主服务备用ip
    var standbyPort: Int = 18180,                    //主服务备用端口

    var deviceFilePath: String = "/dev/ttyS2",        //设备路径
    var baudrate: Int = 115200,

    var decodeImageType: Int = DecodeImageType.LOCAL_DECODE.codeType, //读卡后解码方式，默认本地解码

    var openLocalCache: Boolean = false,    //开启本地解码时，是否开启软解码照片

    var isNeedIdCardPhoto: Boolean = false,  //是否需要伪照
    var isPassportPhoto: Boolean = true,  //是否需要证件照
    var isAsynApiResult: Boolean = false,//是否异步返回结果
    var samACCode: String = "", //SAMAC的值
    var isNeedMoveCard: Boolean = true,//解码后是否显示"移开证件"
    var isOneReadAllCardData: Boolean = true,//是否需要一次性返回所有信息
    var gatTime: Long = 0L, //获取时间的接口时间参数(传入秒级时间戳)
    var isDelPhotoWhiteBg: Boolean = false,//是否去除照片白底(仅返回照片字段有效)

)
