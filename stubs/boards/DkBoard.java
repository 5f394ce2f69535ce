package boards;

import android.nfc.tech.IsoDep;

import java.util.Arrays;

/**
 * Device stand-in: the 0483:572B HID card-reader board that com.vallerex.local.usb_dk.UsbHidDevicedk drives. Frames
 * len 00 6F APDU pass the APDU to the card; 05 00 63 FF 14 xx switches the automatic card finding on (00 instead of
 * FF: off) and 02 00 6E switches the leave detection off. Answers: len, packets to follow, kind (the command's kind
 * + 1: 64, 6F, and 70 = card's answer; 63 = card found with its type: 02 ID card, 01 other ISO 14443-4 card (IsoDep)
 * and UID, 04 IC card and UID), 90 00, data. A card's answer (status word last) longer than one packet continues in
 * packets len seq data, len counting 3 more than the data.
 */
public class DkBoard extends CardBoard {

    @Override
    public int vendorId() {
        return 0x0483;
    }

    @Override
    public int productId() {
        return 0x572B;
    }

    @Override
    protected byte[] cardFound() {
        if (idCard()) return frame(0x63, bytes(0x02));
        int type = Arrays.asList(card().getTechList()).contains(IsoDep.class.getName()) ? 0x01 : 0x04;
        return frame(0x63, packet(1 + card().getId().length, bytes(type), card().getId()));
    }

    @Override
    protected void answer(byte[] f) {
        if (f.length < 3 || f[1] != 0) return;
        int kind = f[2] & 0xFF;
        if (kind == 0x63 && f.length >= 4) {
            send(frame(kind + 1, new byte[0]));
            autoFind(f[3] == (byte) 0xFF);
        } else if (kind == 0x6E) {
            send(frame(kind + 1, new byte[0]));
            leaveDetection(false);
        } else if (kind == 0x6F) {
            byte[] r = apdu(Arrays.copyOfRange(f, 3, 3 + (f[0] & 0xFF) - 2));
            if (r == null) send(bytes(4, 0, 0x70, 0x6F, 0x00));
            else if (r.length <= 59) send(frame(0x70, r));
            else sendLong(r);
        }
    }

    private static byte[] frame(int kind, byte[] data) {
        return packet(64, bytes(4 + data.length, 0, kind, 0x90, 0x00), data);
    }

    /** 59 bytes in the first packet, 62 in each middle one, the rest of the data and the status word in the last. */
    private void sendLong(byte[] r) {
        int data = r.length - 2;
        int middles = Math.max(0, (data - 59 - 1) / 62);
        send(packet(64, bytes(63, middles + 1, 0x70, 0x90, 0x00), Arrays.copyOf(r, 59)));
        int at = 59;
        for (int i = 0; i < middles; i++, at += 62) {
            send(packet(64, bytes(64, i + 1), Arrays.copyOfRange(r, at, at + 62)));
        }
        int last = data - at;
        send(Arrays.copyOf(packet(last + 4, bytes(last + 3, middles + 1), Arrays.copyOfRange(r, at, r.length)), 64));
    }
}
