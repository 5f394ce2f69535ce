/*
 * Holds fixed byte sequences in one shared object: single commands, headers, footers, reply
 * patterns, and nested arrays that put commands into ordered groups. Each group in CMD_READ_DATA
 * opens with one Sector command and lists its read commands after it. Negative literals are how
 * Kotlin's signed Byte writes values from 128 to 255.
 */
package com.vallerex.constants

object NFcCmd {
    val Cmd_INIT1 = byteArrayOf(5, 0, 0)

    val CMD_INIT2 = byteArrayOf(29, 0, 0, 0, 0, 0, 8, 1, 8)

    val CMD_CloseAutoScan = byteArrayOf(1, 0)

    val Cmd_FindDN = byteArrayOf(6)

    val CMD_DnHeader = byteArrayOf(-69, -86, 1, -86, -69, -1, -1)

    val CMD_InternalAuthenticNetHeader = byteArrayOf(-69, -78)

    val CMD_Header3 = byteArrayOf(-69, -93)

    val CMD_Header11 = byteArrayOf(-69, 17)

    val CMD_Header12 = byteArrayOf(-69, 18)

    val CMD_Header13 = byteArrayOf(-69, 19)

    val CMD_Header21 = byteArrayOf(-69, 33)

    val CMD_Footer = byteArrayOf(-112, 0, 0)

    /**
     * Repeats CMD_Footer and adds two -1 bytes at the end.
     */
    val CMD_Footer2 = byteArrayOf(-112, 0, 0, -1, -1)

    val CMD_Footer3 = byteArrayOf(109, 0, 0)

    val CMD_READ_UUID = byteArrayOf(0, 54, 0, 0, 8)

    /**
     * Every Sector command below has the same first six bytes as this one and differs only in the
     * last byte.
     */
    val CMD_SectorDN = byteArrayOf(0, -92, 0, 0, 2, 96, 2)

    val CMD_READ_DN = byteArrayOf(-128, -80, 0, 0, 32)

    val CMD_InternalAuthentic = byteArrayOf(0, -124, 0, 0, 8)

    val CMD_Sector11 = byteArrayOf(0, -92, 0, 0, 2, 96, 17)

    val CMD_Read11 = byteArrayOf(-128, -80, 0, 0, -42)

    val CMD_Sector12 = byteArrayOf(0, -92, 0, 0, 2, 96, 18)

    val CMD_FirstRead12 = byteArrayOf(-128, -80, 0, 0, -96)

    val CMD_SecondRead12 = byteArrayOf(-128, -80, 0, -96, 96)

    val CMD_Sector13 = byteArrayOf(0, -92, 0, 0, 2, 96, 19)

    val CMD_Sector21 = byteArrayOf(0, -92, 0, 0, 2, 96, 33)

    val CMD_OneRead = byteArrayOf(-128, -80, 0, 0, -46)

    /**
     * CMD_OneRead through CMD_FiveRead appear in both the 13 and 21 groups, so those two groups
     * differ only in their first element.
     */
    val CMD_TwoRead = byteArrayOf(-128, -80, 0, -46, -46)

    val CMD_ThreeRead = byteArrayOf(-128, -80, 1, -92, -46)

    val CMD_FourRead = byteArrayOf(-128, -80, 2, 118, -46)

    val CMD_FiveRead = byteArrayOf(-128, -80, 3, 72, -72)

    /**
     * Arrays hold references, not copies, so changing a byte of a listed command such as
     * CMD_OneRead changes it in every group that lists it.
     */
    val CMD_READ_DATA11 = arrayOf(
        CMD_Sector11,
        CMD_Read11
    )

    val CMD_READ_DATA12 = arrayOf(
        CMD_Sector12,
        CMD_FirstRead12, CMD_SecondRead12
    )

    val CMD_READ_DATA13 = arrayOf(
        CMD_Sector13,
        CMD_OneRead, CMD_TwoRead, CMD_ThreeRead,
        CMD_FourRead, CMD_FiveRead
    )

    val CMD_READ_DATA21 = arrayOf(
        CMD_Sector21,
        CMD_OneRead, CMD_TwoRead,
        CMD_ThreeRead, CMD_FourRead, CMD_FiveRead
    )

    /**
     * The outer order is 11, 12, 13, 21, so index 2 gives CMD_READ_DATA13, and its element 0 is
     * CMD_Sector13.
     */
    val CMD_READ_DATA = arrayOf(
        CMD_READ_DATA11, CMD_READ_DATA12,
        CMD_READ_DATA13, CMD_READ_DATA21
    )

    /**
     * Equals Cmd_FindDN followed by a 0 byte.
     */
    val Cmd_FindDN_OK: ByteArray = byteArrayOf(6, 0)

    val CMD_InternalAuthentic_OK: ByteArray = byteArrayOf(7, 0)

    val CMD_ExternalAuthentic_OK: ByteArray = byteArrayOf(8, 0)

    val CMD_21ERROR: ByteArray = byteArrayOf(69, 82)

    val CMD_FirmwareVersion: ByteArray = byteArrayOf(100)

    val CMD_ReadSerialNumber: ByteArray = byteArrayOf(48)

    /**
     * Equals CMD_ReadSerialNumber followed by a 0 byte, and has the same content as CMD_8.
     */
    val CMD_CheckSerialNumber: ByteArray = byteArrayOf(48, 0)

    val CMD_1 = byteArrayOf(38)

    val CMD_2 = byteArrayOf(93, 32)

    val CMD_3 = byteArrayOf(95, 32)

    val CMD_4 = byteArrayOf(97, 32)

    val CMD_5 = byteArrayOf(93, 112)

    val CMD_6 = byteArrayOf(0, -92, 0, 0, 2, 63, 0)

    val CMD_7 = byteArrayOf(0, -80, -123, 0, 0)

    val CMD_8 = byteArrayOf(48, 0)

    val CMD_9 = byteArrayOf(90)

    val CMD_10 = byteArrayOf(0, -80, -122, 0, 0)

    val CMD_11 = byteArrayOf(0, -80, 85, 0, 30)

    val CMD_15 = byteArrayOf(0, -80, 95, 0, 14)

    val CMD_16 =
        byteArrayOf(
            0, -92, 4, 0, 15,
            115, 120, 49, 46, 115,
            104, 46, -55, -25, -69,
            -31, -79, -93, -43, -49,
        )

    /**
     * Holds the same four bytes that open CMD_16, without the rest.
     */
    val CMD_21 = byteArrayOf(0, -92, 4, 0)

}
