/*
 * Enumerates card reading channels (USB, NFC, serial port, Bluetooth, OCR and SAM module
 * variants), each with a distinct integer code and a Chinese label.
 */
package com.vallerex.enums

enum class ReadCardType(val codeType: Int, val codeTypeName: String) {
    USB(1, "usb读卡"),
    NFC(2, "nfc读卡"),
    SERIALPORT(3, "串口读卡"),
    USB_APDU(4, "usb透传读卡"),
    SAM_USB(5, "Sam模块USB读卡"),
    SAM_SERIALPORT(6, "Sam模块串口读卡"),
    BLE(7, "蓝牙读卡"),
    USB_XZKJ(8, "usb旭子科技读卡"),
    NFC_PASSPORT(9, "nfc读护照"),
    /**
     * Codes are not contiguous, since 10, 13 and 21 are unused, so a code cannot stand in for the
     * ordinal.
     */
    OCR_PASSPORT(11, "OCR识别护照"),
    USB_DK(12, "usb"),
    SERIALPORT_DK_PASSPORT(14, "读护照"),
    /**
     * This label repeats SERIALPORT's, and other labels repeat too, so only codeType tells entries
     * apart.
     */
    SERIALPORT_DK(15, "串口读卡"),
    USB_DK_PASSPORT(16, "USB读护照"),
    SAM_SERIALPORT_Multid(17, "Sam模块串口多合一读卡"),
    SAM_SERIALPORT_L550(18, "Sam模块串口读卡"),
    USB_PASSPORT(19, "F402读护照"),
    SERIALPORT_PASSPORT(20, "F402串口读护照"),
    NFC_M1(22, "NFC读写M1卡"),
    SAM_202_USB(23, "Sam指纹模块USB读卡"),
    SAM_202_SERIALPORT(24, "Sam指纹模块串口读卡"),
    BLE_ZG_BJ(25, "至高背夹蓝牙读卡"),
    UART_CK(26, "UART_CK读卡器"),
    BLE_FX_YL(27, "烽想医疗蓝牙读卡"),
    SAM_301_USB_NET(28, "Sam指纹模块USB读卡"),
    SAM_301_SERIALPORT_NET(29, "Sam指纹模块串口读卡"),
    SAM_USB_Multid(30, "Sam模块USB多合一读卡"),
}
