// Stand-in for cn.mtjsoft.ocr_android's scan callback (see ScanningManager): the fields as JSON and the face, or why
// the scan failed.
package cn.mtjsoft.ocr_android.interfaces

import android.graphics.Bitmap

interface ScanResultListener {
    fun onSuccessListener(data: String?, headBitmap: Bitmap?)

    fun onFailureListener(error: String)
}
