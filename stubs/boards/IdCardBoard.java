// Device stand-in: a card-reader board with an ID card in its field (a card emulator from stubs/cards, to which the
// board hands the card's APDUs) and, or instead, an IC card of which it reports only the UID. It answers the
// board's commands, each reply starting with the command byte and 00:
//   06                  → 06 00 dn[32]                       (the card's file 60 02)
//   07 challenge[8]     → 07 00 answer[8] challenge[8]       (the card's internal authentication, then its challenge)
//   08 answer[8]        → 08 00                              (the card's external authentication)
//   0B file length[2]   → the file's bytes                   (files 60 11 / 12 / 13 / 21)
//   0C                  → 0C 00 uid[8]                       (an ID card is there)
//   0D                  → 0D 00 01 length uid                (an IC card is there: its kind, type A, then its UID)
//   an empty command    → the board's number[6]
// It gives no answer (null) for a card it doesn't hold or a step the card refuses.
package boards;

import java.util.Arrays;

import cards.NfcCard;

public class IdCardBoard {

    private final NfcCard idCard;
    private final byte[] icUid;
    private final byte[] number;

    /** idCard or icUid may be null: the board holds no such card. */
    public IdCardBoard(NfcCard idCard, byte[] icUid, byte[] number) {
        this.idCard = idCard;
        this.icUid = icUid;
        this.number = number;
    }

    public byte[] answer(byte[] command) {
        if (command.length == 0) return number;
        int cmd = command[0] & 0xFF;
        if (cmd == 0x0D) return icUid == null ? null : ok(cmd, concat(new byte[]{0x01, (byte) icUid.length}, icUid));
        if (idCard == null) return null;
        switch (cmd) {
            case 0x06:
                return ok(cmd, readFile(0x02, 32));
            case 0x07: {
                byte[] answer = apdu(auth(0x88, command));
                byte[] challenge = apdu(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
                return answer == null || challenge == null ? null : ok(cmd, concat(answer, challenge));
            }
            case 0x08:
                return apdu(auth(0x82, command)) == null ? null : ok(cmd, new byte[0]);
            case 0x0B:
                return command.length < 4 ? null : readFile(command[1], ((command[2] & 0xFF) << 8) | (command[3] & 0xFF));
            case 0x0C:
                return ok(cmd, apdu(new byte[]{0x00, 0x36, 0x00, 0x00, 0x08}));
            default:
                return null;
        }
    }

    /** 00 ins 00 00 0A 00 00 value[8], the value being the 8 bytes after the board command. */
    private static byte[] auth(int ins, byte[] command) {
        if (command.length < 9) return new byte[0];
        return concat(new byte[]{0x00, (byte) ins, 0x00, 0x00, 0x0A, 0x00, 0x00}, Arrays.copyOfRange(command, 1, 9));
    }

    private byte[] readFile(int file, int length) {
        if (apdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, (byte) file}) == null) return null;
        byte[] data = new byte[0];
        while (data.length < length) {
            int le = Math.min(0xF0, length - data.length);
            byte[] part = apdu(new byte[]{0x00, (byte) 0xB0, (byte) (data.length >> 8), (byte) data.length, (byte) le});
            if (part == null) return null;
            data = concat(data, part);
        }
        return data;
    }

    /** The card's data, or null unless it ends in 90 00 (and the one byte an NfcB reply carries after it). */
    private byte[] apdu(byte[] apdu) {
        try {
            byte[] r = idCard.transceive(apdu, true);
            int n = r.length - 3;
            return n >= 0 && r[n] == (byte) 0x90 && r[n + 1] == 0x00 ? Arrays.copyOf(r, n) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] ok(int cmd, byte[] data) {
        return data == null ? null : concat(new byte[]{(byte) cmd, 0x00}, data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
