/*
 * Runnable that passes the reader's passport data to its listener, skipping the call when either
 * the data or the listener is null.
 */
package passport.read;

import com.vallerex.bean.TalvaDexData;
import com.vallerex.listener.ReadCardListener;

public final class PassportSuccessRunnable implements Runnable {
    public final BleZgPassportReader reader;

    public PassportSuccessRunnable(BleZgPassportReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        ReadCardListener readCardListener;
        TalvaDexData talvaDexData = this.reader.getPassportData();
        // The data is fetched first, and the listener is read only if the data is present.
        if (talvaDexData == null || (readCardListener = this.reader.getListener()) == null) {
            return;
        }
        readCardListener.onReadPassportSuccess(talvaDexData);
    }
}
