// Stand-in for the passport library's card service net.sf.scuba.smartcards.sam.SAMCardService (vendor code, not
// in scuba-smartcards): a scuba card service whose APDUs go to the chip through the reader's APDU channel.
package net.sf.scuba.smartcards.sam;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

public class SAMCardService extends CardService {

    private static final long TIMEOUT_MS = 2000;

    private final SendAPDUCallback channel;
    private boolean open;

    public SAMCardService(SendAPDUCallback channel) {
        this.channel = channel;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        byte[] answer = channel.sendAPDUWithReturn(command.getBytes(), TIMEOUT_MS);
        if (answer == null || answer.length < 2) throw new CardServiceException("no answer from the chip");
        return new ResponseAPDU(answer);
    }

    @Override
    public byte[] getATR() {
        return new byte[0];
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return false;
    }
}
