/*
 * Collects fixed byte sequences for the card reader: commands to send, short two-byte result
 * patterns, and header and footer markers around larger data blocks. Each value is one shared
 * ByteArray; val fixes only the reference, so writing into an array changes it for every user.
 * CMD_USB_READ and CMD_READ_LENGTH are parallel seven-entry arrays, so the same index pairs a read
 * step with its length; for example, index 3 pairs CMD_Sector11 with 214, and index 0 pairs
 * Cmd_FindDN with 34.
 */
package com.vallerex.constants

object LocalCmd {

    //命令集合
    val Cmd_RESET_SAM = byteArrayOf(
        0xBB.toByte(), 0xFF.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0, 3, 0x10, 0xFF.toByte(), 0xEC.toByte()
    )
    val Cmd_RESET = byteArrayOf(0x66.toByte())

    //自定义格式开始校验
    val startArray = byteArrayOf(0x01, 0x02, 0x03)

    //测试读卡相关
    val CMD_Test = byteArrayOf(0x00.toByte(), 0x0, 0x01.toByte(), 0x02.toByte())

    //音量控制
    val Cmd_voice = byteArrayOf(0x65.toByte(), 0x32.toByte())

    //保留
    val Cmd_ic = byteArrayOf(0x0D.toByte())

    //保留
    val Cmd_Uid = byteArrayOf(0x0C.toByte())

    //保留
    val socialCardId = byteArrayOf(0x14.toByte())

    //保留
    val greenCityPass = byteArrayOf(0x15.toByte())

    //M1卡
    val m1CardNo = byteArrayOf(0x02.toByte())

    //自动寻卡
    //自定义格式
    val CMD_OpenAutoScan = byteArrayOf(0x01.toByte(), 0x01.toByte())

    //关闭自动寻卡
    //自定义格式
    val CMD_CloseAutoScan = byteArrayOf(0x01.toByte(), 0x00.toByte())

    //开启离开检测卡
    //自定义格式
    val CMD_MOVEN_CARD = byteArrayOf(0x0F.toByte(), 0x0)

    //关闭离开检测卡
    //自定义格式
    val CMD_Close_MOVEN_CARD = byteArrayOf(0x0F.toByte(), 0x1)

    //读卡详细
    //失败
    val Cmd_FindDN_FAILE = byteArrayOf(0x00, 0x00)

    //自定义格式开始读卡
    val Cmd_FindDN = byteArrayOf(0x06)

    //自定义格式开始读取最新命令
    val CMD_InternalAuthentic = byteArrayOf(0x07)

    //自定义格式开始读取最新身份命令
    val CMD_ExternalAuthentic = byteArrayOf(0x08)

    //自定义格式开始读取最新 11区
    val CMD_Sector11 = byteArrayOf(0x0B, 0x11, 0X00, 0xD6.toByte())

    //自定义格式开始读取最新 12区
    val CMD_Sector12 = byteArrayOf(0x0B, 0x12, 0X01, 0x00)

    //自定义格式开始读取最新 13区
    val CMD_Sector13 = byteArrayOf(0x0B, 0x13, 0X04, 0x00)

    //自定义格式开始读取最新 21区
    val CMD_Sector21 = byteArrayOf(0x0B, 0x21, 0X04, 0x00)

    /**
     * Each *_OK pattern from here through CMD_ExternalAuthentic_OK begins with its command's own
     * byte (0x0D, 0x0C, 0x06, 0x07, 0x08) followed by 0x00.
     */
    val Cmd_ic_OK = byteArrayOf(0x0D.toByte(), 0x00)

    val Cmd_Uid_OK = byteArrayOf(0x0C.toByte(), 0x00)

    /**
     * Ends in 0x00 like Cmd_Uid_OK but begins with 0xFE instead of the 0x0C command byte.
     */
    val Cmd_UidFE_OK = byteArrayOf(0xFE.toByte(), 0x00)


