package com.vallerex.bean

import java.io.Serializable

/**
 * One message of the passport relay from the decoding server. Every field has a default, so Gson
 * builds it through the no-arg constructor and absent fields keep these values.
 */
data class SDKMsgBean(
    val type: String? = null,
    val code: String? = null,
    val msg: String? = null,
    val uid: String? = null,
    val data: ByteArray = byteArrayOf(),
    val dataMulti: List<ByteArray>? = null,
    val ssc: Long = 0L,
) : Serializable
