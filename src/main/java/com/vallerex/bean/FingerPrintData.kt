/*
 * Serializable result carrying a byte code, message and fingerprint bytes.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * fingerPrint defaults to an empty array, not null.
 */
data class FingerPrintData(
    var code: Byte,
    var msg: String,
    var fingerPrint: ByteArray = byteArrayOf(),
) : Serializable
