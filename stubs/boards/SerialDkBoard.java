package boards;

import com.vallerex.talvadex.interfaces.SendAPDUCallback;

import net.sf.scuba.smartcards.sam.SAMCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cards.NfcCard;

/**
 * Device stand-in: the DK serial reader board of SERIALPORT_DK. Frames are AA, length of the rest, kind, data.
 * AA 04 95 01|00 14 D4 turns card finding on or off; each time it is turned on, a laid ID card is reported once as
 * AA len 02 UID dn, any other card as AA len 01 04 UID. APDUs come as AA len 16 APDU and the card's answer goes back
 * as AA len 16 answer. The board reads a passport chip itself: AA len 30 MRZ key (document number, date of birth,
 * date of expiry, each with its check digit) does basic access control with it (jmrtd over the card, through the
 * passport library's card service), answered AA 01 FE, or AA 01 EA when the chip refuses; then AA 02 31 n reads data
 * group n, answered AA 00 len16 file xor (the length in two bytes, xor over all the bytes before it), or AA 01 EA.
 */
public class SerialDkBoard extends Board {

    private volatile boolean finding;
    private boolean reported;
    private PassportService passport;

    @Override
    protected int frameLength(byte[] buf, int n) {
        if (buf[0] != (byte) 0xAA) return -1;
        if (n < 2) return 0;
        int len = (buf[1] & 0xFF) + 2;
        return n >= len ? len : 0;
    }

    @Override
    public byte[] answer(byte[] f) throws IOException {
        if (f.length == 6 && f[2] == (byte) 0x95) {
            finding = f[3] == 1;
            reported = false;
            if (finding) report();
            return null;
        }
        if (f.length > 3 && f[2] == 0x30) return accessControl(new String(f, 3, f.length - 3, StandardCharsets.US_ASCII));
        if (f.length == 4 && f[2] == 0x31) return dataGroup(f[3]);
        if (f.length < 4 || f[2] != 0x16) return null;
        byte[] r = apdu(Arrays.copyOfRange(f, 3, f.length));
        return r == null ? null : cat(new byte[]{(byte) 0xAA, (byte) (r.length + 1), 0x16}, r);
    }

    @Override
    protected void cardLaid() throws IOException {
        reported = false;
        if (finding) report();
    }

    private byte[] accessControl(String key) {
        int n = key.length();
        SendAPDUCallback radio = (command, timeout) -> {
            try {
                return apdu(command);
            } catch (IOException e) {
                return null;
            }
        };
        try {
            passport = new PassportService(new SAMCardService(radio), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
            passport.sendSelectApplet(false);
            passport.doBAC(new BACKey(key.substring(0, n - 15), key.substring(n - 14, n - 8), key.substring(n - 7, n - 1)));
            return new byte[]{(byte) 0xAA, 1, (byte) 0xFE};
        } catch (Exception e) {
            passport = null;
            return new byte[]{(byte) 0xAA, 1, (byte) 0xEA};
        }
    }

    private byte[] dataGroup(int n) {
        try {
            byte[] file = passport.getInputStream((short) (0x0100 | n)).readAllBytes();
            byte[] frame = cat(new byte[]{(byte) 0xAA, 0, (byte) ((file.length + 1) >> 8), (byte) (file.length + 1)}, file, new byte[1]);
            for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
            return frame;
        } catch (Exception e) {
            return new byte[]{(byte) 0xAA, 1, (byte) 0xEA};
        }
    }

    private synchronized void report() throws IOException {
        byte[] id = uid;
        NfcCard laid = card;
        if (reported || !stillLaid(laid, id)) return;
        boolean idCard = idCard();
        byte[] dn = idCard ? readFile(0x6002, 32) : null;
        // A card lifted or changed meanwhile is not reported
        if (idCard && dn == null || !stillLaid(laid, id)) return;
        reported = true;
        send(idCard ? cat(new byte[]{(byte) 0xAA, (byte) (1 + id.length + dn.length), 2}, id, dn)
                : cat(new byte[]{(byte) 0xAA, (byte) (2 + id.length), 1, 4}, id));
    }
}
