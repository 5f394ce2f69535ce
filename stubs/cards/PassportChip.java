package cards;

import org.jmrtd.Util;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import static cards.BankCardEmulator.cat;
import static cards.BankCardEmulator.tlv;

/**
 * Device stand-in: an ICAO 9303 passport chip (eMRTD applet A0 00 00 02 47 10 01). Basic access control is keyed by
 * the MRZ (document number, birth and expiry dates); after it, every command and answer goes in 3DES secure
 * messaging. Files: DG1 (the MRZ) and DG2 (the face, a JPEG), selected by file id and read by offset.
 */
public class PassportChip implements NfcCard {

    private static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private byte[] challenge;
    private SecretKey sEnc;
    private SecretKey sMac;
    private long ssc;
    private byte[] selected;

    public PassportChip(MRZInfo mrz, byte[] faceJpeg, int width, int height) throws IOException, GeneralSecurityException {
        files.put(0x0101, new DG1File(mrz).getEncoded());
        FaceImageInfo face = new FaceImageInfo(mrz.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0,
                new int[3], new int[3], 0, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0,
                new FaceImageInfo.FeaturePoint[0], width, height, new ByteArrayInputStream(faceJpeg), faceJpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(0x0102, new DG2File(Collections.singletonList(
                new FaceInfo(Collections.singletonList(face)))).getEncoded());
        byte[] seed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
        kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        kMac = Util.deriveKey(seed, Util.MAC_MODE);
    }

    @Override
    public synchronized byte[] transceive(byte[] a, boolean raw) {
        try {
            if (a.length < 4) return sw(0x6700);
            int ins = a[1] & 0xFF;
            if ((a[0] & 0x0C) == 0x0C) return secure(a);
            if (ins == 0xA4 && a[2] == 4 && a.length >= 12 && Arrays.equals(Arrays.copyOfRange(a, 5, 12), AID)) {
                sEnc = null;
                return sw(0x9000);
            }
            if (ins == 0x84) {
                challenge = new byte[8];
                random.nextBytes(challenge);
                return ok(challenge);
            }
            if (ins == 0x82 && a.length >= 45) return mutualAuth(Arrays.copyOfRange(a, 5, 45));
            return sw(sEnc == null ? 0x6982 : 0x6988);
        } catch (GeneralSecurityException e) {
            return sw(0x6F00);
        }
    }

    /** E.IFD (RND.IFD, RND.ICC, K.IFD) and its MAC in; E.ICC (RND.ICC, RND.IFD, K.ICC) and its MAC out. */
    private byte[] mutualAuth(byte[] data) throws GeneralSecurityException {
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (challenge == null || !Arrays.equals(mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(0x6300);
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        ByteBuffer r = ByteBuffer.allocate(32).put(challenge).put(s, 0, 8).put(kIcc);
        byte[] eIcc = crypt(Cipher.ENCRYPT_MODE, kEnc, r.array());
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        sEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = ByteBuffer.allocate(8).put(challenge, 4, 4).put(s, 4, 4).getLong(0);
        challenge = null;
        return ok(cat(eIcc, mac(kMac, eIcc)));
    }

    /** A command in secure messaging: DO87 (enciphered data), DO97 (Le), DO8E (MAC); the answer likewise. */
    private byte[] secure(byte[] a) throws GeneralSecurityException {
        if (sEnc == null) return sw(0x6982);
        byte[] do87 = new byte[0], do97 = new byte[0], do8e = null;
        int at = 5;
        while (at < 5 + (a[4] & 0xFF) && at < a.length) {
            int tag = a[at] & 0xFF, len = a[at + 1] & 0xFF, head = 2;
            if (len == 0x81) {
                len = a[at + 2] & 0xFF;
                head = 3;
            }
            byte[] tlv = Arrays.copyOfRange(a, at, at + head + len);
            if (tag == 0x87) do87 = tlv;
            if (tag == 0x97) do97 = tlv;
            if (tag == 0x8E) do8e = Arrays.copyOfRange(tlv, 2, 10);
            at += head + len;
        }
        ssc++;
        byte[] header = Util.pad(Arrays.copyOf(a, 4), 8);
        if (do8e == null || !Arrays.equals(mac(sMac, cat(counter(), header, do87, do97)), do8e)) {
            sEnc = null;
            return sw(0x6988);
        }
        byte[] data = do87.length == 0 ? new byte[0]
                : Util.unpad(crypt(Cipher.DECRYPT_MODE, sEnc, Arrays.copyOfRange(do87, do87[1] == (byte) 0x81 ? 4 : 3, do87.length)));
        int le = do97.length == 3 ? ((do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF) : 0;
        byte[] answer = plain(a[1] & 0xFF, a[2] & 0xFF, a[3] & 0xFF, data, le);
        byte[] body = Arrays.copyOf(answer, answer.length - 2);
        ssc++;
        byte[] r87 = body.length == 0 ? new byte[0]
                : tlv(0x87, cat(new byte[]{1}, crypt(Cipher.ENCRYPT_MODE, sEnc, Util.pad(body, 8))));
        byte[] r99 = tlv(0x99, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
        return ok(cat(r87, r99, tlv(0x8E, mac(sMac, cat(counter(), r87, r99)))));
    }

    /** SELECT of an elementary file by id, READ BINARY by offset. */
    private byte[] plain(int ins, int p1, int p2, byte[] data, int le) {
        if (ins == 0xA4 && p1 == 2 && data.length == 2) {
            selected = files.get((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
            return sw(selected == null ? 0x6A82 : 0x9000);
        }
        if (ins == 0xB0 && selected != null && (p1 & 0x80) == 0) {
            int offset = p1 << 8 | p2;
            if (offset > selected.length) return sw(0x6B00);
            return ok(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)));
        }
        return sw(selected == null ? 0x6986 : 0x6D00);
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] ok(byte[] data) {
        return cat(data, new byte[]{(byte) 0x90, 0});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
