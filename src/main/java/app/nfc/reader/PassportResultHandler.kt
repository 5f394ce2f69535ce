/*
 * Receives the passport read result from TalvaDex, copies it into a fresh TalvaDexData on the
 * ReadCardController and reports success or failure through sendStatus. On success it also records
 * the read duration and signals the controller's handler.
 */
package app.nfc.reader

import android.os.SystemClock
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDex
import com.vallerex.talvadex.TalvaDexCallback
import com.vallerex.utils.LogUtils

/**
 * 护照读取结果回调：TalvaDex -> TalvaDexData 映射，刷新 passportData，
 * 并上报读卡状态。
 */
class PassportResultHandler(private val reader: ReadCardController) : TalvaDexCallback {

    override fun result(passport: TalvaDex?) {
        // Each call replaces passportData, so a null result clears any earlier passport.
        reader.passportData = passport?.let {
            // Copies each field onto a new TalvaDexData, so passportData never holds the
            // TalvaDex object itself.
            TalvaDexData().apply {
                nameOfHolder = it.nameOfHolder
                primaryIdentifier = it.primaryIdentifier
                secondaryIdentifier = it.secondaryIdentifier
                gender = it.gender
                dateOfBirth = it.dateOfBirth
                nationality = it.nationality
                dateOfExpiry = it.dateOfExpiry
                documentNumber = it.documentNumber
                headBitmap = it.headBitmap
                mrz = it.mrz
                personNumber = it.personNumber
                idNumber = it.idNumber
                image = it.image
            }
        }
        if (reader.passportData != null) {
            // duration is measured from reader.startTime, so that value has to be set when the
            // read begins.
            reader.passportData?.duration = SystemClock.elapsedRealtime() - reader.startTime
            reader.sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            reader.handler.sendEmptyMessage(1002)
        } else {
            reader.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        }
    }

    override fun logCat(tag: String, msg: String) {
        // Every library log line is written at info level under the tag the library supplies.
        LogUtils.i(tag, msg)
    }
}
