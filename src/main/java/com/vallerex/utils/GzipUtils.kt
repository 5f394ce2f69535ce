package com.vallerex.utils

import android.util.Base64
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/**
 * Gzip text as the decoding server sends it: the gzip bytes in Base64, holding UTF-8 text.
 */
object GzipUtils {

    /**
     * Text that is not Base64 throws IllegalArgumentException, and bytes that are not gzip throw
     * an IOException.
     */
    fun uncompress(str: String): String {
        val bytes = Base64.decode(str.trim(), Base64.DEFAULT)
        return GZIPInputStream(ByteArrayInputStream(bytes)).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }
}
