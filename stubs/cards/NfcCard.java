package cards;

import android.nfc.Tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in: a contactless card held in a reader's field. It answers each frame the reader sends (raw = true
 * for APDUs, false for MIFARE commands). The field keeps which card each tag stands for.
 */
public interface NfcCard {

    byte[] transceive(byte[] data, boolean raw) throws IOException;

    Map<Tag, NfcCard> FIELD = new HashMap<>();

    static Tag put(Tag tag, NfcCard card) {
        FIELD.put(tag, card);
        return tag;
    }
}
