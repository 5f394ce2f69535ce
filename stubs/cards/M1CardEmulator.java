package cards;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Device stand-in: a MIFARE Classic 1K card. 16 sectors of 4 blocks, the last block of each holding key A, the
 * access bits and key B. A block can be read or written once its sector is authenticated with one of its keys; key A reads back as zeros.
 */
public class M1CardEmulator implements NfcCard {

    private final byte[] uid = {0x1A, 0x2B, 0x3C, 0x4D};
    private final byte[][] blocks = new byte[64][16];
    private int authenticatedSector = -1;

    public M1CardEmulator(byte[] keyA, byte[] keyB) {
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            System.arraycopy(keyA, 0, trailer, 0, 6);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            System.arraycopy(keyB, 0, trailer, 10, 6);
        }
    }

    /** A tag with this card: NfcA (SAK 08) and MifareClassic. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        return NfcCard.put(Tag.createMockTag(uid, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 0), this);
    }

    @Override
    public byte[] transceive(byte[] c, boolean raw) throws IOException {
        int cmd = c[0] & 0xFF;
        int block = c[1] & 0xFF;
        if (block >= 64) throw new IOException("Transceive failed");
        int sector = block / 4;
        if ((cmd == 0x60 || cmd == 0x61) && c.length == 12) {
            byte[] trailer = blocks[sector * 4 + 3];
            byte[] key = cmd == 0x60 ? Arrays.copyOfRange(trailer, 0, 6) : Arrays.copyOfRange(trailer, 10, 16);
            authenticatedSector = Arrays.equals(key, Arrays.copyOfRange(c, 6, 12)) ? sector : -1;
            if (authenticatedSector < 0) throw new IOException("Transceive failed");
            return new byte[0];
        }
        if (sector != authenticatedSector) throw new IOException("Transceive failed");
        if (cmd == 0x30) {
            byte[] data = blocks[block].clone();
            if (block % 4 == 3) Arrays.fill(data, 0, 6, (byte) 0);
            return data;
        }
        if (cmd == 0xA0 && c.length == 18) {
            blocks[block] = Arrays.copyOfRange(c, 2, 18);
            return new byte[0];
        }
        throw new IOException("Transceive failed");
    }
}
