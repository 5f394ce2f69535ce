package app.card.config.task

import app.readcard.request.SocketManager
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import java.util.Locale

/**
 * Confirms a card the serial DK board reported: selects the passport application on it and, when
 * the card answers 90 00, reports the card found and connects to the decoding server.
 */
class FindCardResponseTask(private val reader: SerialDkPassportReader) : Runnable {
    override fun run() {
        // 发送 SELECT 指令，返回 AA03169000 表示寻卡成功
        val hex = BytesUtils.bytesToHexString(
            reader.serialManager.sendWithReturn(
                BytesUtils.hexStringToBytes("aa0d1600a4040c07a0000002471001"),
                500
            )
        )
        if (hex.uppercase(Locale.ROOT) == "AA03169000") {
            // Detach the serial listener first, so later card frames cannot submit this task again
            // once the card is confirmed.
            reader.serialManager.setOnReceiveDataListener(null)
            reader.cardFound = true
            // Removes the pending 3000 ms timeout, which would otherwise report find-card failure.
            reader.uiHandler.removeCallbacksAndMessages(null)
            reader.notifyStatus(
                StatusCode.FIND_CARD_SUCCESS.code,
                StatusCode.FIND_CARD_SUCCESS.msg
            )
            SocketManager.connect(reader)
        }
    }
}
