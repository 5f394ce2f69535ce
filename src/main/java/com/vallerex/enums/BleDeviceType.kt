/*
 * Enumerates Bluetooth LE reader models, each pairing an integer code with a display name.
 */
package com.vallerex.enums

enum class BleDeviceType(val codeType: Int, val codeTypeName: String) {
    BLE_UNKNOWN(0, "未知不支持的蓝牙设备"),
    DK309(1, "DK309"),
    CSHT_BLE_01(2, "CSHT_BLE_01"),
    CSHT_BLE_02(3, "CSHT_BLE_02"),
    ZG_BJ_BLE_01(4, "至高背夹设备01"),
    FX_YL_BLE_01(5, "烽想医疗设备01"),
}
