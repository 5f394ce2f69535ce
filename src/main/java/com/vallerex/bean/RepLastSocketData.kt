/*
 * Immutable reply record that pairs an IdCardData with status strings, a success flag and a Long
 * expiry time.
 */
package com.vallerex.bean

data class RepLastSocketData(
    val dataType: String,
    val expireTime: Long,
    val flag: String,
    val idCard: IdCardData,
    val link: String,
    val msg: String,
    val msid: String,
    val sbm: String,
    val success: Boolean,
    val type: String
)
