package app.ble.passport.reader

import app.holder.ReadCardBase
import app.nfc.socialcard.SocialCardReader
import com.vallerex.bean.TalvaDexData
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BleReadCard: ReadCardBase() {

    override fun readSend(tvType: Int, sleep: Boolean, waitMillis: Long) {
        Ble2Manager.init.readSend(tvType, sleep, waitMillis)
    }

    /**
     * Reads the balance on the IO dispatcher and reports it with two decimals,
     * or "" when nothing was read or the read failed.
     */
    override fun readBalanceTask(scope: CoroutineScope, callback: (Any) -> Unit) {
        // The handler turns any failure in the read into an empty-string report, so the callback
        // still runs once.
        scope.launch(CoroutineExceptionHandler { _, _ -> callback.invoke("") }) {
            val byteArray = withContext(Dispatchers.IO) {
                Ble2Manager.init.readDataSync(500)
            }
            if (!byteArray.isNullOrEmpty()){
                // Two leading zero bytes fill out the four bytes byte4ToInt expects. The value is
                // in hundredths, so a reading of 1234 reports as 12.34.
                val str = BytesUtils.byte4ToInt(byteArrayOf(0, 0)+byteArray)
                callback.invoke(TurnsUtils.keepTwoDecimalPlaces(str/100.0))
            }else{
                callback.invoke("")
            }
        }
    }


    /**
     * Each APDU is sent over the BLE link and the response bytes are returned as-is.
     */
    private class ApduTransceiverImpl : SocialCardReader.Transceiver{
        override fun transceive(data: ByteArray): ByteArray {
            return Ble2Manager.init.sendAPDUWithReturn(data)
        }

    }

    override fun getApduTransceiver(): SocialCardReader.Transceiver?  = ApduTransceiverImpl()

    // Hands the stored passport data to the listener when both are set
    val notifyPassportSuccess: Runnable = Runnable {
        val data = passportData
        if (data != null) {
            listener?.onReadPassportSuccess(data)
        }
    }

    override fun processReadResult(byteArray: ByteArray?, length: Int, callback: (Any) -> Unit) {
        // A null read becomes "", so the callback never receives null. The length argument is not
        // used here.
        callback.invoke(byteArray ?: "")
    }


    override fun onReadPassportSuccess(passportData: TalvaDexData) {
        waitingDialog?.dismiss()
        listener.apply {
            this?.onReadPassportSuccess(passportData)
        }
    }


    override fun onNfcTimeout(parcelableExtra: Any?) {
        waitingDialog?.dismiss()
        if (parcelableExtra is TalvaDexData) {
            // On timeout, an TalvaDexData other than the stored one produces no listener call;
            // only the dialog is dismissed.
            if (parcelableExtra == passportData){
                listener.apply {
                    this?.onReadPassportSuccess(parcelableExtra)
                }
            }
        } else {
            listener.apply {
                this?.onReadPassportFailure(R.layout.layout_no_response)
            }
        }
    }


    override fun onNfcFailure(parcelableExtra: Any?) {
        waitingDialog?.dismiss()
        if (parcelableExtra is TalvaDexData) {
            if (parcelableExtra != passportData){
                listener.apply {
                    this?.onReadPassportSuccess(parcelableExtra)
                }
            }else{
                listener.apply {
                    this?.onReadPassportFailure(R.layout.layout_read_failure)
                }
            }
        } else {
            listener.apply {
                this?.onReadPassportFailure(R.layout.layout_read_failure)
            }
        }
    }
}
