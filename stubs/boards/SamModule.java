package boards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import cards.NfcCard;
import decodeserver.DecodeServer;

/**
 * Device stand-in: a local SAM module with its radio, as the SAM readers over serial and USB use it. Frames in and
 * out are AA AA AA 96 69, two length bytes, the body and an XOR of length and body; an answer's body starts with
 * three status bytes. 20 01 finds a card (00 00 9F, four bytes more), 20 02 selects it (00 00 90, eight bytes); a
 * read (30 01, 30 10, or an empty body) authenticates the ID card with the key it shares with the card and gives its
 * text, photo and, when present, fingerprint block. F0 41 tells the card's kind (00 00 F0, then 1 for a type A
 * card, 2 for type B, 3 for an ID card, and the card's UID); F0 43 00 passes an APDU to the card (00 00 F0, then the
 * card's answer). Without a card, finding and selecting answer 00 00 80 / 81. answer() takes one whole frame, whatever
 * carries it. The USB modules take frames headed CC CC CC 96 69 as well: 12 FF gives the SAM's id, A0 17 / A0 18 /
 * A0 12 the firmware version, model and serial number as text; 52 00 passes an APDU to the card (00 00 90, the
 * answer's length, the part's length, the part: an answer longer than 51 bytes comes in parts, a frame each). 31 00,
 * a challenge and a finger position checks the finger on the sensor (press) against that finger's template on the
 * card last read: a match answers 00 00 90, the challenge and the position.
 * A0 01 flashes new firmware, by its third byte: 01 enters (00 00 90 and the longest chunk it takes, two
 * bytes), 02 a chunk after its sequence number, 03 the whole image's length (four bytes) and XOR, checked against what
 * came, 04 ends and keeps the image (flashed), 05 quits without an answer; a chunk out of turn or too long, a check
 * that doesn't match or an end before a good check answers 00 00 41.
 */
public class SamModule extends Board {

    private final SecureRandom random = new SecureRandom();
    public String firmware = "SAM-2.1.0";
    public String model = "SAM USB";
    public String serial = "S3010000025";
    private final byte[] samId = {5, 0, 1, 0, 0x15, (byte) 0xCD, 0x5B, 0x07, 0x40, (byte) 0xE2, 1, 0, 0x21, 0x43, 0x65, 0};
    private volatile byte[] templates;
    private volatile byte[] print;
    private final int maxChunk = 256;
    /** The firmware last flashed whole. */
    public volatile byte[] flashed;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int chunks;
    private boolean checked;

    /** A finger on the sensor: its template; null lifts it. */
    public void press(byte[] template) {
        print = template;
    }

    @Override
    protected int frameLength(byte[] buf, int n) {
        if (buf[0] != (byte) 0xAA && buf[0] != (byte) 0xCC) return -1;
        if (n < 7) return 0;
        if (buf[1] != buf[0] || buf[2] != buf[0] || buf[3] != (byte) 0x96 || buf[4] != 0x69) return -1;
        int len = ((buf[5] & 0xFF) << 8 | (buf[6] & 0xFF)) + 7;
        return n >= len ? len : 0;
    }

