/*
 * Answers the reader through transceive, which hands each command to process in the clear until
 * startSession sets secure, and through unwrap and wrap from then on; a command whose MAC fails,
 * or any GeneralSecurityException or RuntimeException while handling one, clears secure and
 * answers 69 88. Access control must come in order. For BAC, GET CHALLENGE (84) must come before
 * MUTUAL AUTHENTICATE (82). For PACE, MSE:Set AT (22) with the CAN key reference must come before
 * the General Authenticate (86) steps. Those steps keep the nonce, the mapped parameters and both
 * ephemeral keys in fields between calls.
 */
package cards;

import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.BACProtocol;
import org.jmrtd.protocol.PACEProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Device stand-in: an ICAO 9303 passport chip on IsoDep. It holds EF.CardAccess (PACE, ECDH generic mapping with
 * 3DES), and in the passport application DG1 (its MRZ) and DG2 (one face image). The data groups open only after
 * access control keyed by the chip's own data: BAC with the MRZ's document number, date of birth and date of expiry,
 * or PACE with its CAN. From then on each command and answer goes through 3DES secure messaging. jmrtd and
 * BouncyCastle do the cryptography.
 */
public class PassportChip implements NfcCard {

    private static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    private static final String PACE_OID = PACEInfo.ID_PACE_ECDH_GM_3DES_CBC_CBC;
    private static final int PACE_PARAMS = PACEInfo.PARAM_ID_ECP_BRAINPOOL_P256_R1;
    private static final byte[] OK = {(byte) 0x90, 0};

    private final SecureRandom random = new SecureRandom();
    private final Map<Short, byte[]> files = new HashMap<>();
    private final BACKey bacKey;
    private final String can;

    private byte[] selected;
    private byte[] rndICC;
    // PACE, step by step
    private SecretKey paceKey;
    private byte[] nonce;
    private ECParameterSpec ephemeralParams;
    private KeyPair ephemeral;
    private PublicKey pcdKey;
    // Secure messaging once access control has passed
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private boolean secure;

