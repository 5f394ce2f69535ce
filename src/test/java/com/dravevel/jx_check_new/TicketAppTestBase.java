package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;
import com.dravevel.jx_check_new.util.SpFile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

/** Starts the ticket-server stand-in for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TicketAppTestBase {
    protected TicketServer server;

    @Before
    public void startServer() throws Exception {
        server = new TicketServer(TicketServer.DATA);
        SpFile.putString("url", server.url());
        SpFile.putString("updateUrl", server.url() + "/appserives/Services.aspx");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; xUtils answers on it from its own threads. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen as the stand-in's user and opens the home screen it starts. */
    protected ActivityController<JMGMainActivity> loginToHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_name, "jianpiao01");
        type(login, R.id.et_pw, "888888");
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(JMGMainActivity.class.getName(), next[0].getComponent().getClassName());
        return openHome(next[0]);
    }

    /** Opens the home screen and waits for the update it offers on start, which the user puts off. */
    protected static ActivityController<JMGMainActivity> openHome(Intent intent) {
        ActivityController<JMGMainActivity> home = Robolectric.buildActivity(JMGMainActivity.class, intent).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
