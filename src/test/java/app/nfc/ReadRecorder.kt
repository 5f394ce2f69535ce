/*
 * Records each callback a card reader makes so that a test can inspect it afterwards: repeated
 * callbacks are appended to lists in arrival order, and single results keep only the latest value.
 * waitFor polls a condition on this recorder. Each round first idles the Robolectric main looper
 * so that callbacks posted there run, then checks the condition, then sleeps 10 ms. After the
 * timeout, 20 s by default, it fails with every state seen.
 */
package app.nfc

import android.graphics.Bitmap
import android.os.Looper
import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData
import com.vallerex.listener.ReadCardListener
import org.robolectric.Shadows.shadowOf

/**
 * Keeps what a reader reports, and waits (running the main looper) until it has reported enough.
 */
class ReadRecorder : ReadCardListener {
    /**
     * Each state as (code, message) in the order reported; hasState scans it.
     */
    val states = mutableListOf<Pair<Int, String?>>()
    /**
     * Null until an ID card read succeeds; a later success replaces it.
     */
    var idCard: IdCardData? = null
    val icCards = mutableListOf<Pair<String?, Int>>()
    val m1Data = mutableListOf<ByteArray>()
    var passport: TalvaDexData? = null
    val photos = mutableListOf<Pair<Bitmap?, Bitmap?>>()

    override fun onReadCardState(code: Int, msg: String?) {
        states.add(code to msg)
    }

    override fun onReadIDCardSuccess(bean: IdCardData?) {
        idCard = bean
    }

    override fun onReadICCardSuccess(msg: String?, code: Int) {
        icCards.add(msg to code)
    }

    override fun onResultM1Data(data: ByteArray) {
        m1Data.add(data)
    }

    override fun onReadPassportSuccess(data: TalvaDexData) {
        passport = data
    }

    override fun onReadIDCardPhoto(front: Bitmap?, back: Bitmap?) {
        photos.add(front to back)
    }

    fun hasState(code: Int) = states.any { it.first == code }

    fun waitFor(timeoutMs: Long = 20_000, done: ReadRecorder.() -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper only run when it is idled, so this must come
            // before the check.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // The states are in the message so that a timed-out test shows how far the read got.
        throw AssertionError("timed out; states: $states")
    }
}
