/*
 * Builds the JSON strings that the card-reading client sends: one login payload and two kinds of
 * per-request payloads that carry byte data. Each builder reads shared global state from Constant
 * and SpManager, such as the hardware number, token, app id and key, and the async flag. Each also
 * attaches an sdkCode that getCardTypeCode derives from the reader type ordinal and the hardware
 * number. Byte data and optional user data pass through NativeUtils.EncodeTea before being
 * serialized. Failures come back as an empty string or null instead of being thrown.
 */
package app.readcard.request

import android.os.Build
import android.text.TextUtils
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import org.json.JSONObject

object ReadCardRequestBuilder {

    /**
     * Get card type code
     */
    fun getCardTypeCode(hardwareNumber: String = Constant.hardwareNumber): String? {
        // A code is produced only when NativeUtils.isKey() is true; otherwise null is returned and
        // every builder leaves out the sdkCode field.
        return if (NativeUtils.isKey()) {
            try {
                // Reader types by ordinal of Constant.READCARD_TYPE
                when (Constant.READCARD_TYPE.ordinal) {
                    // For these ordinals the code is the first two characters of the hardware
                    // number, but numbers starting with "FF" map to "B8"; for example "A1234"
                    // gives "A1" and "FF0102" gives "B8".
                    0, 3, 21 -> {
                        if (hardwareNumber.startsWith("FF")) "B8"
                        else hardwareNumber.substring(0, 2)
                    }
                    1 -> "NFC"
                    2 -> {
                        // Same two-character rule, except that both "B8" and "FF" prefixes are
                        // reported as "B6C".
                        if (hardwareNumber.startsWith("B8") || hardwareNumber.startsWith("FF")) "B6C"
                        else hardwareNumber.substring(0, 2)
                    }
                    6 -> "BE"
                    7, 22 -> "B8"
                    8 -> "PPNFC"
                    10, 12 -> "DH01"
                    11, 13 -> "DH02"
                    16, 17 -> "F402"
                    // A non-empty stored sdkCode takes precedence over the default "C301" for
                    // these two ordinals.
                    24, 25 -> if (SpManager.sdkCode.isNotEmpty()) SpManager.sdkCode else "C301"
                    else -> {
                        // A hardware number shorter than two characters yields "0"
                        hardwareNumber.substring(0, 2)
                        // For any other ordinal with a hardware number of two or more characters
                        // the result is null, so no sdkCode is sent.
                        null
                    }
                }
            } catch (e: Exception) {
                "0"
            }
        } else {
            null
        }
    }

    /**
     * Build login data
     */
    fun buildLoginData(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber): String {
        // Any exception during building yields "", so callers must treat an empty string as
        // failure.
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("type", "login")
            jsonObject.put("deviceNumber", deviceNumber)
            jsonObject.put("sdkVersion", "4.2.7")
            jsonObject.put("deviceName", Build.MODEL)
            if (NativeUtils.isKey()) {
                // One timestamp is written under both "timestamp" and "timeStamp" and is also
                // passed to NativeUtils.sign with the app key, so the signature matches the time
                // that is sent.
                val timeStamp = System.currentTimeMillis().toString()
                jsonObject.put("appId", SpManager.appid)
                val appKey = SpManager.appkey
                jsonObject.put("appKey", appKey)
                jsonObject.put("timestamp", timeStamp)
                jsonObject.put("timeStamp", timeStamp)
                jsonObject.put("sign", NativeUtils.sign(appKey, timeStamp))
                // getCardTypeCode uses its default, Constant.hardwareNumber, not this method's
                // hardwareNumber argument.
                getCardTypeCode()?.let {
                    jsonObject.put("sdkCode", it)
                }
            } else {
                jsonObject.put("appId", SpManager.appid)
            }
            jsonObject.put("asyn", Constant.isAsyn.toString())
            // The firmware version is sent only together with a non-empty hardware number.
            if (hardwareNumber.isNotEmpty()) {
                jsonObject.put("hardwareNumber", hardwareNumber)
                jsonObject.put("hardwareVersion", Constant.firmwareVersion)
            }
            // User key and type are sent only as a pair: they are wrapped in a JSON object,
            // encrypted, and hex-encoded into tData.
            if (!TextUtils.isEmpty(Constant.userKey) && !TextUtils.isEmpty(Constant.userType)) {
                val userDataJson = JSONObject()
                userDataJson.put("userKey", Constant.userKey)
                userDataJson.put("userType", Constant.userType)
                jsonObject.put("tData", BytesUtils.bytesToHexString(NativeUtils.EncodeTea(userDataJson.toString().toByteArray())))
            }
            // Only the payload length is logged, not its contents.
            jsonObject.toString().also { LogUtils.i("readcard", "login data length :${it.length}") }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Build encoded request
     */
    fun buildEncodedRequest(byteArray: ByteArray, type: String): String? {
        val encoderStart = android.os.SystemClock.elapsedRealtime()
        try {
            // If EncodeTea or anything before serialization throws, the outer catch returns null,
            // while a Gson failure returns "", so the two results show which stage failed.
            val bytes = NativeUtils.EncodeTea(byteArray)
            val params = HashMap<String, Any>()
            // The encrypted ByteArray is stored as is, and Gson writes it as a JSON array of
            // numbers.
            params["data"] = bytes
            // In async mode the caller's type is replaced by the server finger-decode type name.
            params["type"] = if (Constant.isAsyn) DecodeImageType.SERVER_DECODE_FINGER.codeTypeName else type
            params["token"] = SpManager.token
            params["deviceNumber"] = SpManager.deviceId
            if (Constant.hardwareNumber.isNotEmpty()) {
                params["hardwareNumber"] = Constant.hardwareNumber
            }
            params["asyn"] = Constant.isAsyn.toString()
            getCardTypeCode()?.let {
                params["sdkCode"] = it
            }
            return try {
                JsonUtils.gson.toJson(params)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "dn码异常${e.message}")
            return null
        } finally {
            val encryptDuration = android.os.SystemClock.elapsedRealtime() - encoderStart
            val costMessage = "dn码加密耗时：${encryptDuration}ms"
        }
    }

    /**
     * Build request JSON for card operations
     */
    fun buildRequestJson(byteArray: ByteArray, type: String = "BBB2", needEncrypt: Boolean = true): String? {
        val encoderStart = android.os.SystemClock.elapsedRealtime()
        try {
            val params = HashMap<String, Any>()
            // An empty array produces a request with no "data" key at all.
            if (byteArray.isNotEmpty()) {
                if (needEncrypt) {
                    val bytes = NativeUtils.EncodeTea(byteArray)
                    params["data"] = bytes
                } else {
                    // With needEncrypt false the bytes are sent exactly as given.
                    params["data"] = byteArray
                }
            }
            params["type"] = type
            params["token"] = SpManager.token
            // Unlike buildEncodedRequest, this adds no deviceNumber, hardwareNumber or asyn
            // fields.
            getCardTypeCode()?.let {
                params["sdkCode"] = it
            }
            return try {
                JsonUtils.gson.toJson(params)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
        } catch (e: Exception) {
            return null
        } finally {
            val encryptDuration = android.os.SystemClock.elapsedRealtime() - encoderStart
            val costMessage = "$type,数据加密耗时：${encryptDuration}ms"
        }
    }
}
