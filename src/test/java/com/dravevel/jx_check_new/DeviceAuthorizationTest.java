/*
 * Robolectric test of DeviceAuthorizationDialog that runs with native graphics, so the QR bitmap
 * has real pixels ZXing can decode. It shows the dialog for an id and for an empty id. It then
 * checks the text, the QR content, the clipboard after a tap and the MediaStore insert and toast
 * after a long press. It also checks that only the confirm button dismisses the dialog.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravevel.jx_check_new.nfc.DeviceAuthorizationDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notice a refused device gets: its id as text and as a QR code, copied on a tap, saved on a long press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceAuthorizationTest {

    /**
     * The dialog is shown through the main looper, so the looper is idled before the latest dialog
     * is taken.
     */
    private static Dialog show(Activity activity, String deviceId) {
        DeviceAuthorizationDialog.show(activity, deviceId);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void noticeShowsTheIdAndItsQrCodeCopiesAndSavesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = show(activity, "YOUR_APP_ID&nfc&10f3a9");
        assertTrue(DeviceAuthorizationDialog.isShowing(activity));
        assertEquals("YOUR_APP_ID&nfc&10f3a9",
                ((TextView) dialog.findViewById(R.id.authorization_device_id)).getText().toString());
        // The QR drawable's bitmap is copied into an ARGB pixel array and decoded with ZXing's
        // QRCodeReader; the decoded text must equal the id exactly.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.authorization_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("YOUR_APP_ID&nfc&10f3a9", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // A tap on the copy hint puts the id in the first item of the primary clip.
        dialog.findViewById(R.id.authorization_copy_hint).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("YOUR_APP_ID&nfc&10f3a9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialog.findViewById(R.id.authorization_qr).performLongClick();
        String saved = activity.getString(R.string.device_authorization_saved, activity.getString(R.string.app_name));
        // The toast can appear after the long click returns. The test therefore idles the looper
        // every 20 ms for up to 10 s until the saved text shows, and the assert after the loop
        // reports a timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!saved.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        // The first insert into the content resolver is the saved image: a PNG whose relative path
        // is Pictures/ followed by the app name.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/" + activity.getString(R.string.app_name), values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Back does not close it; only the confirm button does
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceAuthorizationDialog.isShowing(activity));
        // The confirm button dismisses the dialog, and isShowing turns false once the looper runs.
        dialog.findViewById(R.id.authorization_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DeviceAuthorizationDialog.isShowing(activity));
    }

    @Test
    public void withoutAnIdThereIsNoQrCodeAndNothingToCopy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With an empty id, the missing-id string replaces both the id text and the save hint, the
        // QR view is gone, and tapping the copy hint sets no clip.
        Dialog dialog = show(activity, "");
        String missing = activity.getString(R.string.device_authorization_missing_id);
        assertEquals(missing, ((TextView) dialog.findViewById(R.id.authorization_device_id)).getText().toString());
        assertEquals(missing, ((TextView) dialog.findViewById(R.id.authorization_save_hint)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.authorization_qr).getVisibility());
        dialog.findViewById(R.id.authorization_copy_hint).performClick();
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }
}
