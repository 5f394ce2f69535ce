/*
 * Pairs each status with a unique integer code and a Chinese message, covering initialization, USB
 * and serial faults, decode and card-search progress, M1 read, write and key-change steps, and the
 * detected card kind.
 */
package com.vallerex.enums

enum class StatusCode(val code: Int, val msg: String) {
    READCARD_SUCCESS(1000, "解码成功"),
    /**
     * Only this code has three digits; every other code lies between 1000 and 1110.
     */
    ININ_ING(100, "初始化中"),
    ININ_OK(1001, "初始化成功"),
    ININ_FAILE(1002, "初始化失败"),
    USB_NODEVICE_CODE(1003, "未发现读卡设备,请检查usb连接"),
    USB_NOREADCARD_CODE(1004, "没有检测到读卡设备"),
    USB_SYSYTEMREEOE_CODE(1005, "系统usb异常,请检查usb连接"),
    USB_NOINTERFACE_CODE(1006, "usb没有建立连接"),
    USB_NOCHANNLE_CODE(1007, "usb通道打开失败"),
    USB_NOSERVICE_CODE(1008, "没有usb服务"),
    SOCKET_SYS_CODE(1010, "网络通讯异常"),
    LOCAL_DATA_ERROR(1018,"本地通信失败"),
    UNKONW_ERROR(1020, "未知异常"),
    READCARD_START(1021, "解码开始"),
    READCARD_FAILE(1022, "解码失败"),
    READCARD_READING(1023, "解码中"),
    FIND_CARD_START(1024, "开始寻卡"),
    FIND_CARD_FAIL(1025, "寻卡失败"),
    FIND_CARD_SUCCESS(1026, "寻卡成功"),
    CHECK_FP_START(1027,"开始核验指纹"),
    /**
     * The 1100 to 1110 block covers M1 key checks, writes, reads and key changes.
     */
    M1_PSW_FAIL(1100, "M1密钥验证错误"),
    M1_WRITE_START(1101,"开始写入M1"),
    M1_WRITE_SUCCESS(1102, "写入M1成功"),
    M1_WRITE_FAIL(1103, "写入M1失败"),
    M1_READ_START(1104,"开始读取M1"),
    M1_READ_SUCCESS(1105, "读取M1成功"),
    M1_READ_FAIL(1106, "读取M1失败"),
    M1_UPPSW_START(1107, "开始M1改密"),
    M1_UPPSW_SUCCESS(1108, "M1改密成功"),
    M1_UPPSW_FAIL(1109,"M1改密失败"),
    M1_ERROR(1110, "M1操作异常"),
    /**
     * Declared after the 1100 block, so ordinal order does not follow code order.
     */
    READ_UID_FAILE(1031, "UID异常"),
    SERIALPORT_NOINTERFACE_CODE(1036, "串口异常，请检查设备"),
    SERIALPORT_DATA_ERROR(1038, "串口异常"),
    /**
     * From here on, entries name a card kind rather than an outcome, grouped in blocks of ten
     * codes.
     */
    CARD_IC(1040, "IC卡"),
    CARD_M1(1041, "M1卡"),
    CARD_LCT_STUDENT(1051, "绿城通学生卡"),
    CARD_LCT_NORMAL(1052, "绿城通普通卡"),
    CARD_LCT_OLD(1053, "绿城通老年卡"),
    CARD_SB(1060, "社保卡"),
    CARD_BANK(1061, "银行卡"),
    CARD_CMCC_SIM(1070, "中国移动超级SIM卡"),
    CARD_CUCC_SIM(1071, "中国联通超级SIM卡"),
    CARD_CTCC_SIM(1072, "中国电信超级SIM卡"),
    CARD_IDCARD(1080, "中国居民身份证"),
    CARD_IDCARD_FOREIGN( 1081, "新版外国永久居住证"),
    CARD_IDCARD_GAT( 1082,"港澳台居住证"),
    CARD_IDCARD_FOREIGN_OLD(1083, "老版外国永久居住证"),

}
