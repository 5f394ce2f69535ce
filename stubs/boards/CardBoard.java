package boards;

import android.nfc.Tag;
import android.nfc.tech.NfcB;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        try {
            byte[] p = packets.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (p == null) return -1;
            if (p == report) reported = true;
            int n = Math.min(p.length, buffer.length);
            System.arraycopy(p, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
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

    /** A MIFARE command to the card; null when it fails or no card is there. */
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

    /** The data of an APDU answer that ends in 90 00, or null. */
    protected static byte[] data(byte[] answer) {
        int n = answer == null ? 0 : answer.length;
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0) return null;
        return Arrays.copyOf(answer, n - 2);
    }

    /** Reads length bytes of the ID card's file 60 fid: select, then reads of at most 0xD2 bytes; null if refused. */
    protected byte[] readFile(int fid, int length) {
        if (data(apdu(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x60, (byte) fid})) == null) return null;
        byte[] file = new byte[length];
        for (int at = 0; at < length; at += 0xD2) {
            int le = Math.min(0xD2, length - at);
            byte[] part = data(apdu(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (at >> 8), (byte) at, (byte) le}));
            if (part == null || part.length != le) return null;
            System.arraycopy(part, 0, file, at, le);
        }
        return file;
    }

    /** ID-card authentication: the answer to 00 ins 00 00 0A 00 00 with the 8 bytes at from in frame. */
    protected byte[] authenticate(int ins, byte[] frame, int from) {
        byte[] c = {0, (byte) ins, 0, 0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(frame, from, c, 7, 8);
        return data(apdu(c));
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
