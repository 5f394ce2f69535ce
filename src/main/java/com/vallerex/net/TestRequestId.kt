/*
 * Sends a signed request for one requestId and reports the decoded card data through the callback.
 * It builds a JSON body from SpManager's appid and appkey, a millisecond timestamp and a
 * NativeUtils signature, then posts it on the IO dispatcher through
 * HttpManagerTestRequestIdResult. It then checks the response code, passes the data field through
 * GzipUtils.uncompress and parses the result as ResultSocketData. Any exception ends in one
 * failure callback carrying its message.
 */
package com.vallerex.net

import com.vallerex.bean.IdCardDataResult
import com.vallerex.bean.ResultSocketData
import com.vallerex.bean.YjzCard
import com.vallerex.cache.SpManager
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun HttpManager.testRequest(
    requestId: String?,
    postUrl: String,
    callback: ((Boolean, String, IdCardDataResult?, YjzCard?) -> Unit)
) {
    try {
        val mTimestamp = System.currentTimeMillis().toString()
        val appKey = SpManager.appkey
        // The same timestamp string is signed here and sent below under both key spellings.
        val sign = NativeUtils.sign(appKey, mTimestamp)

        // 构建数据
        val map = HashMap<String, String?>()
        map["appId"] = SpManager.appid
        map["appKey"] = appKey
        map["timestamp"] = mTimestamp
        map["timeStamp"] = mTimestamp
        map["sign"] = sign
        map["requestId"] = requestId ?: ""
        val json: String = try {
            JsonUtils.gson.toJson(map)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
            ""
        }
        LogUtils.i("getAsynData", "map: $json")
        LogUtils.i("getAsynData", "start getAsynData: requestId:$requestId ,sign:$sign")
        val result = withContext(Dispatchers.IO) {
            HttpManagerTestRequestIdResult(this@testRequest, json, postUrl).fetch()
        }
        // An empty body from the fetch counts as failure; a response without a code key makes
        // getInt throw, which lands in the catch below.
        if (result.isEmpty()) {
            // 失败
            callback(false, "获取数据失败", null, null)
            return
        }
        val jsonObject = JSONObject(result)
        if (jsonObject.getInt("code") != 200) {
            // 失败
            callback(false, "获取数据失败", null, null)
            return
        }

        val datajson: String = jsonObject.getString("data")
        val uncompress = GzipUtils.uncompress(datajson)
        val resultData = JsonUtils.gson.fromJson(uncompress, ResultSocketData::class.java)
        if (resultData?.idCard == null && resultData?.gatCard == null && resultData?.yjzNewCard == null && resultData?.yjzOldCard == null) {
            // 失败
            callback(false, "数据解析失败", null, null)
            return
        }
        // Each non-null card fires its own success callback, in the order gat, id, yjzNew, yjzOld,
        // so one response can invoke the callback up to four times; identity cards go in the third
        // slot and yjz cards in the fourth.
        resultData?.gatCard?.let {
            callback(true, "解析成功", it, null)
        }
        resultData?.idCard?.let {
            callback(true, "解析成功", it, null)
        }
        resultData?.yjzNewCard?.let {
            callback(true, "解析成功", null, it)
        }
        resultData?.yjzOldCard?.let {
            callback(true, "解析成功", null, it)
        }
    } catch (e: Exception) {
        callback(false, e.message ?: "请求异常", null, null)
        return
    }

}
