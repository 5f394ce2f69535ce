/*
 * Wraps one shared Gson instance in catch-all helpers that parse a JSON string into an object or a
 * list and serialize an object. Failures are logged under TAG and turned into null or an empty
 * string instead of being thrown.
 */
package com.vallerex.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import json.adapter.DoubleTypeAdapter
import json.adapter.IntegerTypeAdapter
import json.adapter.LongTypeAdapter
import json.adapter.StringAdapterFactory

object JsonUtils {

    const val TAG = "JsonUtils"

    /**
     * HTML escaping is off, so characters such as < > & are written literally. Each numeric
     * adapter is registered for both the primitive and the boxed class because Gson matches
     * adapters by exact type.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping()
        .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter())
        .registerTypeAdapter(Int::class.java, IntegerTypeAdapter())
        .registerTypeAdapter(Double::class.java, DoubleTypeAdapter())
        .registerTypeAdapter(Double::class.javaObjectType, DoubleTypeAdapter())
        .registerTypeAdapter(Long::class.java, LongTypeAdapter())
        .registerTypeAdapter(Long::class.javaObjectType, LongTypeAdapter())
        .registerTypeAdapterFactory(StringAdapterFactory())
        .create()

    inline fun <reified T : Any> fromJsonForGson(string: String): T? {
        var t: T? = null
        try {
            // T::class.java drops generic arguments, so a generic T loses its element types here;
            // listFromJsonForGson handles lists.
            t = gson.fromJson(string, T::class.java)
        } catch (ex: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${ex.message}")

        }

        return t
    }

        inline fun <reified T : Any> listFromJsonForGson(string: String): MutableList<T>? {
            var list: MutableList<T>? = null
            try {
                // Builds the ArrayList<T> type at runtime from the reified T, so element types
                // survive erasure.
                val type = TypeToken.getParameterized(ArrayList::class.java, T::class.java).type
                list = gson.fromJson(string, type)
            } catch (ex: Exception) {
                LogUtils.e(TAG, "数据解析错误： ${ex.message}")
            }
            return list
        }

        /**
         * A null bean is written by Gson as the text "null"; a failure leaves the empty string.
         */
        fun <T> toJsonForGson(bean: T): String {
            var json = ""
            try {
                json = gson.toJson(bean)
            } catch (ex: Exception) {
                LogUtils.e(TAG, "数据解析错误： ${ex.message}")
            }
            return json
        }



}
