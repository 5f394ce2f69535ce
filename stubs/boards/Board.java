package boards;

import android.nfc.Tag;
import android.nfc.tech.NfcB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import cards.NfcCard;

/**
 * Device stand-in base: a card-reader board on a serial line. A thread reads what the host writes, cuts it into the
 * board's frames and answers each. A card is laid on the board as a Tag (NfcCard.FIELD gives the card behind it);
 * the board's radio talks to it with APDUs.
 */
public abstract class Board {

    protected volatile NfcCard card;
    protected volatile byte[] uid;
    private volatile boolean typeB;
    private OutputStream out;

    /** Serves the line: in is what the host writes, out takes what the board sends. */
    public void attach(InputStream in, OutputStream out) {
        this.out = out;
        Thread t = new Thread(() -> serve(in), getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    /** Lays a card on the board; null takes it away. */
    public void lay(Tag tag) throws IOException {
        card = tag == null ? null : NfcCard.FIELD.get(tag);
        uid = tag == null ? null : tag.getId();
        typeB = tag != null && Arrays.asList(tag.getTechList()).contains(NfcB.class.getName());
        if (card != null) cardLaid();
    }

    protected void cardLaid() throws IOException {
    }

    /**
     * Whether a card is laid and is still the one taken from the fields, its UID read before the card: lay sets the
     * card, then its UID, so a card lifted or changed since leaves one of them different.
     */
    protected boolean stillLaid(NfcCard laid, byte[] id) {
        return laid != null && id != null && card == laid && uid == id;
    }

    private void serve(InputStream in) {
        byte[] buf = new byte[8192];
        int n = 0;
        try {
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0; ) {
                n += r;
                for (int len; n > 0 && (len = frameLength(buf, n)) != 0; ) {
                    if (len > 0) {
                        byte[] reply = answer(Arrays.copyOf(buf, len));
                        if (reply != null) send(reply);
                    }
                    int used = Math.abs(len);
                    System.arraycopy(buf, used, buf, 0, n - used);
                    n -= used;
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The length of the whole frame at the start of buf[0, n); 0 while it is incomplete; -1 drops one byte. */
    protected abstract int frameLength(byte[] buf, int n);

    /** The board's answer to one frame, or null for none. */
    public abstract byte[] answer(byte[] frame) throws IOException;

    protected synchronized void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** An APDU to the card on the board: its answer (data and status word), null with no card. */
    protected byte[] apdu(byte... command) throws IOException {
        NfcCard c = card;
        if (c == null) return null;
        byte[] r = c.transceive(command, true);
        // A type B card's frames end in one more byte after the status word, which the radio takes off
        return typeB ? Arrays.copyOf(r, r.length - 1) : r;
    }

    /** Whether the card on the board is an ID card: it has the dn file 60 02. */
    protected boolean idCard() throws IOException {
        return ok(apdu((byte) 0, (byte) 0xA4, (byte) 0, (byte) 0, (byte) 2, (byte) 0x60, (byte) 0x02));
    }

    /** An ID-card file, selected by its id and read in pieces; null when the card refuses. */
    protected byte[] readFile(int fid, int length) throws IOException {
        if (!ok(apdu((byte) 0, (byte) 0xA4, (byte) 0, (byte) 0, (byte) 2, (byte) (fid >> 8), (byte) fid))) return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < length) {
            int at = data.size();
            byte[] r = apdu((byte) 0x80, (byte) 0xB0, (byte) (at >> 8), (byte) at, (byte) Math.min(224, length - at));
            if (!ok(r)) return null;
            data.write(r, 0, r.length - 2);
        }
        return data.toByteArray();
    }

    /** The card's answer to an authentication (ins 88 internal, 82 external) with an 8-byte value. */
    protected byte[] authenticate(int ins, byte[] value) throws IOException {
        byte[] c = new byte[15];
        c[1] = (byte) ins;
        c[4] = 0x0A;
        System.arraycopy(value, 0, c, 7, 8);
        return apdu(c);
    }

    protected boolean typeB() {
        return typeB;
    }

    protected static boolean ok(byte[] r) {
        return r != null && r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
    }

    protected static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
