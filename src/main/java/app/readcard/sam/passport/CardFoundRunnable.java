package app.readcard.sam.passport;

import com.vallerex.listener.ReadCardListener;

/**
 * Runnable that gives a found card's uid to the reader's listener, fetched when run, and does
 * nothing if no listener is set.
 */
public final class CardFoundRunnable implements Runnable {
    public final SamUsbPassportReader reader;
    public final byte[] uid;

    public CardFoundRunnable(SamUsbPassportReader reader, byte[] uid) {
        this.reader = reader;
        this.uid = uid;
    }

    @Override
    public final void run() {
        ReadCardListener listener = this.reader.getListener();
        if (listener != null) {
            listener.onAPDUFindCardSuccess(this.uid);
        }
    }
}
