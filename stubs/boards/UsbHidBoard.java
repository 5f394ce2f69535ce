package boards;

import android.nfc.Tag;

import java.util.Arrays;

/**
 * Device stand-in: the C216:0102 HID card-reader board that com.vallerex.local.usb.UsbHidDevice drives. 64-byte
 * packets; a frame starts with its command byte and is answered by command byte, status (00 = done, 01 = not) and
 * data. Its ID-card commands are IdCardBoard's (06 dn, 07 and 08 authentication, 0C ID card UID, 0D other card;
 * 0B files come 60 bytes a packet, or 45 52 when refused). Besides it passes APDUs through (52 len APDU, answered in
 * 52 00 total len data packets), finds cards by itself once its automatic finding is on (01 01; 01 10 08 UID for an
 * ID card, 01 01 length UID for another; leave detection 0F 00 on, 0F 01 off), reads and writes M1 blocks (20 key,
 * 21 read, 22 write, 23 key change), and has a firmware version (64), a serial number (30, written by 99) and a
 * reset (66).
 */
public class UsbHidBoard extends CardBoard {

    private final byte[] firmware;
    private byte[] serial;
    /** Resets the board has had. */
    public volatile int resets;

    public UsbHidBoard(byte[] firmware, byte[] serial) {
        this.firmware = firmware;
        this.serial = serial;
    }

    @Override
    public int vendorId() {
        return 0xC216;
    }

    @Override
    public int productId() {
        return 0x0102;
    }

    @Override
    protected byte[] cardFound() {
        byte[] uid = idCard() ? Arrays.copyOfRange(idCardCommand(bytes(0x0C)), 2, 10) : card().getId();
        return packet(64, bytes(0x01, idCard() ? 0x10 : 0x01, uid.length), uid);
    }

    @Override
    protected void answer(byte[] f) {
        int cmd = f[0] & 0xFF;
        switch (cmd) {
            case 0x64:
                reply(cmd, firmware);
                break;
            case 0x30:
                reply(cmd, serial);
                break;
            case 0x99:
                serial = Arrays.copyOfRange(f, 1, 7);
                break;
            case 0x66:
                resets++;
                autoFind(false);
                break;
            case 0x65:
                break;
            case 0x0F:
                reply(cmd, new byte[0]);
                leaveDetection(f[1] == 0);
                break;
            case 0x01:
                reply(cmd, new byte[0]);
                autoFind(f[1] == 1);
                break;
            case 0x0B: {
                byte[] file = idCardCommand(f);
                if (file == null) send(packet(64, bytes(0x45, 0x52)));
                for (int at = 0; file != null && at < file.length; at += 60) {
                    send(packet(64, Arrays.copyOfRange(file, at, Math.min(file.length, at + 60))));
                }
                break;
            }
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x0C:
            case 0x0D: {
                byte[] r = idCardCommand(f);
                send(r == null ? packet(64, bytes(cmd, 0x01)) : packet(64, r));
                break;
            }
            case 0x52: {
                byte[] r = apdu(Arrays.copyOfRange(f, 2, 2 + (f[1] & 0xFF)));
                if (r == null) send(packet(64, bytes(0x52, 0x01)));
                for (int at = 0; r != null && at < r.length; at += 60) {
                    byte[] part = Arrays.copyOfRange(r, at, Math.min(r.length, at + 60));
                    send(packet(64, bytes(0x52, 0x00, r.length, part.length), part));
                }
                break;
            }
            case 0x20: {
                int sector = f[1];
                byte[] auth = packet(12, bytes(f[2] == 0 ? 0x60 : 0x61, sector * 4), card() == null ? new byte[4] : card().getId(),
                        Arrays.copyOfRange(f, 3, 9));
                reply(cmd, transceive(auth, false));
                break;
            }
            case 0x21:
                reply(cmd, transceive(bytes(0x30, f[1] * 4 + f[2]), false));
                break;
            case 0x22:
                reply(cmd, transceive(packet(18, bytes(0xA0, f[1] * 4 + f[2]), Arrays.copyOfRange(f, 3, Math.min(f.length, 19))), false));
                break;
            case 0x23: {
                // The sector trailer keeps its access bits and the key not changed: key A (0) or key B
                int trailerBlock = f[1] * 4 + 3;
                byte[] trailer = transceive(bytes(0x30, trailerBlock), false);
                if (trailer != null) System.arraycopy(f, 3, trailer, f[2] == 0 ? 0 : 10, 6);
                reply(cmd, trailer == null ? null : transceive(packet(18, bytes(0xA0, trailerBlock), trailer), false));
                break;
            }
            default:
                reply(cmd, null);
        }
    }

    /** command, 00 and the data; command, 01 when there is none. */
    private void reply(int cmd, byte[] data) {
        send(data == null ? packet(64, bytes(cmd, 0x01)) : packet(64, bytes(cmd, 0x00), data));
    }
}