    /**
     * Same contents as Cmd_FindDN_FAILE and CMD_AutoScan_FAILE, so these two zero bytes alone do
     * not show which operation produced them.
     */
    val Cmd_READ_FAILE = byteArrayOf(0x00, 0x00)

    /**
     * Same bytes as CMD_CloseAutoScan, while CMD_AutoScan_SB_OK matches CMD_OpenAutoScan; all
     * three *_OK scan patterns share the first byte 0x01 and differ only in the second.
     */
    val CMD_AutoScan_OK = byteArrayOf(0x01.toByte(), 0x00.toByte())

    val CMD_AutoScan_FAILE = byteArrayOf(0x00, 0x00)

    val CMD_AutoScan_ID_OK = byteArrayOf(0x01.toByte(), 0x10.toByte())

    val CMD_AutoScan_SB_OK = byteArrayOf(0x01.toByte(), 0x01.toByte())

    val Cmd_FindDN_OK = byteArrayOf(0x06.toByte(), 0x00.toByte())

    val CMD_InternalAuthentic_OK = byteArrayOf(0x07.toByte(), 0x00.toByte())

    val CMD_ExternalAuthentic_OK = byteArrayOf(0x08.toByte(), 0x00.toByte())


    val CMD_21ERROR = byteArrayOf(0x45.toByte(), 0x52.toByte())


    /**
     * Same single byte as socialCardId.
     */
    val CMD_SB_NUMBER = byteArrayOf(0x14.toByte())

    //版本号查询
    val CMD_FirmwareVersion = byteArrayOf(0x64.toByte())

    //读唯一ID命令
    val CMD_ReadSerialNumber = byteArrayOf(0x30.toByte())

    //验证唯一ID命令
    val CMD_CheckSerialNumber = byteArrayOf(0x30.toByte(), 0x00)

    val CMD_WriteSerialNumber = byteArrayOf(0x99.toByte())

    val CMD_DnHeader = byteArrayOf(0xBB.toByte(), 0xAA.toByte(), 1, 0xAA.toByte(), 0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte())

    /**
     * Differs from CMD_DnHeader only in its third byte, 2 instead of 1.
     */
    val CMD_DnHeader_ZhiWen = byteArrayOf(0xBB.toByte(), 0xAA.toByte(), 2, 0xAA.toByte(), 0xBB.toByte(), 0xFF.toByte(), 0xFF.toByte())

    /**
     * Same three bytes as CMD_Footer; CMD_Footer2 is that footer followed by two 0xFF bytes.
     */
    val CMD_DnFooter = byteArrayOf(0x90.toByte(), 0x00, 0x00)


    /**
     * Every CMD_Header* begins with 0xBB and differs only in its second byte; for 11, 12, 13 and
     * 21 that byte equals the second byte of the matching CMD_Sector* command.
     */
    val CMD_Header1 = byteArrayOf(0xBB.toByte(), 0xA2.toByte())

    val CMD_Header2 = byteArrayOf(0xBB.toByte(), 0xB2.toByte())

    val CMD_Header3 = byteArrayOf(0xBB.toByte(), 0xA3.toByte())

    val CMD_Header11 = byteArrayOf(0xBB.toByte(), 0x11.toByte())

    val CMD_Header12 = byteArrayOf(0xBB.toByte(), 0x12.toByte())

    val CMD_Header13 = byteArrayOf(0xBB.toByte(), 0x13.toByte())

    val CMD_Header21 = byteArrayOf(0xBB.toByte(), 0x21.toByte())

    val CMD_HeaderBB = byteArrayOf(0xBB.toByte(), 0xBB.toByte())

    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00, 0x00)

    val CMD_Footer2 = byteArrayOf(0x90.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte())


    //usb方式拿到读卡类型
    val CMD_USB_READ = arrayOf(
        Cmd_FindDN, CMD_InternalAuthentic, CMD_ExternalAuthentic, CMD_Sector11, CMD_Sector12, CMD_Sector13, CMD_Sector21
    )

    //读取内部命令长度
    val CMD_READ_LENGTH = arrayOf(34, 18, 2, 214, 256, 1024, 1024)
}
