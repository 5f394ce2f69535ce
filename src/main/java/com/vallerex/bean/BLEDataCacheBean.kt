/*
 * Serializable holder of a string, four byte arrays and a count, all defaulting to empty or zero.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * Generated equals and hashCode treat the ByteArray fields by reference, not by content.
 */
data class BLEDataCacheBean(
    var dn: String = "",
    var bb11: ByteArray = ByteArray(0),
    var bb12: ByteArray = ByteArray(0),
    var bb13: ByteArray = ByteArray(0),
    var bb21: ByteArray = ByteArray(0),
    var count: Int = 0
) : Serializable
