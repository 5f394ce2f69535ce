package boards;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Device stand-in: the 0483:3022 HID card-reader board that com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ drives.
 * Frames 06 02 len(2) command data xor 03, answered by 06 02 len(2) status(2, 00 00 = done) data xor 03 in 64-byte
 * packets. Commands (apdu.command.ApduCommands): 10 02 firmware version, 10 0C serial number, 10 03 sound, 10 05 APDU
 * passed through to the card, and the ID-card commands of IdCardBoard: 10 06 the ID card's UID (its 0C), 10 07 its
 * dn (06), 10 0A file: the card's file 60 file read whole (0B).
 */
public class XzkjBoard extends CardBoard {

    private final String firmware;
    private final byte[] serial;

    public XzkjBoard(String firmware, byte[] serial) {
        this.firmware = firmware;
        this.serial = serial;
    }

    @Override
    public int vendorId() {
        return 0x0483;
    }

    @Override
    public int productId() {
        return 0x3022;
    }

    @Override
    protected void answer(byte[] f) {
        if (f.length < 7 || f[0] != 0x06 || f[1] != 0x02 || f[4] != 0x10) return;
        byte[] arg = Arrays.copyOfRange(f, 6, 4 + (((f[2] & 0xFF) << 8) | (f[3] & 0xFF)));
        switch (f[5]) {
            case 0x02:
                reply(firmware.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x0C:
                reply(serial);
                break;
            case 0x03:
                reply(new byte[0]);
                break;
            case 0x06:
                reply(strip(idCardCommand(bytes(0x0C))));
                break;
            case 0x07:
                reply(strip(idCardCommand(bytes(0x06))));
                break;
            case 0x05:
                reply(apdu(arg));
                break;
            case 0x0A: {
                int length = arg[0] == 0x11 ? 214 : arg[0] == 0x12 ? 256 : 1024;
                reply(idCardCommand(bytes(0x0B, arg[0], length >> 8, length)));
                break;
            }
            default:
                reply(null);
        }
    }

    /** IdCardBoard's answer less its command byte and status. */
    private static byte[] strip(byte[] answer) {
        return answer == null ? null : Arrays.copyOfRange(answer, 2, answer.length);
    }

    /** The answer frame, status 00 01 when there is no data; sent 64 bytes a packet. */
    private void reply(byte[] data) {
        byte[] body = data == null ? bytes(0, 1) : packet(2 + data.length, bytes(0, 0), data);
        byte xor = 0;
        for (byte b : body) xor ^= b;
        byte[] frame = packet(body.length + 6, bytes(0x06, 0x02, body.length >> 8, body.length), body, bytes(xor, 0x03));
        for (int at = 0; at < frame.length; at += 64) {
            send(packet(64, Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 64))));
        }
    }
}
