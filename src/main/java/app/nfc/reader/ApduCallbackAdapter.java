/*
 * Adapts the SendAPDUCallback interface to the controller's reader, passing each command and
 * timeout through and returning the reader's reply as is.
 */
package app.nfc.reader;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

public final class ApduCallbackAdapter implements SendAPDUCallback {
    public final ReadCardController controller;

    public ApduCallbackAdapter(ReadCardController readCardController) {
        this.controller = readCardController;
    }

    @Override
    public final byte[] sendAPDUWithReturn(byte[] command, long time) {
        // The long timeout is cast to int, so values outside the int range wrap.
        return this.controller.reader.transceiveFrame(command, (int) time);
    }
}
