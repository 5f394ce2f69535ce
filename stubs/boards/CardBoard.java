package boards;

import android.nfc.Tag;
import android.nfc.tech.NfcB;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cards.NfcCard;

/**
 * Device stand-in base: a USB card-reader board with a field where a contactless card may lie (a Tag whose card
 * emulator is in cards.NfcCard.FIELD). The board answers each frame the host writes with packets that the host
 * then reads one at a time; a new frame drops the packets of the last answer that were not read. A board that
 * finds cards by itself reports a card once its automatic finding is on, and, while its leave detection is on, only
 * once the host has read the report, until another card is laid.
 */
public abstract class CardBoard implements UsbBoard {

    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private volatile Tag card;
    private volatile boolean autoFind;
    private volatile boolean leaveDetection = true;
    private volatile boolean reported;
    private volatile byte[] report;

    /** Lays a card in the field; null takes it away. */
    public synchronized void place(Tag tag) {
        card = tag;
        reported = false;
        if (autoFind) reportCard();
    }

    /** Automatic card finding is on. */
    public boolean autoFind() {
        return autoFind;
    }

    protected void autoFind(boolean on) {
        autoFind = on;
        if (on) reportCard();
    }

    protected void leaveDetection(boolean on) {
        leaveDetection = on;
        if (autoFind) reportCard();
    }

    /** The packet that tells the host a card was found (boards that find cards by themselves). */
    protected byte[] cardFound() {
        return null;
    }

    private void reportCard() {
        if (card == null || (reported && leaveDetection)) return;
        report = cardFound();
        if (report != null) send(report);
    }

    /** The answer to one frame from the host: zero or more packets, through send. */
    protected abstract void answer(byte[] frame);

    protected void send(byte[] packet) {
        packets.add(packet);
    }

    @Override
    public int write(byte[] data) {
        synchronized (this) {
            packets.clear();
            if (data.length > 0) answer(data);
        }
        return data.length;
    }

    @Override
    public int read(byte[] buffer, int timeoutMs) {
        byte[] p = UsbBoard.poll(packets, timeoutMs);
        if (p == null) return -1;
        if (p == report) reported = true;
        int n = Math.min(p.length, buffer.length);
        System.arraycopy(p, 0, buffer, 0, n);
        return n;
    }

    protected Tag card() {
        return card;
    }

    /** A type B card (the ID card) lies in the field. */
    protected boolean idCard() {
        Tag t = card;
        return t != null && Arrays.asList(t.getTechList()).contains(NfcB.class.getName());
    }

    /** The card's answer to an APDU, data then status word (a type B card's last byte dropped); null without one. */
    protected byte[] apdu(byte[] command) {
        byte[] r = transceive(command, true);
        return r != null && idCard() ? Arrays.copyOf(r, r.length - 1) : r;
    }

    /** A command to the card (raw: an APDU, else a MIFARE command); null when it fails or no card is there. */
    protected byte[] transceive(byte[] command, boolean raw) {
        Tag t = card;
        NfcCard c = t == null ? null : NfcCard.FIELD.get(t);
        if (c == null) return null;
        try {
            return c.transceive(command, raw);
        } catch (IOException e) {
            return null;
        }
    }

    /** The answer of the board's ID-card commands (IdCardBoard) for the card lying there; null if there is none. */
    protected byte[] idCardCommand(byte[] command) {
        Tag t = card;
        boolean idCard = idCard();
        return new IdCardBoard(idCard ? NfcCard.FIELD.get(t) : null, t != null && !idCard ? t.getId() : null, null)
                .answer(command);
    }

    /** A packet of size bytes starting with the given ones. */
    protected static byte[] packet(int size, byte[]... parts) {
        byte[] p = new byte[size];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, p, at, part.length);
            at += part.length;
        }
        return p;
    }

    protected static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
