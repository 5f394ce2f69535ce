/*
 * Tests the update offer against the server's update service. The home screen asks for updates on
 * create and shows an AlertDialog naming the newer version, and its positive button opens the
 * download link with a VIEW intent. The second test calls WebServiceImpl.update directly with
 * version 1.4.0 and passes the reply to UpdateDialog, whose constructor throws an exception with
 * the message 无需更新 for that version.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dravevel.jx_check_new.check.UpdateDialog;
import com.dravevel.jx_check_new.http.WebServiceImpl;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xutils.common.Callback;

public class UpdateTest extends TicketAppTestBase {

    @Test
    public void homeScreenOffersTheNewerVersion() {
        JMGMainActivity home = Robolectric.buildActivity(JMGMainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.4.0", shadowOf(dialog).getTitle().toString());
        // Unlike openHome in the base class, this presses the positive button, so the download
        // intent is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/download/jx_check.apk", download.getDataString());
    }

    @Test
    public void currentVersionNeedsNoUpdate() throws Exception {
        // Created but not set up: the activity only serves as the dialog's context, and skipping
        // onCreate keeps it from asking for the update on its own.
        JMGMainActivity home = Robolectric.buildActivity(JMGMainActivity.class).get();
        String[] reply = new String[1];
        new WebServiceImpl().update("1.4.0", new Callback.CacheCallback<String>() {
            public void onSuccess(String result) { reply[0] = result; }
            public void onError(Throwable ex, boolean isOnCallback) { reply[0] = ex.toString(); }
            public void onCancelled(CancelledException cex) { }
            public void onFinished() { }
            public boolean onCache(String result) { return false; }
        });
        waitFor(() -> reply[0] != null);
        try {
            new UpdateDialog(home, new JSONObject(reply[0]));
            // Thrown inside the try but not caught, because AssertionError is an Error, not an
            // Exception, so the catch below cannot swallow it.
            throw new AssertionError("an update was offered");
        } catch (Exception e) {
            assertEquals("无需更新", e.getMessage());
        }
    }
}
