package com.vallerex.encryption.md5

import java.security.MessageDigest

object MD5Util {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex characters.
     */
    fun stringMD5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
