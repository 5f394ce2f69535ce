package com.vallerex.bean

import java.io.ByteArrayOutputStream
import java.io.Serializable

/**
 * copy() shares one stream, and equals compares streams by identity, not bytes.
 */
data class BLEDataBean(
    var lastTime: Long = 0,
    var dataByteArray: ByteArrayOutputStream = ByteArrayOutputStream()
) : Serializable
