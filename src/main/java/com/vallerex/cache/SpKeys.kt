/*
 * Names the keys under which settings are saved in the preferences file. The string value, not the
 * constant name, is what gets stored, so changing a value leaves data saved under the old key
 * unreachable.
 */
package com.vallerex.cache

object SpKeys {
    const val deviceId = "deviceId"
    const val hardwareNumber = "hardwareNumber"
    const val openSimCard = "openSimCard"
    const val serviceIp = "serviceIp"
    const val servicePort = "servicePort"
    const val reBootGatTime = "reBootGatTime"
    const val mqttIp = "mqttIp"
    const val mqttPort = "mqttPort"
    const val mqttUserName = "mqttUserName"
    const val mqttPassword = "mqttPassword"
    const val uploadLogUrl = "uploadLogUrl"
    const val isLogSaveFile = "isLogSaveFile"
    const val appid = "read_card_appid"
    const val appkey = "read_card_appkey"
    const val token = "read_card_token"
    const val lastTokenTime = "lastTokenTime"
    const val SNH = "SNH"
    const val bluetoothAddress = "bluetoothAddress"
    const val sdkCode = "sdkCode"
}
