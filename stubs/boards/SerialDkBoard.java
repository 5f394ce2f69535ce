package boards;

import java.io.IOException;
import java.util.Arrays;

/**
 * Device stand-in: the DK serial reader board of SERIALPORT_DK. Frames are AA, length of the rest, kind, data.
 * AA 04 95 01|00 14 D4 turns card finding on or off; each time it is turned on, a laid ID card is reported once as
 * AA len 02 UID dn. APDUs come as AA len 16 APDU and the card's answer goes back as AA len 16 answer.
 */
public class SerialDkBoard extends Board {

    private volatile boolean finding;
    private boolean reported;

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
        if (f.length < 4 || f[2] != 0x16) return null;
        byte[] r = apdu(Arrays.copyOfRange(f, 3, f.length));
        return r == null ? null : cat(new byte[]{(byte) 0xAA, (byte) (r.length + 1), 0x16}, r);
    }

    @Override
    protected void cardLaid() throws IOException {
        reported = false;
        if (finding) report();
    }

    private synchronized void report() throws IOException {
        if (reported || card == null || !idCard()) return;
        byte[] dn = readFile(0x6002, 32);
        if (dn == null) return;
        reported = true;
        send(cat(new byte[]{(byte) 0xAA, (byte) (1 + uid.length + dn.length), 2}, uid, dn));
    }
}
