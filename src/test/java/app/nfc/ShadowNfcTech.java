/*
 * Shadows the shared base of Android's tag technologies, so NfcA, MifareClassic and the rest keep
 * one connection flag per instance and send their commands to the NfcCard registered for their tag
 * in NfcCard.FIELD. connect and reconnect set the flag and close clears it. transceive needs a
 * prior connect and looks up the card by the technology's tag. When no card is registered for that
 * tag, transceive throws the IOException a card taken out of the field gives.
 */
package app.nfc;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

import cards.NfcCard;

/**
 * Every NFC technology of a tag (NfcA, NfcB, MifareClassic, ...) talks to the card emulator put on its tag
 * (cards.NfcCard).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowNfcTech {

    /**
     * Empties the map for every tag at once; the map is static, so cards would otherwise carry
     * over between tests.
     */
    public static void clear() {
        NfcCard.FIELD.clear();
    }

    /**
     * The framework object being shadowed; its getTag is the key into NfcCard.FIELD.
     */
    @RealObject
    private Object real;
    /**
     * Per technology instance; false until connect, so transceive before connect throws.
     */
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
        NfcCard card = NfcCard.FIELD.get(((TagTechnology) real).getTag());
        // A tag with no card registered behaves like a card pulled away mid-read.
        if (card == null) throw new IOException("Tag was lost.");
        return card.transceive(data, raw);
    }
}
