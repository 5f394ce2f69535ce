/*
 * Exposes each persisted setting as a typed property whose getter and setter go straight to
 * storage, so there is no separate save step. appid and appkey are read and written through
 * NativeUtils. The rest go through SpUtlils under the SpKeys names, each getter supplying its own
 * default when nothing is stored. loginOut resets the session-related subset and leaves device and
 * connection settings in place.
 */
package com.vallerex.cache

import com.vallerex.jni.NativeUtils

object SpManager {

    /**
     * Read and written through NativeUtils rather than SpUtlils, so SpKeys.appid plays no part in
     * this property.
     */
    var appid: String
        get() = NativeUtils.getAppid()
        set(value) {
            NativeUtils.setAppid(value)
        }

    var appkey: String
        get() = NativeUtils.getAppKey()
        set(value) {
            NativeUtils.setAppKey(value)
        }

    var token: String
        get() = SpUtlils.getString(SpKeys.token, "")
        set(value) {
            SpUtlils.putString(SpKeys.token, value)
        }

    var bluetoothAddress: String
        get() = SpUtlils.getString(SpKeys.bluetoothAddress, "")
        set(value) {
            SpUtlils.putString(SpKeys.bluetoothAddress, value)
        }

    var hardwareNumber: String
        get() = SpUtlils.getString(SpKeys.hardwareNumber, "")
        set(value) {
            SpUtlils.putString(SpKeys.hardwareNumber, value)
        }

    var deviceId: String
        get() = SpUtlils.getString(SpKeys.deviceId, "")
        set(value) {
            SpUtlils.putString(SpKeys.deviceId, value)
        }

    var lastTokenTime: Long
        get() = SpUtlils.getLong(SpKeys.lastTokenTime, 0L)
        set(value) {
            SpUtlils.putLong(SpKeys.lastTokenTime, value)
        }

    var isLogSaveFile: Boolean
        get() = SpUtlils.getBoolean(SpKeys.isLogSaveFile, false)
        set(value) {
            SpUtlils.putBoolean(SpKeys.isLogSaveFile, value)
        }

    var openSimCard: Boolean
        get() = SpUtlils.getBoolean(SpKeys.openSimCard, false)
        set(value) {
            SpUtlils.putBoolean(SpKeys.openSimCard, value)
        }
    /**
     * A getter's default is returned only while its key is absent; once any value is stored, even
     * an empty string, the getter returns that value instead.
     */
    var serviceIp: String
        get() = SpUtlils.getString(SpKeys.serviceIp, "yfs4.cardreader.example")
        set(value) {
            SpUtlils.putString(SpKeys.serviceIp, value)
        }

    /**
     * Stored as an Int, so only putInt may write this key; SharedPreferences getInt throws
     * ClassCastException if the key holds another type.
     */
    var servicePort: Int
        get() = SpUtlils.getInt(SpKeys.servicePort,9999)
        set(value) {
            SpUtlils.putInt(SpKeys.servicePort,value)
        }
    var mqttIp: String
        get() = SpUtlils.getString(SpKeys.mqttIp, "yun.vendor.example")
        set(value) {
            SpUtlils.putString(SpKeys.mqttIp, value)
        }

    var mqttPort: Int
        get() = SpUtlils.getInt(SpKeys.mqttPort, 1883)
        set(value) {
            SpUtlils.putInt(SpKeys.mqttPort, value)
        }

    /**
     * The account the MQTT service logs in to the broker with.
     */
    var mqttUserName: String
        get() = SpUtlils.getString(SpKeys.mqttUserName, "admin")
        set(value) {
            SpUtlils.putString(SpKeys.mqttUserName, value)
        }

    var mqttPassword: String
        get() = SpUtlils.getString(SpKeys.mqttPassword, "password")
        set(value) {
            SpUtlils.putString(SpKeys.mqttPassword, value)
        }

    /**
     * Where an MQTT log-upload message sends the zipped logs.
     */
    var uploadLogUrl: String
        get() = SpUtlils.getString(SpKeys.uploadLogUrl, "http://upload.example:8089/Visitor/webapi/file/uploadFile")
        set(value) {
            SpUtlils.putString(SpKeys.uploadLogUrl, value)
        }

    var SNH: String
        get() = SpUtlils.getString(SpKeys.SNH, "vendor")
        set(value) {
            SpUtlils.putString(SpKeys.SNH, value)
        }
    var reBootGatTime: Long
        get() = SpUtlils.getLong(SpKeys.reBootGatTime, 10_800)
        set(value) {
            SpUtlils.putLong(SpKeys.reBootGatTime, value)
        }
    var sdkCode: String
        get() = SpUtlils.getString(SpKeys.sdkCode, "")
        set(value) {
            SpUtlils.putString(SpKeys.sdkCode, value)
        }
    /**
     * Clears appid through NativeUtils, plus token, deviceId, lastTokenTime, the two flags, SNH
     * and sdkCode. appkey, bluetoothAddress, hardwareNumber and the server, MQTT and log-upload
     * settings are kept.
     */
    fun loginOut() {
        appid = ""
        token = ""
        deviceId = ""
        // 0L matches the getter's default, so this reads back the same as a value that was never
        // set.
        lastTokenTime = 0L
        isLogSaveFile = false
        openSimCard = false
        // This writes an empty string rather than removing the key, so afterwards SNH reads ""
        // instead of its default "vendor" until it is set again.
        SNH = ""
        sdkCode = ""
    }


}
