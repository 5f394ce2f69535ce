/*
 * Answers APDUs by their instruction byte. SELECT by name works at any time and returns FCI
 * templates built with tlv. GPO, GET DATA for 9F4F and READ RECORD answer only once the debit AID
 * has been selected, and give 6985 before that. Records and log entries are built once in the
 * constructor. Log records come back bare, with no TLV wrapper, their fields in LOG_FORMAT order.
 */
package cards;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device stand-in: a PBOC (EMV) bank card on IsoDep. The PPSE lists one debit application; GPO hands out an AFL of
 * two records (track 2 and holder name, then card number, expiry and the holder's ID number); the log entry names
 * SFI 11 with its records in the 9F4F format (date, time, amount, currency, type, merchant).
 */
public class BankCardEmulator implements NfcCard {

    private static final byte[] AID = hex("A000000333010101");
    private static final byte[] LOG_FORMAT = hex("9A039F21039F02065F2A029C019F4E14");
    private static final Charset GBK = Charset.forName("GBK");

    private final byte[][] records;
    private final List<byte[]> log = new ArrayList<>();
    private boolean selected;

    /** pan and expiry (YYMM) in digits; each transaction: yyMMdd, HHmmss, amount in cents, merchant. */
    public BankCardEmulator(String pan, String expiry, String holder, String idNumber, Object[]... transactions) {
        String p = pan.length() % 2 == 0 ? pan : pan + "F";
        String track2 = pan + "D" + expiry + "220100000";
        if (track2.length() % 2 != 0) track2 += "F";
        records = new byte[][]{
                tlv(0x70, cat(tlv(0x57, hex(track2)),
                        tlv(0x5F20, holder.getBytes(GBK)))),
                tlv(0x70, cat(tlv(0x5A, hex(p)), tlv(0x5F24, hex(expiry + "31")),
                        tlv(0x9F61, idNumber.getBytes(GBK)), tlv(0x9F62, new byte[]{0}))),
        };
        for (Object[] t : transactions) {
            byte[] merchant = Arrays.copyOf(((String) t[3]).getBytes(GBK), 20);
            log.add(cat(hex((String) t[0]), hex((String) t[1]), hex(String.format("%012d", (Long) t[2])), hex("0156"),
                    new byte[]{0}, merchant));
        }
    }

    /** A tag with this card: NfcA and IsoDep. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[0]);
        return NfcCard.put(Tag.createMockTag(hex("08A1B2C3"), new int[]{1, 3}, new Bundle[]{nfcA, isoDep}, 0), this);
    }

    @Override
    public byte[] transceive(byte[] a, boolean raw) {
        int ins = a[1] & 0xFF;
        if (ins == 0xA4 && a.length > 5) {
            byte[] name = Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF));
            if (Arrays.equals(name, "2PAY.SYS.DDF01".getBytes())) {
                byte[] entry = tlv(0x61, cat(tlv(0x4F, AID), tlv(0x50, "DEBIT".getBytes()), tlv(0x87, new byte[]{1})));
                return ok(tlv(0x6F, cat(tlv(0x84, name), tlv(0xA5, tlv(0xBF0C, entry)))));
            }
            if (Arrays.equals(name, AID)) {
                selected = true;
                byte[] prop = cat(tlv(0x50, "DEBIT".getBytes()), tlv(0x9F38, hex("9F6604")), tlv(0xBF0C, tlv(0x9F4D, hex("0B0A"))));
                return ok(tlv(0x6F, cat(tlv(0x84, AID), tlv(0xA5, prop))));
            }
            return sw(0x6A82);
        }
        if (!selected) return sw(0x6985);
        if (ins == 0xA8) {
            if (a.length != 12 || (a[5] & 0xFF) != 0x83 || a[6] != 4) return sw(0x6700);
            return ok(tlv(0x77, cat(tlv(0x82, hex("7C00")), tlv(0x94, hex("08010200")))));
        }
        if (ins == 0xCA && (a[2] & 0xFF) == 0x9F && a[3] == 0x4F) return ok(tlv(0x9F4F, LOG_FORMAT));
        if (ins == 0xB2) {
            int record = a[2] & 0xFF;
            int sfi = (a[3] & 0xFF) >> 3;
            if (sfi == 1 && record >= 1 && record <= records.length) return ok(records[record - 1]);
            if (sfi == 11 && record >= 1 && record <= log.size()) return ok(log.get(record - 1));
            return sw(0x6A83);
        }
        return sw(0x6D00);
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag & 0xFF);
        if (value.length > 0x7F) out.write(0x81);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    private static byte[] ok(byte[] data) {
        return cat(data, new byte[]{(byte) 0x90, 0});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
