/*
 * Receives the result of a TalvaDex passport read and publishes it on the shared MultiCardReader
 * client. A non-null result becomes a new TalvaDexData in the client's passportData, stamped with
 * the time since readStartTime, and is reported as success followed by handler message 1002. A
 * null result clears passportData and reports failure. Library log lines go to LogUtils at info
 * level.
 */
package app.nfc.reader

import android.os.SystemClock
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDex
import com.vallerex.talvadex.TalvaDexCallback
import com.vallerex.utils.LogUtils

internal class PassportCallback(private val mClient: MultiCardReader) : TalvaDexCallback {

    override fun result(talvaDex: TalvaDex?) {

        if (talvaDex != null) {
            // The fields are assigned into a fresh TalvaDexData rather than keeping the TalvaDex,
            // so passportData holds only these values.
            mClient.passportData = TalvaDexData().apply {
                nameOfHolder = talvaDex.nameOfHolder
                primaryIdentifier = talvaDex.primaryIdentifier
                secondaryIdentifier = talvaDex.secondaryIdentifier
                gender = talvaDex.gender
                dateOfBirth = talvaDex.dateOfBirth
                nationality = talvaDex.nationality
                dateOfExpiry = talvaDex.dateOfExpiry
                documentNumber = talvaDex.documentNumber

                headBitmap = talvaDex.headBitmap
                mrz = talvaDex.mrz
                personNumber = talvaDex.personNumber
                idNumber = talvaDex.idNumber
                image = talvaDex.image
            }
        } else {
            mClient.passportData = null
        }

        if (mClient.passportData != null) {
            mClient.passportData?.apply {
                // elapsedRealtime ignores wall-clock changes. readStartTime must be set before the
                // read starts: a start of 10000 and a callback at 12500 give a duration of 2500
                // ms.
                duration = SystemClock.elapsedRealtime() - mClient.readStartTime
            }
            mClient.sendReadStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            // Message 1002 goes out only on success, after the status has been sent.
            mClient.handler.sendEmptyMessage(1002)
        } else {
            mClient.sendReadStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
        }
    }

    override fun logCat(tag: String, msg: String) {
        LogUtils.i(tag, msg)
    }
}
