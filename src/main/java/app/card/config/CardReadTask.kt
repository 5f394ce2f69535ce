/*
 * Runs one card-read attempt for a SerialReadCard session. The 8-byte UUID comes from bytes 3 to
 * 10 of the given response or, when no response is given, from a CMD_READ_UUID exchange through
 * the shared CardSerialReader. A valid UUID is either served from the cached idCardData or passed
 * to SocketManager.connect under a retry limit.
 */
package app.card.config

import android.os.SystemClock
import app.holder.ReadCardBase
import app.readcard.request.SocketManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class CardReadTask(private val session: SerialReadCard, private val response: ByteArray?) : Runnable {
    override fun run() {
        try {
            val uuidBytes: ByteArray?
            if (response != null) {
                // A response shorter than 11 bytes makes copyOfRange throw, and the read ends in
                // the catch block as a failure.
                uuidBytes = response.copyOfRange(3, 11)
                session.dnData = response.copyOfRange(11, response.size)
                if (BytesUtils.isByteArrayAllZero(session.dnData)) {
                    session.dnData = byteArrayOf()
                }
            } else {
                // second is the parseResponse payload. It is null when the exchange failed or the
                // frame was malformed, which leads to the failure branch below.
                uuidBytes = CardSerialReader.holder.reader.sendApdu(NFcCmd.CMD_READ_UUID).second
                session.dnData = byteArrayOf()
            }
            if (uuidBytes != null && uuidBytes.size == 8) {
                session.uuid = BytesUtils.bytesToHexString(uuidBytes)
                Constant.count = 0L
                LogUtils.i("readcard", "寻卡成功UID：${session.uuid}")
                session.readStartTime = SystemClock.elapsedRealtime()
                session.notifyState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                session.notifyState(StatusCode.READCARD_START.code, "读卡中...")

                // A hit needs local caching switched on and a cached record whose uuid equals the
                // one just read.
                val cacheHit = if (Constant.isOpenLocalCache) session.idCardData?.uuid == session.uuid else false
                if (!cacheHit) {
                    session.idCardData = null
                    // Once socketTries is above 3, the socket is not tried again and the read
                    // fails.
                    if (session.socketTries > 3) {
                        LogUtils.i("readcard", "任务失败")
                        session.notifyState(StatusCode.READCARD_FAILE.code, "读卡失败${StatusCode.SOCKET_SYS_CODE.code}")
                        if (!session.readPaused) session.restartReading() else session.ready = true
                        return
                    }
                    // The attempt is counted before connecting. At 3 it becomes 4 and connects
                    // once more, and the next miss then fails at the check above.
                    session.socketTries += 1
                    LogUtils.i("readcard", "socket开启")
                    SocketManager.connect(session)
                    return
                }

                // 命中缓存
                session.asyncStartTime = SystemClock.elapsedRealtime()
                // distime is the time since readStartTime was set, when the UUID was accepted.
                session.idCardData?.distime = SystemClock.elapsedRealtime() - session.readStartTime
                session.notifyState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                session.handler.sendEmptyMessage(ReadCardBase.MSG_READ_IDCARD)
                if (!session.readPaused) session.restartReading() else session.ready = true
            } else {
                session.notifyState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                // This ending restarts reading without checking readPaused.
                session.restartReading()
            }
        } catch (e: Exception) {
            session.notifyState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e("readcard", "未知异常${e.message}")
            if (!session.readPaused) session.restartReading() else session.ready = true
        }
    }
}
