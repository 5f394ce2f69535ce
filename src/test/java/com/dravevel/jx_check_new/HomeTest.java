/*
 * Tests JMGMainActivity, the home screen reached after login, using the helpers of
 * TicketAppTestBase. check types a code, presses check and waits for the first outcome the screen
 * can give: a started activity, a toast or a shown alert dialog. The tests cover a known ticket
 * code, an unknown code, the record and query buttons, reuse of the screen through a next intent,
 * and an expired session.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;
import com.dravevel.jx_check_new.util.SpFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends TicketAppTestBase {

    private static Intent check(JMGMainActivity home, String code) {
        type(home, R.id.et_code, code);
        home.findViewById(R.id.btn_check).performClick();
        Intent[] next = new Intent[1];
        // The assignment inside the wait keeps the started intent; it stays null when the outcome
        // was a toast or a dialog.
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null
                || ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return next[0];
    }

    @Test
    public void ticketCodeOpensHexiaoWithThatTicket() throws Exception {
        JMGMainActivity home = loginToHome().get();
        Intent hexiao = check(home, "JX20261217002");
        assertEquals("com.dravevel.jx_check_new.jmg.HexiaoActivity", hexiao.getComponent().getClassName());
        assertEquals("JX20261217002", hexiao.getStringExtra("code"));
        assertEquals(JMGMainActivity.TYPE_CODE, hexiao.getStringExtra("type"));
        // The data extra holds the tickets from the check response; the single ticket arrives
        // already ticked.
        JSONArray tickets = new JSONArray(hexiao.getStringExtra("data"));
        assertEquals(1, tickets.length());
        JSONObject t = tickets.getJSONObject(0);
        assertEquals("景区年卡", t.getString("pname"));
        assertEquals("3", t.getString("sycount"));
        assertEquals("1", t.getString("state"));
        assertEquals("1", t.getString("selected"));
    }

    @Test
    public void unknownCodeShowsServerMessage() {
        JMGMainActivity home = loginToHome().get();
        assertNull(check(home, "NO-SUCH-CODE"));
        // The server's message, which names the code, is shown as a toast, and nothing is opened.
        assertEquals("票号不存在：NO-SUCH-CODE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensRecordsAndQueryAndTakesNextFromTheResultScreen() {
        ActivityController<JMGMainActivity> controller = loginToHome();
        JMGMainActivity home = controller.get();
        home.findViewById(R.id.btn_record).performClick();
        assertEquals("com.dravevel.jx_check_new.jmg.RecordActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The lowercase x typed here reaches the query screen as an uppercase X.
        type(home, R.id.et_code, "32010219850614002x");
        home.findViewById(R.id.btn_query).performClick();
        Intent query = shadowOf(home).getNextStartedActivity();
        assertEquals("com.dravevel.jx_check_new.jmg.PadTicketQueryActivity", query.getComponent().getClassName());
        assertEquals("32010219850614002X", query.getStringExtra("idCard"));

        // The next intent is fed back through the controller as a new intent, and it clears the
        // code field.
        home.startActivity(new Intent(home, JMGMainActivity.class).putExtra("next", true));
        controller.newIntent(shadowOf(home).getNextStartedActivity());
        assertEquals("", ((EditText) home.findViewById(R.id.et_code)).getText().toString());
    }

    @Test
    public void unknownSessionReturnsToLogin() {
        // Login is flagged with a token the server does not accept, so the check call gets the
        // expired-session answer.
        SpFile.putBoolean("login", true);
        SpFile.putString("token", "expired");
        JMGMainActivity home = openHome(new Intent()).get();
        assertNull(check(home, "JX20261217001"));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录失效，请重新登录", shadowOf(exit).getMessage());
        // Confirming the dialog clears the login flag and opens LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SpFile.getBoolean("login"));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
