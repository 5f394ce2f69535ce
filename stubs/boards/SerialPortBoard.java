package boards;

import java.io.IOException;
import java.util.Arrays;

/**
 * Device stand-in: the serial ID-card board of the SERIALPORT reader (one-byte commands of LocalCmd). It answers
 * its firmware version (64) and serial number (30, written with 99); each time auto-scan is turned on (01 01) it
 * reports a laid ID card once: 01 10, UID length, UID, 40 40, dn length, dn. For the decoding server it reads the
 * dn (06), has the card authenticate itself and gives the card's challenge (07), passes the server's answer on (08)
 * and reads files 60 11/12/13/21 (0B). Wake bytes (AB) and the voice command (65) get no answer.
 */
public class SerialPortBoard extends Board {

    private byte[] serial;
    private volatile boolean scanning;
    private boolean reported;

    public SerialPortBoard(byte[] serial) {
        this.serial = serial;
    }

    @Override
    protected int frameLength(byte[] buf, int n) {
        int len;
        switch (buf[0] & 0xFF) {
            case 0xAB: case 0x64: case 0x30: case 0x06: len = 1; break;
            case 0x01: case 0x65: len = 2; break;
            case 0x0B: len = 4; break;
            case 0x99: len = 7; break;
            case 0x07: case 0x08: len = 9; break;
            default: return -1;
        }
        return n >= len ? len : 0;
    }

    @Override
    public byte[] answer(byte[] f) throws IOException {
        switch (f[0] & 0xFF) {
            case 0x64:
                return new byte[]{0x64, 0, 0x01, 0x02};
            case 0x30:
                return cat(new byte[]{0x30, 0}, serial);
            case 0x99:
                serial = Arrays.copyOfRange(f, 1, 7);
                return null;
            case 0x01:
                scanning = f[1] == 1;
                reported = false;
                send(new byte[]{1, 0});
                if (scanning) report();
                return null;
            case 0x06: {
                byte[] dn = readFile(0x6002, 32);
                return dn == null ? new byte[]{6, 1} : cat(new byte[]{6, 0}, dn);
            }
            case 0x07: {
                byte[] r = authenticate(0x88, Arrays.copyOfRange(f, 1, 9));
                byte[] challenge = apdu((byte) 0, (byte) 0x84, (byte) 0, (byte) 0, (byte) 8);
                if (!ok(r) || !ok(challenge)) return new byte[]{7, 1};
                return cat(new byte[]{7, 0}, Arrays.copyOf(r, 8), Arrays.copyOf(challenge, 8));
            }
            case 0x08:
                return ok(authenticate(0x82, Arrays.copyOfRange(f, 1, 9))) ? new byte[]{8, 0} : new byte[]{8, 1};
            case 0x0B: {
                byte[] file = readFile(0x6000 | (f[1] & 0xFF), (f[2] & 0xFF) << 8 | (f[3] & 0xFF));
                return file == null ? new byte[]{0x45, 0x52} : file;
            }
            default:
                return null;
        }
    }

    @Override
    protected void cardLaid() throws IOException {
        reported = false;
        if (scanning) report();
    }

    /** Reports the ID card on the board once, a moment after the scan answer. */
    private synchronized void report() throws IOException {
        if (reported || card == null) return;
        byte[] dn = readFile(0x6002, 32);
        if (dn == null) return;
        reported = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(cat(new byte[]{1, 0x10, (byte) uid.length}, uid, new byte[]{0x40, 0x40, 32}, dn));
    }
}
