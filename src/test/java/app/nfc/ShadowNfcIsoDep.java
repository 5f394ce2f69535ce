package app.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** IsoDep talks to the card emulator of its tag too (in place of Robolectric's canned IsoDep replies). */
@Implements(IsoDep.class)
public class ShadowNfcIsoDep extends ShadowNfcTech {

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return transceive(data, true);
    }
}
