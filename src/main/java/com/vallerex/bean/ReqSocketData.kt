/*
 * Request record that sends an optional byte payload with dataType, sbm and type strings.
 */
package com.vallerex.bean

data class ReqSocketData(
    val data: ByteArray?, val dataType: String, val sbm: String, val type: String
)
