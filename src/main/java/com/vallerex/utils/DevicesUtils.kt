/*
 * Collects device identifiers from build fields, system properties, secure settings and the
 * telephony service, and derives an MD5 hex string or a random IMEI-shaped string. Each reader
 * catches its own exceptions and returns a fallback, mostly an empty string, instead of throwing.
 * getDeviceId is the cached entry point: it reads a stored id first, otherwise asks OAIDManager
 * for one, then stores a non-empty result.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DevicesUtils {

    /**
     * 获取系统属性
     *
     * @param key 属性key
     * @param defaultValue 如果找不到，需要返回的默认值
     * @return
     */
    private fun getSystemProperties(key: String, defaultValue: String = ""): String {
        var value = defaultValue
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java, String::class.java)
            // The reflective get is given "unknown" as its own fallback, so a missing property
            // yields "unknown" and defaultValue comes back only when the reflection itself throws.
            value = get.invoke(clazz, key, "unknown") as String
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * 获取DeviceUUID
     */
    fun getDeviceUUID(): String {
        //Build类为硬件信息类
        return try {
            // Sums eight length-mod-10 digits, so devIdShort lies in 0..72; an Int's hashCode is
            // the value itself, so a sum of 31 gives the high half 00000000-0000-001f, and the
            // serial's hashCode, sign-extended to Long, fills the low half.
            val devIdShort = Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                    Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 +
                    Build.ID.length % 10 + Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            val serial = Build.SERIAL
            //使用上述两个值组装
            //使用UUID创建一个唯一标识
            UUID(devIdShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取AndroidId
     * @return
     */
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取设备Serial
     *
     * @return
     */
    fun getSERIAL(): String {
        return try {
            Build.SERIAL
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取手机IMEI
     * @return
     */
    fun getPhoneIMEI(context: Context): String {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null deviceId becomes an empty string; a SecurityException from the telephony call
            // is caught below and also yields an empty string.
            tm.deviceId ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取设备ID
     */
    fun getDeviceId(context: Context): String {
        // Runs on every call, ahead of reading the stored id.
        MmkvManager.init(context, false)
        var deviceId = SpManager.deviceId
        // A stored non-empty id short-circuits the lookup, so the id stays fixed once saved.
        if (!TextUtils.isEmpty(deviceId)) {
            LogUtils.e("readcard", "当前读取到设备的SN: $deviceId")
            return deviceId
        }
        deviceId =  OAIDManager.init.getOAID(context)
        LogUtils.e("readcard", "当前读取到设备的SN: $deviceId")
        // Only a non-empty result is stored, so an empty one is looked up again on the next call.
        if (!TextUtils.isEmpty(deviceId)) {
            SpManager.deviceId = deviceId
        }
        return deviceId
    }

    /**
     * 获取设备SN：依次尝试 Build.SERIAL、ro.serialno 系统属性、Build.getSerial()
     *
     * @return
     */
    @SuppressLint("MissingPermission")
    fun getDeviceSN(): String? {
        // Tries three sources in order and returns the first that is neither empty nor "unknown";
        // the Build.getSerial result is returned unchecked, and an exception leaves sn at whatever
        // the earlier steps set.
        var sn = ""
        try {
            val serial = Build.SERIAL
            if (serial != "" && serial != "unknown") {
                return serial
            }
            val c = Class.forName("android.os.SystemProperties")
            val get =
                c.getMethod("get", String::class.java)
            sn = get.invoke(c, "ro.serialno") as String
            if (sn != "" && sn != "unknown") {
                return sn
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sn = Build.getSerial()
            }
        } catch (ignored: Exception) {
        }
        return sn
    }

    @SuppressLint("DefaultLocale")
    fun getRandomImei(): String? {
        // Concatenates "86", a number in 100..999, two numbers in 10000..99999 and the epoch
        // millis, e.g. 86 + 512 + 40321 + 77890 + a 13-digit time gives a 28-character string.
        return "86" + (100 + Math.random() * 900).toInt() + (10000 + Math.random() * 90000).toInt() + (10000 + Math.random() * 90000).toInt() + System.currentTimeMillis()
    }
    /**
     * Returns 32 lowercase hex characters for the input's UTF-8 bytes, or an empty string for
     * empty input or when MD5 is unavailable.
     */
    fun md5(string: String): String? {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        var md5: MessageDigest? = null
        try {
            md5 = MessageDigest.getInstance("MD5")
            val bytes = md5!!.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"); a byte of
                // 0x0a gives "a" and is padded to "0a", so each byte spans exactly two characters.
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                result += temp
            }
            return result
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
