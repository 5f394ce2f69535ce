package com.vallerex.bean

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * copy() shares one stream, and equals compares streams by identity, not bytes.
 */
data class BLEDataBean(
    var lastTime: Long = 0,
    @Transient var dataByteArray: ByteArrayOutputStream = ByteArrayOutputStream()
) : Serializable {
    /** The stream is not Serializable: its bytes are written in its place and read into a new one. */
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(dataByteArray.toByteArray())
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        dataByteArray = ByteArrayOutputStream().apply { write(input.readObject() as ByteArray) }
    }
}
