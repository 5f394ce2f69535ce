/*
 * Process-wide static slots for a weakly held Context and the current NfcReader, both empty until
 * assigned.
 */
package app.holder;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class AppHolder {

    public static final AppHolder INSTANCE = new AppHolder();

    public static WeakReference<Context> contextRef = new WeakReference<>(null);

    public static NfcReader currentReader;
}
