package cards;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import decodeserver.DecodeServer;

/**
 * Device stand-in: a Chinese ID card on NfcB. The dn file (60 02) is open, the card answers the SAM's internal
 * authentication and gives a challenge for the external one, and only then lets files 60 11 / 12 (text) / 13 (photo)
 * / 21 (fingerprint) be read. Each reply ends in 90 00 and one more byte, as the reader expects of NfcB.
 */
public class IdCardEmulator implements NfcCard {

    private final byte[] uid;
    private final byte[] dn;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] challenge;
    private boolean authenticated;
    private int selected = -1;

    /** Text fields in the card's order; nation is the two-digit code, sex "1" or "2". */
    public IdCardEmulator(String name, String sex, String nation, String birth, String address, String id,
                          String issue, String start, String end, byte[] photo, byte[] fingerprint) {
        uid = new byte[8];
        random.nextBytes(uid);
        dn = new byte[32];
        random.nextBytes(dn);
        byte[] file11 = new byte[214];
        Arrays.fill(file11, (byte) 0x5A);
        String text = pad(name, 15) + pad(sex, 1) + pad(nation, 2) + pad(birth, 8) + pad(address, 35) + pad(id, 18)
                + pad(issue, 15) + pad(start, 8) + pad(end, 8) + pad("", 18);
        files.put(0x6002, dn);
        files.put(0x6011, file11);
        files.put(0x6012, text.getBytes(StandardCharsets.UTF_16LE));
        files.put(0x6013, Arrays.copyOf(photo, 1024));
        files.put(0x6021, Arrays.copyOf(fingerprint, 1024));
    }

    /** A Hong Kong/Macau/Taiwan residence permit: the text ends in its pass number, issue count and type "J". */
    public static IdCardEmulator permit(String name, String sex, String birth, String address, String id, String issue,
                                        String start, String end, String passNumber, String issues, byte[] photo) {
        IdCardEmulator card = new IdCardEmulator(name, sex, "", birth, address, id, issue, start, end, photo, new byte[0]);
        byte[] tail = (pad(passNumber, 9) + pad(issues, 2) + "   J   ").getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(tail, 0, card.files.get(0x6012), 220, tail.length);
        return card;
    }

    /** A tag with this card, NfcB only. */
    public Tag tag() {
        Bundle nfcB = new Bundle();
        nfcB.putByteArray("appdata", new byte[4]);
        nfcB.putByteArray("protinfo", new byte[3]);
        return NfcCard.put(Tag.createMockTag(uid, new int[]{2}, new Bundle[]{nfcB}, 0), this);
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append(' ');
        return b.substring(0, n);
    }

    @Override
    public byte[] transceive(byte[] a, boolean raw) throws IOException {
        if (a.length < 4) return sw(0x67, 0x00);
        int ins = a[1] & 0xFF;
        if (ins == 0x36) return ok(uid);
        if (ins == 0x84) {
            challenge = new byte[8];
            random.nextBytes(challenge);
            return ok(challenge);
        }
        if (ins == 0x88 && a.length == 15) return ok(DecodeServer.cardAuth(Arrays.copyOfRange(a, 7, 15)));
        if (ins == 0x82 && a.length == 15) {
            authenticated = challenge != null && Arrays.equals(Arrays.copyOfRange(a, 7, 15), DecodeServer.cardAuth(challenge));
            return authenticated ? ok(new byte[0]) : sw(0x63, 0x00);
        }
        if (ins == 0xA4 && a.length == 7) {
            int fid = ((a[5] & 0xFF) << 8) | (a[6] & 0xFF);
            if (!files.containsKey(fid)) return sw(0x6A, 0x82);
            selected = fid;
            return ok(new byte[0]);
        }
        if (ins == 0xB0 && a.length == 5) {
            byte[] file = files.get(selected);
            if (file == null) return sw(0x69, 0x86);
            if (selected != 0x6002 && !authenticated) return sw(0x69, 0x82);
            int offset = ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
            int le = a[4] & 0xFF;
            if (offset + le > file.length) return sw(0x6B, 0x00);
            return ok(Arrays.copyOfRange(file, offset, offset + le));
        }
        return sw(0x6D, 0x00);
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 3);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2, 0};
    }
}
