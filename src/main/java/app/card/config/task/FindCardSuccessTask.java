/*
 * Runnable that marks the owning reader's card as found, clears its UI handler's queued callbacks
 * and messages, and reports the find-card-success code and message.
 */
package app.card.config.task;

import com.vallerex.enums.StatusCode;
import app.readcard.request.SocketManager;

public final class FindCardSuccessTask implements Runnable {
    public final ReadCardUsbDkPassport owner;

    @Override
    public final void run() {
        this.owner.setCardFound(true);
        this.owner.getUiHandler().removeCallbacksAndMessages(null);
        this.owner.notifyStatus(StatusCode.FIND_CARD_SUCCESS.getCode(), StatusCode.FIND_CARD_SUCCESS.getMsg());
        // The socket connection starts last, after the success status has been reported.
        SocketManager.INSTANCE.connect(this.owner);
    }

    public FindCardSuccessTask(ReadCardUsbDkPassport readCardUsbDkPassport) {
        this.owner = readCardUsbDkPassport;
    }
}
