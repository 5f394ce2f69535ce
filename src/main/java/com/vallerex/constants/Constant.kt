/*
 * Holds process-wide settings and fixed identifiers in one singleton: MQTT topic prefixes, USB
 * identifier pairs, connection and serial defaults, and flags that other code reads at runtime.
 * Any field declared var can be reassigned by any caller, and the new value is seen by all later
 * readers. The @Volatile fields are shared across threads, so a write on one thread becomes
 * visible to reads on others without locking. Card scan types are queried through
 * hasEnableCardScanType instead of reading the list directly.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * Being an object, every field has exactly one value for the whole process.
 */
object Constant {

    /*****************MQTT消息主题开始**************** */
    //配置过来的消息
    const val MQTT_SDK_CONFIG = "csht/android/readcard/config/"

    //启停日志过来的MQTT消息
    const val MQTT_ONLINE_LOG = "csht/android/readcard/onlineLogConfig/"

    //日志解析上传日志文件上传
    const val MQTT_ONLINE_LOG_PUSH = "csht/android/readcard/onlineLogPush/"

    // MQTT心跳上传
    const val MQTT_HEARTBEAT_TOPIC = "mqtt/android/sdk/heartbeat/"

    // MQTT开启自动批改功能
    const val MQTT_AUTO_GRADE_TOPIC = "csht/readcard/autograde/"

    // MQTT上传日志文件
    const val MQTT_DEVICE_UPLOAD_LOG_FILE = "csht/device/uploadLogFile/"

    /*****************MQTT消息主题结束**************** */


    const val USB_PID = 258

    const val USB_VID = 49686

    //该类型设备的判断
    const val USB_XZKJ_VID = 1155

    const val USB_XZKJ_PID = 12322

    /**
     * SAM_USB_VID_2/SAM_USB_PID_2 and USB_C_VID/USB_C_PID hold the same pair, so a device matching
     * one also matches the other; USB_DK_VID shares the same vendor value and differs only in its
     * product value.
     */
    const val SAM_USB_VID_2 = 0x0483

    const val SAM_USB_PID_2 = 0x5751

    //该类型设备的判断
    const val USB_C_VID = 0x0483

    const val USB_C_PID = 0x5751

    //DK 类型设备的判断
    const val USB_DK_VID = 0x0483

    const val USB_DK_PID = 0x572B

    const val SAM_USB_VID = 1024

    const val SAM_USB_PID = 50010

    const val USB_PVN = 1

    //TCP相关
    //TCP连接地址
    var SOCKETIP = "reader-server.example"

    //TCP占个默认
    var PORT = 9999

    //串口波特率默认是这个
    var baudrate = 115200

    //显示方向
    var displayOrientation = 0

    //摄像头ID
    var cameraId = 1


    var APPID = ""

    var isOpenLocalCache = true

    var isAsynDebug = true

    /**
     * Volatile so a change made on one thread is seen by reader threads without further locking.
     */
    @Volatile
    var isNeedMoveCard = true

    //发布版本
    var SDK_VERSION_NAME = "4.2.7"

    //是否开启声音校验
    var OPEN_VOICE = false

    //是否使用串口
    @Volatile
    var OPEN_SERIALPORT = false

    //计数
    @Volatile
    var count: Long = 0L


    @Volatile
    var userKey = ""

    @Volatile
    var userType = ""

    //是否使用mqtt 方式
    var isMqtt = false

    //是否使用异步
    var isAsyn = false

    //是否一次读取所有卡片信息
    @Volatile
    var isOneReadAllCardData = false

    //是否监听usb移动卡方式
    @Volatile
    var OPEN_USB = false

    //存放设备唯一信息文件  不新增文件  自定义
    var deviceFilePath = ""

    //是否ping外网保证回调正常使用
    var pingNetIsOpen = false

    //pingNet的间隔
    var pingNetGapTime: Long = 60000

    //校验硬件
    var SNH = "zrgk"
    var deviceName = ""

    var hardwareNumber = ""

    //是否获取证件照
    var isIdCardPhoto = false

    //固件版本号
    var firmwareVersion = ""

    //获取个人照片
    var isPassportPhoto = false


    //读卡方式
    var READCARD_TYPE: ReadCardType = ReadCardType.USB

    //解码类型  本地解码   回传解码
    var decodeImageType = DecodeImageType.LOCAL_DECODE

    //本地解码 是否多次页面回调  默认是
    var resultRepeatIdCard = true

    //socket重试默认次数
    const val maxretryCount = 3

    //是否删除人像照处理白色背景
    var isDelIdCardPhotoWhiteBg = true

    /**
     * Starts empty, so hasEnableCardScanType returns false for every type until entries are added;
     * adding the same type twice does not change that check.
     */
    var enableCardScanType: MutableList<EnableCardScanType> = ArrayList()

    /**
     * Answers by a linear contains scan over enableCardScanType.
     */
    fun hasEnableCardScanType(type: EnableCardScanType) = enableCardScanType.contains(type)

    //初始化SamCode
    var samCode = byteArrayOf()



}