    @Override
    public byte[] answer(byte[] f) throws IOException {
        byte[] body = Arrays.copyOfRange(f, 7, f.length - 1);
        int cmd = body.length >= 2 ? (body[0] & 0xFF) << 8 | (body[1] & 0xFF) : 0;
        switch (cmd) {
            case 0x2001:
                return card != null && idCard() ? frame(0x9F, new byte[4]) : frame(0x80, new byte[0]);
            case 0x2002:
                return card != null && idCard() ? frame(0x90, new byte[8]) : frame(0x81, new byte[0]);
            case 0x0000: case 0x3001: case 0x3010:
                return card != null && idCard() ? read() : frame(0x41, new byte[0]);
            case 0xF041: {
                byte[] id = uid;
                NfcCard laid = card;
                int kind = idCard() ? 3 : typeB() ? 2 : 1;
                // A card lifted or changed meanwhile answers as none
                if (!stillLaid(laid, id)) return frame(0x80, new byte[0]);
                return frame(0xF0, cat(new byte[]{(byte) kind}, id));
            }
            case 0xF043: {
                byte[] r = apdu(Arrays.copyOfRange(body, 3, body.length));
                return r == null ? frame(0x80, new byte[0]) : frame(0xF0, r);
            }
            case 0x5200: {
                byte[] r = apdu(Arrays.copyOfRange(body, 2, body.length));
                if (r == null) return frame(0x80, new byte[0]);
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (int at = 0; at < r.length; at += 51) {
                    byte[] part = Arrays.copyOfRange(r, at, Math.min(r.length, at + 51));
                    frames.write(frame(0x90, cat(new byte[]{(byte) r.length, (byte) part.length}, part)));
                }
                return frames.toByteArray();
            }
            case 0x12FF:
                return frame(0x90, samId);
            case 0xA017:
                return frame(0x90, firmware.getBytes());
            case 0xA018:
                return frame(0x90, model.getBytes());
            case 0xA012:
                return frame(0x90, serial.getBytes());
            case 0x3100: {
                byte finger = body[body.length - 1];
                return matches(finger) ? frame(0x90, Arrays.copyOfRange(body, 2, body.length)) : frame(0x41, new byte[0]);
            }
            case 0xA001:
                return upgrade(body);
            default:
                return frame(0x21, new byte[0]);
        }
    }

    private byte[] upgrade(byte[] body) {
        int step = body.length > 2 ? body[2] : 0;
        if (step == 1 || step == 5) {
            image.reset();
            chunks = 0;
            checked = false;
            return step == 5 ? null : frame(0x90, new byte[]{(byte) (maxChunk >> 8), (byte) maxChunk});
        }
        boolean ok = false;
        if (step == 2 && body.length > 4 && body.length - 4 <= maxChunk && (body[3] & 0xFF) == chunks % 256) {
            image.write(body, 4, body.length - 4);
            chunks++;
            ok = true;
        } else if (step == 3 && body.length == 8) {
            byte[] data = image.toByteArray();
            byte x = 0;
            for (byte b : data) x ^= b;
            int length = (body[3] & 0xFF) << 24 | (body[4] & 0xFF) << 16 | (body[5] & 0xFF) << 8 | (body[6] & 0xFF);
            ok = checked = length == data.length && x == body[7];
        } else if (step == 4 && checked) {
            flashed = image.toByteArray();
            ok = true;
        }
        return frame(ok ? 0x90 : 0x41, new byte[0]);
    }

    /** The card checks out with the shared key, lets the SAM in, and its blocks are read. */
    private byte[] read() throws IOException {
        byte[] rnd = new byte[8];
        random.nextBytes(rnd);
        byte[] r = authenticate(0x88, rnd);
        byte[] challenge = apdu((byte) 0, (byte) 0x84, (byte) 0, (byte) 0, (byte) 8);
        if (!ok(r) || !Arrays.equals(Arrays.copyOf(r, 8), DecodeServer.cardAuth(rnd)) || !ok(challenge)
                || !ok(authenticate(0x82, DecodeServer.cardAuth(Arrays.copyOf(challenge, 8))))) {
            return frame(0x41, new byte[0]);
        }
        byte[] text = readFile(0x6012, 256);
        byte[] photo = readFile(0x6013, 1024);
        byte[] finger = readFile(0x6021, 1024);
        templates = finger;
        return text == null || photo == null ? frame(0x41, new byte[0]) : DecodeServer.samFrame(text, photo, finger);
    }

    /** The print on the sensor is the card's template (43 .. .. .. 01 finger, 512 bytes each) for that finger. */
    private boolean matches(byte finger) {
        byte[] t = templates;
        byte[] p = print;
        for (int at = 0; t != null && p != null && at + 512 <= t.length; at += 512) {
            if (t[at] == 0x43 && t[at + 4] == 1 && t[at + 5] == finger) {
                return Arrays.equals(Arrays.copyOfRange(t, at, at + 512), p);
            }
        }
        return false;
    }

    private static byte[] frame(int status, byte[] data) {
        int len = data.length + 4;
        byte[] f = cat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) (len >> 8), (byte) len,
                0, 0, (byte) status}, data, new byte[1]);
        byte x = 0;
        for (int i = 5; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = x;
        return f;
    }
}
