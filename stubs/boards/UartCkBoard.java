package boards;

import java.io.IOException;
import java.util.Arrays;

/**
 * Device stand-in: the UART_CK reader board. A laid card is reported with a status frame 20 00 00 len data, where
 * an ID card (type B) has len 0A (UID and two bytes) and any other card len 08 (its UID in eight bytes). APDU frames
 * 20 00 F0 len APDU check 03 go to the card and its answer comes back framed alike; the check byte is the inverted
 * XOR of all bytes after the first.
 */
public class UartCkBoard extends Board {

    @Override
    protected int frameLength(byte[] buf, int n) {
        if (buf[0] != 0x20) return -1;
        if (n < 4) return 0;
        int len = (buf[3] & 0xFF) + 6;
        return n >= len ? len : 0;
    }

    @Override
    public byte[] answer(byte[] f) throws IOException {
        byte[] r = apdu(Arrays.copyOfRange(f, 4, f.length - 2));
        return r == null ? null : frame(0xF0, r);
    }

    @Override
    protected void cardLaid() throws IOException {
        send(frame(0, idCard() ? cat(Arrays.copyOf(uid, 8), new byte[2]) : Arrays.copyOf(uid, 8)));
    }

    private static byte[] frame(int kind, byte[] data) {
        byte[] f = cat(new byte[]{0x20, 0, (byte) kind, (byte) data.length}, data, new byte[2]);
        byte x = 0;
        for (int i = 1; i < f.length - 2; i++) x ^= f[i];
        f[f.length - 2] = (byte) ~x;
        f[f.length - 1] = 3;
        return f;
    }
}