    /** mrz: the two lines of a passport's MRZ (TD3); face: the JPEG in DG2. */
    public PassportChip(String mrz, String can, byte[] face) throws IOException {
        MRZInfo info = new MRZInfo(mrz);
        this.can = can;
        bacKey = new BACKey(info.getDocumentNumber(), info.getDateOfBirth(), info.getDateOfExpiry());
        SecurityInfo pace = new PACEInfo(PACE_OID, 2, PACE_PARAMS);
        // Only EF.CardAccess, DG1 and DG2 are held, so selecting EF.COM or EF.SOD answers 6A 82
        // here, unlike an ICAO 9303 chip, which always carries both and lets a reader check the
        // data groups against EF.SOD's signed hashes.
        files.put(PassportService.EF_CARD_ACCESS, new CardAccessFile(Collections.singletonList(pace)).getEncoded());
        files.put(PassportService.EF_DG1, new DG1File(info).getEncoded());
        FaceImageInfo image = new FaceImageInfo(info.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 240, 320,
                new ByteArrayInputStream(face), face.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(PassportService.EF_DG2, new DG2File(Collections.singletonList(
                new FaceInfo(Collections.singletonList(image)))).getEncoded());
    }

    @Override
    public byte[] transceive(byte[] apdu, boolean raw) {
        try {
            if (!secure) return process(new CommandAPDU(apdu));
            CommandAPDU plain = unwrap(new CommandAPDU(apdu));
            if (plain != null) return wrap(process(plain));
        } catch (GeneralSecurityException | RuntimeException e) {
            // a broken command ends the session like a bad MAC does
        }
        secure = false;
        return sw(0x6988);
    }

    private byte[] process(CommandAPDU c) throws GeneralSecurityException {
        byte[] data = c.getData();
        switch (c.getINS()) {
            case 0xA4:
                return select(c.getP1(), data);
            case 0xB0:
                return readBinary((c.getP1() << 8) | c.getP2(), c.getNe());
            case 0x84:
                rndICC = new byte[8];
                random.nextBytes(rndICC);
                return cat(rndICC, OK);
            case 0x82:
                return mutualAuthenticate(data);
            case 0x22:
                byte[] ref = find(data, 0x83);
                if (ref == null || ref[0] != PassportService.CAN_PACE_KEY_REFERENCE) return sw(0x6A80);
                paceKey = PACEProtocol.deriveStaticPACEKey(PACEKeySpec.createCANKey(can), PACE_OID);
                return OK;
            case 0x86:
                return generalAuthenticate(find(data, 0x7C));
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] name) {
        if (p1 == 4) return Arrays.equals(name, AID) ? OK : sw(0x6A82);
        short fid = name.length == 2 ? (short) (((name[0] & 0xFF) << 8) | (name[1] & 0xFF)) : 0x3F00;
        if (fid == 0x3F00) return OK;
        byte[] file = files.get(fid);
        if (file == null) return sw(0x6A82);
        selected = file;
        return OK;
    }

    private byte[] readBinary(int offset, int length) {
        if (selected == null) return sw(0x6986);
        if (!secure && selected != files.get(PassportService.EF_CARD_ACCESS)) return sw(0x6982);
        if (offset > selected.length) return sw(0x6B00);
        return cat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + length)), OK);
    }

    /** BAC: E.IFD ‖ M.IFD in, E.ICC ‖ M.ICC out; K.IFD ⊕ K.ICC seeds the session keys. */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] seed = BACProtocol.computeKeySeedForBAC(bacKey);
        SecretKey kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(seed, Util.MAC_MODE);
        if (rndICC == null || data.length != 40) return sw(0x6700);
        byte[] eIFD = Arrays.copyOf(data, 32);
        if (!MessageDigest.isEqual(mac(kMac, eIFD), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
        byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIFD);
        byte[] rndIFD = Arrays.copyOf(s, 8);
        if (!Arrays.equals(rndICC, Arrays.copyOfRange(s, 8, 16))) return sw(0x6300);
        byte[] kICC = new byte[16];
        random.nextBytes(kICC);
        byte[] eICC = des(Cipher.ENCRYPT_MODE, kEnc, cat(rndICC, rndIFD, kICC));
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) sessionSeed[i] = (byte) (s[16 + i] ^ kICC[i]);
        startSession(sessionSeed, BACProtocol.computeSendSequenceCounter(rndICC, rndIFD));
        return cat(eICC, mac(kMac, eICC), OK);
    }

    /** PACE's four steps: encrypted nonce, mapping (G' = s·G + H), key agreement on G', authentication tokens. */
    private byte[] generalAuthenticate(byte[] step) throws GeneralSecurityException {
        if (paceKey == null || step == null) return sw(0x6985);
        ECParameterSpec params = (ECParameterSpec) PACEInfo.toParameterSpec(PACE_PARAMS);
        if (step.length == 0) {
            nonce = new byte[16];
            random.nextBytes(nonce);
            return dynamic(0x80, des(Cipher.ENCRYPT_MODE, paceKey, nonce));
        }
        byte[] value = Arrays.copyOfRange(step, (step[1] & 0xFF) > 0x80 ? 3 : 2, step.length);
        switch (step[0] & 0xFF) {
            case 0x81: {
                KeyPair mapping = keyPair(params);
                PublicKey pcdMapping = PACEProtocol.decodePublicKeyFromSmartCard(value, params);
                ephemeralParams = PACEProtocol.mapNonceGMWithECDH(nonce, Util.multiply(
                        ((ECPrivateKey) mapping.getPrivate()).getS(), ((ECPublicKey) pcdMapping).getW(), params), params);
                return dynamic(0x82, PACEProtocol.encodePublicKeyForSmartCard(mapping.getPublic()));
            }
            case 0x83: {
                ephemeral = keyPair(ephemeralParams);
                pcdKey = PACEProtocol.decodePublicKeyFromSmartCard(value, ephemeralParams);
                return dynamic(0x84, PACEProtocol.encodePublicKeyForSmartCard(ephemeral.getPublic()));
            }
            case 0x85: {
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH", Util.getBouncyCastleProvider());
                agreement.init(ephemeral.getPrivate());
                agreement.doPhase(pcdKey, true);
                byte[] secret = agreement.generateSecret();
                SecretKey macKey = Util.deriveKey(secret, "DESede", 128, Util.MAC_MODE);
                byte[] expected = PACEProtocol.generateAuthenticationToken(PACE_OID, macKey, ephemeral.getPublic());
                if (!MessageDigest.isEqual(expected, value)) return sw(0x6300);
                startSession(secret, 0);
                return dynamic(0x86, PACEProtocol.generateAuthenticationToken(PACE_OID, macKey, pcdKey));
            }
            default:
                return sw(0x6A80);
        }
    }

    private KeyPair keyPair(ECParameterSpec params) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider());
        generator.initialize(params);
        return generator.generateKeyPair();
    }

    private void startSession(byte[] seed, long counter) throws GeneralSecurityException {
        ksEnc = Util.deriveKey(seed, "DESede", 128, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, "DESede", 128, Util.MAC_MODE);
        ssc = counter;
        secure = true;
    }

    /** A protected command (DO'87 data, DO'97 Le, DO'8E MAC) as the plain one; null when its MAC is wrong. */
    private CommandAPDU unwrap(CommandAPDU c) throws GeneralSecurityException {
        byte[] d = c.getData();
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] mac = null;
        for (int at = 0; at < d.length; ) {
            int tag = d[at] & 0xFF;
            int len = d[at + 1] & 0xFF;
            int head = 2;
            if (len == 0x81) {
                len = d[at + 2] & 0xFF;
                head = 3;
            }
            byte[] dobj = Arrays.copyOfRange(d, at, at + head + len);
            if (tag == 0x87) do87 = dobj;
            if (tag == 0x97) do97 = dobj;
            if (tag == 0x8E) mac = Arrays.copyOfRange(dobj, head, dobj.length);
            at += head + len;
        }
        ssc++;
        byte[] header = Util.pad(new byte[]{(byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2()}, 8);
        if (mac == null || !MessageDigest.isEqual(mac, mac(ksMac, cat(counter(), header, do87, do97)))) return null;
        int cla = c.getCLA() & ~0x0C;
        int ne = do97.length == 0 ? 0 : do97[2] == 0 ? 256 : do97[2] & 0xFF;
        if (do87.length == 0) return new CommandAPDU(cla, c.getINS(), c.getP1(), c.getP2(), ne);
        int skip = (do87[1] & 0xFF) == 0x81 ? 4 : 3;
        byte[] plain = Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, skip, do87.length)));
        return ne == 0 ? new CommandAPDU(cla, c.getINS(), c.getP1(), c.getP2(), plain)
                : new CommandAPDU(cla, c.getINS(), c.getP1(), c.getP2(), plain, ne);
    }

    /** An answer as DO'87 (its data, enciphered) ‖ DO'99 (its status) ‖ DO'8E (MAC) ‖ status. */
    private byte[] wrap(byte[] response) throws GeneralSecurityException {
        byte[] data = Arrays.copyOf(response, response.length - 2);
        byte[] status = Arrays.copyOfRange(response, response.length - 2, response.length);
        ssc++;
        byte[] do87 = data.length == 0 ? new byte[0]
                : tlv(0x87, cat(new byte[]{1}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8))));
        byte[] do99 = tlv(0x99, status);
        return cat(do87, do99, tlv(0x8E, mac(ksMac, cat(counter(), do87, do99))), status);
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    /** ISO 9797-1 MAC algorithm 3 over the data padded with 80 00…. */
    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Util.getMac("ISO9797Alg3Mac");
        mac.init(key);
        return mac.doFinal(Util.pad(data, 8));
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Util.getCipher("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** A General Authenticate answer: 7C holding one data object. */
    private static byte[] dynamic(int tag, byte[] value) {
        return cat(tlv(0x7C, tlv(tag, value)), OK);
    }

    /** The value of the first data object with this tag at the top level of d. */
    private static byte[] find(byte[] d, int tag) {
        for (int at = 0; at + 1 < d.length; ) {
            int len = d[at + 1] & 0xFF;
            int head = 2;
            if (len == 0x81) {
                len = d[at + 2] & 0xFF;
                head = 3;
            }
            if ((d[at] & 0xFF) == tag) return Arrays.copyOfRange(d, at + head, at + head + len);
            at += head + len;
        }
        return null;
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] len = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return cat(new byte[]{(byte) tag}, len, value);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
