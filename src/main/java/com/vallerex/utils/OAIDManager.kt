/*
 * Derives one device identifier by trying sources in priority order and tagging the result with a
 * prefix that marks its source. getOAID drives the chain: a serial-based id from getDeviceId,
 * ControlDevice for one model, SystemPropManager's SN, then the OAID library's OAID and IMEI, and
 * finally an MD5 of build-derived values. isClassExists is consulted before any optional library
 * class is touched. A single shared instance is created lazily through the companion's init, while
 * the pseudo-id cache lives in the companion.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.ControlDevice
import android.os.Build
import android.text.TextUtils
import com.vallerex.encryption.md5.MD5Util
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.imin.library.SystemPropManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

class OAIDManager {

    companion object {

        /**
         * Cache for getPseudoID, held in the companion so every instance shares it.
         */
        private var pseudoId: String? = null
        /**
         * 单例模式
         * @return
         */
        @JvmStatic
        val init by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            // Created on first access under a lock, so every caller gets the same instance.
            OAIDManager()
        }
    }

    /**
     * 获取伪ID，基于硬件信息，并不一定完全正确
     */
    private fun getPseudoID(): String {
        // Double-checked: the lock is taken only while the cache is empty, and the inner check
        // stops a waiting thread from building it a second time.
        if (pseudoId == null) {
            synchronized(OAIDManager::class.java) {
                if (pseudoId == null) {
                    pseudoId = pseudoID()
                }
            }
        }
        if (null == pseudoId) {
            pseudoId = ""
        }
        return pseudoId ?: ""
    }

    /**
     * 生成伪设备SN
     */
    private fun pseudoID(): String {
        // Appends fifteen digits, each a field length mod 10; for example, a BOARD of "msm8953"
        // adds 7. An exception partway returns only the digits appended so far.
        var deviceId = StringBuilder()
        try {
            //BOARD.length()与主板型号有关，系统相同的情况下，与硬件关系大，保持相对不变
            //其他大多数值也都不是一直不变的字符串，不是很发可靠，故此处取其长度模上10，使其相对稳定
            deviceId.append(Build.BOARD.length.rem(10))
                .append(Build.SUPPORTED_ABIS.contentDeepToString().length.rem(10))
                .append(Build.DEVICE.length.rem(10))
                .append(Build.DISPLAY.length.rem(10))
                .append(Build.HOST.length.rem(10))
                .append(Build.ID.length.rem(10))
                .append(Build.MANUFACTURER.length.rem(10))
                .append(Build.BRAND.length.rem(10))
                .append(Build.MODEL.length.rem(10))
                .append(Build.PRODUCT.length.rem(10))
            deviceId.append(Build.BOOTLOADER.length.rem(10))
            deviceId.append(Build.HARDWARE.length.rem(10))
            deviceId.append(Build.TAGS.length.rem(10))
                .append(Build.TYPE.length.rem(10))
                .append(Build.USER.length.rem(10))
        } catch (e: Exception) {
        }
        return deviceId.toString()
    }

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
            // A missing key gives "unknown" and defaultValue is returned only if reflection
            // throws; getDeviceId rejects the "unknown" case.
            value = get.invoke(clazz, key, "unknown") as String
        } catch (e: Exception) {
        }

        return value
    }

    /**
     * 根据硬件信息生成设备UUID
     */
    private val deviceUUID: String
        get() = try {
            // Same construction as DevicesUtils.getDeviceUUID: a 0..72 sum in the high bits and
            // the serial hash in the low bits, so devices with equal field lengths and the same
            // serial get the same value.
            val devIdShort = Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                    Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 +
                    Build.ID.length % 10 + Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            val serial = Build.SERIAL
            //使用UUID创建一个唯一标识
            UUID(devIdShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }


    /**
     * 获取设备SN：依次尝试 Build.SERIAL、ro.serialno 系统属性、Build.getSerial()
     *
     * @return
     */
    @get:SuppressLint("MissingPermission", "NewApi")
    private val deviceSN: String
        get() {
            // Same three-step order as DevicesUtils.getDeviceSN, but this reflective get takes
            // only the key.
            var sn = ""
            try {
                val serial = Build.SERIAL
                if (serial != "" && serial != "unknown") {
                    return serial
                }
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java)
                sn = get.invoke(c, "ro.serialno") as String
                if (sn != "" && sn != "unknown") {
                    return sn
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    sn = Build.getSerial()
                }
            } catch (localException: Exception) {
            }

            return sn
        }

    /**
     * MD5
     * @param string
     * @return
     */
    private fun md5(string: String): String? {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        var md5: MessageDigest? = null
        try {
            md5 = MessageDigest.getInstance("MD5")
            // Same encoding as DevicesUtils.md5: 32 lowercase hex characters, or an empty string
            // for empty input.
            val bytes = md5!!.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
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

    /**
     * 获取OAID
     *
     * @param context 上下文
     */
    fun getOAID(context: Context): String {
        LogUtils.e("设备BRAND:" + Build.BRAND + ", MODEL:" + Build.MODEL)
        try {
            // First choice is the serial-based id, already prefixed "10"; an id of 60 or more
            // characters becomes "10" plus its MD5. For example, a 26-character SN gives 2 + 26 +
            // 32 = 60 characters and is hashed.
            var deviceSN = getDeviceId(context) //deviceSN
            if (!TextUtils.isEmpty(deviceSN) && "unknown" != deviceSN) {
                return if (deviceSN.length >= 60) {
                    "10" + MD5Util.stringMD5(deviceSN)
                } else {
                    deviceSN
                }
            }
            LogUtils.e("未获取到设备原SN")
            //添加定制设备 此设备通过ControlDevice获取SN
            val model = Build.MODEL
            // This model reads its identifiers from ControlDevice, and the branch returns an empty
            // string instead of reaching the uid fallback when both values are missing or an
            // exception occurs.
            if (model.uppercase() == "V9100") {
                try {
                    // Checked by name first: referencing a missing class would throw
                    // NoClassDefFoundError, an Error that the surrounding catch of Exception does
                    // not handle.
                    if (isClassExists("android.hardware.ControlDevice")) {
                        val device = ControlDevice(context)
                        val userkey = device.getUserkey("ro.serialno")
                        val systemNuber = device.getSystemNuber(1)
                        var sn = ""
                        if (!TextUtils.isEmpty(userkey) && "unknown" != userkey) {
                            sn += userkey
                        }
                        if (!TextUtils.isEmpty(systemNuber) && "unknown" != systemNuber) {
                            sn += systemNuber
                        }
                        if (sn != "") {
                            // The two values are joined with model, brand and board before
                            // hashing, giving "40" plus 32 hex characters.
                            return "40" + md5(sn + Build.MODEL + Build.BRAND + Build.BOARD)
                        }
                    } else {
                        LogUtils.e("未导入ControlDevice库，无法获取SN")
                    }
                } catch (e: Exception) {
                }
                return ""
            }else{
                // 这里判断是否为一敏设备
                if (isClassExists("com.imin.library.SystemPropManager")) {
                    try {
                        // This SN is returned with no prefix and no hashing, unlike the other
                        // sources.
                        deviceSN = SystemPropManager.getSn()
                        LogUtils.e("一敏设备的SDK，获取SN:$deviceSN")
                        if (!TextUtils.isEmpty(deviceSN) && "unknown" != deviceSN) {
                            return deviceSN
                        }
                    } catch (e: Exception) {
                        LogUtils.e("一敏设备的SDK，无法获取SN, " + e.message)
                    }
                }
                if (!isClassExists("com.github.gzuliyujiang.oaid.DeviceIdentifier")) {//未导入oaid库
                    LogUtils.e("未导入Android_CN_OAID库，无法获取OAID")
                } else {
                    try {
                        //判断设备是否不支持获取oaid/aaid/vaid/....的设备时，因统一使用 gzuliyujiang库获取，所以需要先判断再获取
                        if (DeviceID.supportedOAID(context)) {
                            LogUtils.e("设备支持OAID/AAID")
                            val oaid = DeviceIdentifier.getOAID(context)
                            if (!TextUtils.isEmpty(oaid) && "unknown" != oaid) {
                                // Values starting with "0123456789", or whose dash-free form
                                // starts with eight zeros, are rejected like blank ones; an
                                // accepted value gets the "oaid" prefix and is hashed when 60
                                // characters or longer.
                                if (!(oaid.startsWith("0123456789") || oaid.replace("-", "").startsWith("00000000"))) {
                                    return if (oaid.length >= 60) {
                                        "oaid" + MD5Util.stringMD5(oaid)
                                    } else {
                                        "oaid$oaid"
                                    }
                                }
                            }
                        }
                        //获取OAID/AAID失败，或为不支持的OAID设备，尝试读取IMEI
                        // IMEI
                        val imei = DeviceIdentifier.getIMEI(context)
                        if (!TextUtils.isEmpty(imei) && "unknown" != imei) {
                            // Same filtering and length rule as for the OAID, with the "imei"
                            // prefix.
                            if (!(imei.startsWith("0123456789") || imei.replace("-", "").startsWith("00000000"))) {
                                return if (imei.length >= 60) {
                                    "imei" + MD5Util.stringMD5(imei)
                                } else {
                                    "imei$imei"
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("获取OAID/AAID/IMEI出现异常：" + e.message)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("获取SN出现异常：" + e.message)
        }

        // Reached when no earlier source returned; gives "uid" plus the MD5 of the dash-free UUID,
        // 35 characters in all, or just "uid" when deviceUUID failed.
        return "uid" + md5(deviceUUID.replace("-", ""))

    }



    /**
     * 获取设备ID
     */
    @SuppressLint("NewApi")
    private fun getDeviceId(context: Context): String {
        // Reads the getter once, because each access of deviceSN queries the sources again.
        var deviceSN = deviceSN

        try {
            // SN无效时改用 gsm.serial 系统属性
            if (TextUtils.isEmpty(deviceSN) || "unknown" == deviceSN || deviceSN.startsWith(
                    "0123456789"
                )
            ) {
                // Keeps only the text before the first space of gsm.serial; a missing property
                // comes back as "unknown" and is rejected by the check below.
                deviceSN = getSystemProperties("gsm.serial", "").split(" ")[0]
            }
        } catch (e: Exception) {
            deviceSN = ""
        }

        // A usable SN becomes "10" + SN + MD5 of the dash-free deviceUUID, e.g. SN "A1B2C3" gives
        // 2 + 6 + 32 = 40 characters; without a UUID the result is just "10" + SN.
        if (deviceSN.isNotEmpty() && "unknown" != deviceSN && !deviceSN.startsWith("0123456789")) {
            var id = deviceUUID
            id = id.replace("-", "")
            if (id.isNotEmpty()) {
                deviceSN = "10$deviceSN" + md5(id)
            } else {
                deviceSN = "10$deviceSN"
            }
            return deviceSN
        }
        return ""
    }

    /**
     * 判断类是否存在
     *
     * @param className 类名
     */
    fun isClassExists(className: String): Boolean {
        // Class.forName also initialises the class; only ClassNotFoundException maps to false, and
        // other linkage errors propagate to the caller.
        try {
            Class.forName(className)
            return true
        } catch (e: ClassNotFoundException) {
        }
        return false
    }
}
