/*
 * Drives PadTicketQueryActivity, opened from the home screen with an empty number, along three
 * paths: an emulated ID card read by NFC, a number typed on the on-screen keypad, and a card read
 * when no app is registered with the decoding server. SdkSetup supplies that server, and the NFC
 * tag shadows let IdCardEmulator's tag be dispatched to the activity while it is in reader mode.
 * Each path ends when the ticket list's adapter holds the expected number of rows, which
 * waitForRows checks while it runs the main looper.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;
import com.dravevel.jx_check_new.jmg.PadTicketQueryActivity;
import com.dravevel.jx_check_new.nfc.DeviceAuthorizationDialog;
import com.dravevel.jx_check_new.util.SpFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.nfc.SdkSetup;
import app.nfc.ShadowNfcIsoDep;
import app.nfc.ShadowNfcTech;
import cards.IdCardEmulator;

/** Ticket query by ID number: read from an ID card by NFC through the cloud reader, or typed on the ID keypad. */
@Config(shadows = {ShadowNfcTech.class, ShadowNfcIsoDep.class})
public class TicketQueryTest extends TicketAppTestBase {
    @Rule
    public final SdkSetup sdk = new SdkSetup();

    @Before
    public void pointTheAppAtTheDecoder() {
        // The app builds the SDK itself; its decoding server is the settings' one
        SpFile.putString("cardServerHost", "127.0.0.1");
        // Rules run around @Before, so the rule's server already exists when its port is read
        // here.
        SpFile.putString("cardServerPort", String.valueOf(sdk.getServer().port()));
    }

    private PadTicketQueryActivity openQuery(String number) {
        JMGMainActivity home = loginToHome().get();
        type(home, R.id.et_code, number);
        home.findViewById(R.id.btn_query).performClick();
        // Robolectric only records the started intent; the query screen is built from it on the
        // next line.
        Intent query = shadowOf(home).getNextStartedActivity();
        // Shown on screen, the window has the focus (the screen takes a card read only then)
        return Robolectric.buildActivity(PadTicketQueryActivity.class, query).setup().windowFocusChanged(true).get();
    }

    private static void showCard(PadTicketQueryActivity query, String name, String id) {
        // The tests wait for isInReaderMode before calling this, because the tag is delivered to
        // the activity's reader-mode callback.
        shadowOf(NfcAdapter.getDefaultAdapter(query)).dispatchTagDiscovered(new IdCardEmulator(
                name, "1", "01", "19900307", "北京市东城区景山前街4号", id, "北京市公安局东城分局",
                "20200101", "20400101", photo(), new byte[0]).tag());
    }

    private static byte[] photo() {
        // Gives 1024 bytes counting 0, 1, ... 255 and then wrapping, because (byte) i keeps only
        // the low 8 bits: i = 256 gives 0 again.
        byte[] wlt = new byte[1024];
        for (int i = 0; i < wlt.length; i++) wlt[i] = (byte) i;
        return wlt;
    }

    private static ListView waitForRows(PadTicketQueryActivity query, int rows) {
        ListView list = query.findViewById(R.id.ll_ticket);
        // The adapter stays null until a reply is shown, so it is null-checked before its count is
        // read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void idCardOnTheReaderListsThatHoldersTickets() {
        sdk.getServer().addApp("YOUR_APP_ID", "YOUR_APP_KEY");
        PadTicketQueryActivity query = openQuery("");
        // An empty number passed from home is refused with this toast as the query screen opens,
        // before any card is read.
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(NfcAdapter.getDefaultAdapter(query)).isInReaderMode());

        showCard(query, "王伟", "110101199003070019");
        ListView list = waitForRows(query, 2);
        // The number read from the card is written into the search field as well as being queried.
        assertEquals("110101199003070019", ((EditText) query.findViewById(R.id.search_content)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("景区成人票", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("2026-12-16 10:21:00",
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_sales_time)).getText().toString());
    }

    @Test
    public void numberOnTheKeypadIsQueriedUnderTheProgressDialogAndAShortOneRefused() {
        PadTicketQueryActivity query = openQuery("");
        query.findViewById(R.id.search_content).performClick();
        // Clicking the field opens two dialogs: the search dialog, picked out among the shown ones
        // by its sure button, and the keypad, which is the latest one shown.
        Dialog search = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.dialog_search_sure) != null).findFirst().get();
        Dialog keypad = ShadowDialog.getLatestDialog();
        // Four characters are too short, so the sure button below gets the same toast as an empty
        // number.
        for (char c : "1101".toCharArray()) keypad.findViewById(key(query, c)).performClick();
        search.findViewById(R.id.dialog_search_sure).performClick();
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.dialog_search_content)).setText("");
        for (char c : "32010219850614002x".toCharArray()) keypad.findViewById(key(query, c)).performClick();
        search.findViewById(R.id.dialog_search_sure).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The LoadingDialog is showing while the query runs and is dismissed once the rows arrive.
        assertTrue(progress instanceof LoadingDialog && progress.isShowing());
        ListView list = waitForRows(query, 1);
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已使用", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_state)).getText().toString());
    }

    private static int key(PadTicketQueryActivity a, char c) {
        // getIdentifier looks the view id up by name at run time, so '2' gives btn_2 and both 'X'
        // and 'x' give btn_x; it returns 0 when no such id exists.
        return a.getResources().getIdentifier("btn_" + Character.toLowerCase(c), "id", a.getPackageName());
    }

    @Test
    public void refusedDeviceGetsTheAuthorisationNoticeAndReadsNoMore() {
        PadTicketQueryActivity query = openQuery("");
        waitFor(() -> shadowOf(NfcAdapter.getDefaultAdapter(query)).isInReaderMode());
        showCard(query, "王伟", "110101199003070019");
        // This test registers no app on the server, so the read ends with
        // DeviceAuthorizationDialog instead of a ticket list.
        waitFor(() -> DeviceAuthorizationDialog.isShowing(query));
        String deviceId = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.authorization_device_id)).getText().toString();
        assertTrue(deviceId, deviceId.startsWith("YOUR_APP_ID&nfc&"));

        // While the notice is up a card is not read
        showCard(query, "王伟", "110101199003070019");
        shadowOf(Looper.getMainLooper()).idle();
        // A still-null adapter shows that neither card read reached a query.
        assertNull(((ListView) query.findViewById(R.id.ll_ticket)).getAdapter());
    }
}
