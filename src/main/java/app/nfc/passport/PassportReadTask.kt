/*
 * Runs one passport read on the manager's executor. It reports progress, may answer from a cached
 * result, and otherwise hands the manager to SocketManager for the socket-relayed read.
 */
package app.nfc.passport

import android.os.SystemClock
import app.readcard.request.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.utils.LogUtils

class PassportReadTask(val manager: NfcPassportManager, val silent: Boolean) : Runnable {
    override fun run() {
        try {
            // Silent runs skip these three status callbacks, which are otherwise sent in this
            // order.
            if (!silent) {
                manager.notifyStatus(
                    StatusCode.FIND_CARD_START.code,
                    StatusCode.FIND_CARD_START.msg
                )
                manager.notifyStatus(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg
                )
                manager.notifyStatus(
                    StatusCode.READCARD_START.code,
                    "读卡中..."
                )
            }


            if (Constant.isOpenLocalCache) {
                // A cache hit needs all three MRZ fields to equal those on the stored
                // passportData. It then reports success, posts message 1001 to uiHandler and
                // returns without opening a socket.
                if (manager.passportData?.documentNumber == manager.documentNumber && manager.passportData?.dateOfBirth == manager.dateOfBirth && manager.passportData?.dateOfExpiry == manager.dateOfExpiry) {
                    manager.passportData?.duration= SystemClock.elapsedRealtime() - manager.startTime
                    manager.notifyStatus(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    manager.uiHandler.sendEmptyMessage(1001)
                    manager.stopRequested = true
                    return
                }
            }
            // The old result is dropped before a fresh socket read starts.
            manager.passportData = null
            LogUtils.i(manager.logTag, "socket开启")
            SocketManager.readPassportViaSocket(manager)

        } catch (e: Exception) {
            manager.notifyStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
            LogUtils.e(manager.logTag, "未知异常" + e.message)
        }
    }
}
