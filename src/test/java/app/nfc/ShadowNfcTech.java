package app.nfc;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Every NFC technology of a tag (NfcA, NfcB, MifareClassic, ...) talks to the card emulator put on its tag.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowNfcTech {

    /** A card in the field: answers each frame the reader sends (raw = true for APDUs, false for MIFARE commands). */
    public interface Card {
        byte[] transceive(byte[] data, boolean raw) throws IOException;
    }

    private static final Map<Tag, Card> cards = new HashMap<>();

    public static Tag put(Tag tag, Card card) {
        cards.put(tag, card);
        return tag;
    }

    public static void clear() {
        cards.clear();
    }

    @RealObject
    private Object real;
    private boolean connected;

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected void reconnect() {
        connected = true;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void checkConnected() {
        if (!connected) throw new IllegalStateException("Call connect() first!");
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        checkConnected();
        Card card = cards.get(((TagTechnology) real).getTag());
        if (card == null) throw new IOException("Tag was lost.");
        return card.transceive(data, raw);
    }
}
