/*
 * Tests LoginActivity. It checks that the launcher opens it and that a good login stores the login
 * flag and a token. It also checks that the server's refusal is shown and stores nothing, and that
 * the screen itself refuses an empty field.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.util.SpFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TicketAppTestBase {

    @Test
    public void launcherLogsInAndOpensHome() {
        // The package's launch intent must resolve to LoginActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dravevel.jx_check_new");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        loginToHome();
        assertTrue(SpFile.getBoolean("login"));
        assertFalse(SpFile.getString("token").isEmpty());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_name, "jianpiao01");
        type(login, R.id.et_pw, "000000");
        login.findViewById(R.id.btn_login).performClick();
        // The server's answer arrives asynchronously, so the test waits for the toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(SpFile.getBoolean("login"));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_name, "jianpiao01");
        // Only the name is typed. The password prompt is the whole response, and no dialog is
        // shown at all.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
