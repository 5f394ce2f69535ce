// Stand-in for the camera OCR library cn.mtjsoft.ocr_android: in place of its camera page, the camera "sees" the MRZ
// text in the file the system property ocr_android.mrz names. jmrtd's MRZInfo parses it into the JSON fields the
// scan callback carries; a scan that finds no MRZ reports its failure. No face is cut out, so the bitmap is null.
package cn.mtjsoft.ocr_android

import android.content.Context
import cn.mtjsoft.ocr_android.config.Config
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject
import java.io.File

class ScanningManager private constructor() {

    fun openCamera1Activity(context: Context, config: Config) {
        val listener = config.scanResultListener ?: return
        val mrz = try {
            MRZInfo(File(System.getProperty(MRZ_FILE) ?: "").readText().trim())
        } catch (e: Exception) {
            listener.onFailureListener("未识别到证件（${e.message}）")
            return
        }
        val fields = JSONObject()
            .put("documentNumber", mrz.documentNumber)
            .put("dateOfBirth", mrz.dateOfBirth)
            .put("dateOfExpiry", mrz.dateOfExpiry)
            .put("nationality", mrz.nationality)
            .put("primaryIdentifier", mrz.primaryIdentifier)
            .put("secondaryIdentifier", mrz.secondaryIdentifier)
            .put("gender", mrz.gender.toString())
        listener.onSuccessListener(fields.toString(), null)
    }

    companion object {
        /** The system property naming the file with the MRZ text in front of the camera. */
        const val MRZ_FILE = "ocr_android.mrz"
        private val instance = ScanningManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
