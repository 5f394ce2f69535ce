/*
 * Sets up NFC tag reading for one activity in either of two modes. The two-argument constructor
 * fetches the adapter and builds the intent, filters and tech list that onResume(Activity) hands
 * to foreground dispatch, while onResume(Activity, ReaderCallback) uses reader mode instead.
 * onPause turns off both modes, so it undoes whichever one was enabled. With the no-argument
 * constructor, or on a device without NFC, the adapter stays null and every lifecycle call does
 * nothing.
 */
package com.vallerex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;

public class NfcUtils {
    public NfcAdapter mNfcAdapter;
    public IntentFilter[] mIntentFilter = null;
    public PendingIntent mPendingIntent = null;
    public String[][] mTechList = null;


    public NfcUtils() {

    }
    public NfcUtils(Context con, Class<?> cls) {
        mNfcAdapter = nfcCheck(con);
        nfcInit(con, cls);
    }

    /**
     * getDefaultAdapter yields null when the device has no NFC hardware; that null is kept and
     * checked by each lifecycle method.
     */
    private NfcAdapter nfcCheck(Context con) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(con);
        if (nfcAdapter == null) {
            return null;
        }

        return nfcAdapter;
    }

    public void nfcInit(Context con, Class<?> cls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SINGLE_TOP makes a tag reach the running activity through onNewIntent instead of
            // starting a new instance. From Android 12 a mutability flag is required, and the
            // intent must be mutable so the system can add the tag extras.
            mPendingIntent = PendingIntent.getActivity(con, 0, new Intent(con, cls)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
        }
        else {
            mPendingIntent = PendingIntent.getActivity(con, 0, new Intent(con, cls)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
        }
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        try {
            // The wildcard type lets the NDEF filter accept messages of any MIME type; a failure
            // here is ignored and the filter is still registered.
            ndef.addDataType("*/*");
        } catch (Exception e) {

        }

        mIntentFilter = new IntentFilter[]{ndef, tag};

        // Each inner array is one alternative that a tag must fully match, so these single-entry
        // arrays let a tag through if it supports any one of the seven listed technologies.
        mTechList = new String[][]{
                new String[]{
                        NfcA.class.getName()
                },
                new String[]{
                        NfcB.class.getName()
                },
                new String[]{
                        IsoDep.class.getName()
                },
                new String[]{
                        MifareClassic.class.getName()
                },
                new String[]{
                        MifareUltralight.class.getName()
                },
                new String[]{
                        Ndef.class.getName()
                },
                new String[]{
                        NdefFormatable.class.getName()
                }
        };
    }

    public void onPause(Activity con) {

        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(con);
            mNfcAdapter.disableReaderMode(con);

        }

    }

    public void onResume(Activity con) {

        if (mNfcAdapter != null) {
            // Foreground dispatch may only be enabled while the activity is in the foreground,
            // which is why it is tied to onResume.
            mNfcAdapter.enableForegroundDispatch(con, mPendingIntent, mIntentFilter, mTechList);

        }

    }

    public void onResume(Activity con,NfcAdapter.ReaderCallback readerCallback) {

        if (mNfcAdapter != null) {
            // Reader mode covers NFC-A, B, F and V tags. Skipping the NDEF check stops the system
            // from probing each tag for NDEF content before the callback runs.
            mNfcAdapter.enableReaderMode(con,readerCallback,
                    NfcAdapter.FLAG_READER_NFC_A |
                    NfcAdapter.FLAG_READER_NFC_B |
                    NfcAdapter.FLAG_READER_NFC_F |
                    NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,null);

        }

    }
}
