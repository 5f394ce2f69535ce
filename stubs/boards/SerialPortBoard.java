package boards;

import java.io.IOException;
import java.util.Arrays;

import cards.NfcCard;

/**
 * Device stand-in: the serial ID-card board of the SERIALPORT reader (one-byte commands of LocalCmd). It answers
 * its firmware version (64) and serial number (30, written with 99); each time auto-scan is turned on (01 01) it
 * reports a laid ID card once: 01 10, UID length, UID, 40 40, dn length, dn. For the decoding server it answers
 * IdCardBoard's commands (06 dn, 07 and 08 authentication, 0B files 60 11/12/13/21). Wake bytes (AB) and the voice command (65) get no answer.
 */
public class SerialPortBoard extends Board {

    private byte[] serial;
    private volatile boolean scanning;
    private volatile int scans;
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
                scans++;
                reported = false;
                send(new byte[]{1, 0});
                if (scanning) report();
                return null;
            case 0x06: case 0x07: case 0x08: case 0x0B: {
                // The ID-card commands are IdCardBoard's; a card that refuses gets this board's failure answer
                byte[] r = card == null ? null : new IdCardBoard(card, null, serial).answer(f);
                if (r != null) return r;
                return f[0] == 0x0B ? new byte[]{0x45, 0x52} : new byte[]{f[0], 1};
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

    /**
     * Reports the ID card on the board once, a moment after the scan answer, from a thread of its own: the board
     * answers each command at once meanwhile. Nothing is sent when auto-scan was turned off or on again meanwhile, or
     * the card was lifted or changed.
     */
    private void report() throws IOException {
        byte[] id = uid;
        NfcCard laid = card;
        int scan = scans;
        if (reported || !stillLaid(laid, id)) return;
        byte[] dn = readFile(0x6002, 32);
        if (dn == null) return;
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(100);
                synchronized (this) {
                    if (reported || !scanning || scan != scans || !stillLaid(laid, id)) return;
                    reported = true;
                    send(cat(new byte[]{1, 0x10, (byte) id.length}, id, new byte[]{0x40, 0x40, 32}, dn));
                }
            } catch (InterruptedException | IOException ignored) {
            }
        }, "SerialPortBoard report");
        later.setDaemon(true);
        later.start();
    }
}
