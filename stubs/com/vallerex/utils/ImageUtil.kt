// Stand-in for the SDK's photo helper com.vallerex.utils.ImageUtil, whose WLT decoder (the ID card's compressed
// photo) is native code. getBitmap gives a plain grey 102x126 picture whose shades follow the WLT bytes; the
// decoding-server stand-in draws the same picture for a server-decoded (dn1) photo. getBitmapNoDecode and
// bitmap2Bytes do the real work with Android's codecs.
package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ImageUtil {

    private const val WIDTH = 102
    private const val HEIGHT = 126

    /**
     * The WLT photo as a bitmap; null for no bytes.
     */
    fun getBitmap(wlt: ByteArray?): Bitmap? {
        if (wlt == null || wlt.isEmpty()) return null
        val pixels = IntArray(WIDTH * HEIGHT) {
            val v = wlt[it % wlt.size].toInt() and 0xFF
            (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    }

    /**
     * A photo the server already decoded (JPEG, PNG or BMP); null when it isn't one.
     */
    fun getBitmapNoDecode(image: ByteArray?): Bitmap? {
        if (image == null || image.isEmpty()) return null
        return BitmapFactory.decodeByteArray(image, 0, image.size)
    }

    fun bitmap2Bytes(bitmap: Bitmap?, quality: Int): ByteArray {
        if (bitmap == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
