/*
 * Walks one operator through the check screens against the server started by the base class.
 * loginToHome opens the home screen, and each later screen is built by hand from the intent the
 * previous one started, because Robolectric records started activities instead of launching them.
 * Checking the ID number opens HexiaoActivity with two ticket rows. Both rows are ticked, row 1 is
 * raised with the plus button and then set to 3 in the count dialog, which gives 1 + 3 = 4 uses.
 * The result, home and records screens then read those counts back from the server.
 */
package com.dravevel.jx_check_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.jx_check_new.check.PlayingMusicServices;
import com.dravevel.jx_check_new.jmg.HexiaoActivity;
import com.dravevel.jx_check_new.jmg.HexiaoNoinreturnActivity;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;
import com.dravevel.jx_check_new.jmg.RecordActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A new operator from the launcher: logs in, checks the ID number that holds two tickets, writes
 * off both with counts, reads the result, goes home, finds both used up, and finds the check in
 * today's records. The result screen is drawn to target/result.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketFlowTest extends TicketAppTestBase {

    /** Lays the list out and returns its row i as shown. */
    static View row(ListView list, int i) {
        // Idling first lets the list lay out after a click or an adapter change, so getChildAt
        // returns the row as now shown; it indexes shown rows only, so an index past them gives
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserWritesOffTwoTicketsAndFindsThemInRecords() throws Exception {
        ActivityController<JMGMainActivity> homeScreen = loginToHome();
        JMGMainActivity home = homeScreen.get();
        type(home, R.id.et_code, "110101199003070019");
        home.findViewById(R.id.btn_check).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out, because
        // getNextStartedActivity removes what it returns and a second call would not give the same
        // intent.
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);

        HexiaoActivity hexiao = Robolectric.buildActivity(HexiaoActivity.class, next[0]).setup().get();
        ListView tickets = hexiao.findViewById(R.id.ll_ticket);
        assertEquals("景区成人票", text(row(tickets, 0), R.id.tv_goods_name));
        row(tickets, 0).findViewById(R.id.cb_item_check).performClick();
        row(tickets, 1).findViewById(R.id.cb_item_check).performClick();
        // The plus button raises row 1 to 2 first; the 3 typed below replaces that count rather
        // than adding to it, as the asserted "3" and total of 4 show.
        row(tickets, 1).findViewById(R.id.item_pAdd).performClick();
        row(tickets, 1).findViewById(R.id.tv_goods_num).performClick();
        // The dialog opened by clicking the count is the latest shown dialog, so it has to be
        // taken right after the click.
        Dialog countDialog = ShadowDialog.getLatestDialog();
        type(countDialog, R.id.dialog_search_content, "3");
        countDialog.findViewById(R.id.dialog_search_sure).performClick();
        assertEquals("3", text(row(tickets, 1), R.id.tv_goods_num));
        // 4 is the sum of the row counts: 1 for row 0 plus 3 for row 1.
        assertEquals("核销(4)", text(hexiao.getWindow().getDecorView(), R.id.tv_hx_sure));

        hexiao.findViewById(R.id.tv_hx_sure).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("共2张，4次", text(confirm.getWindow().getDecorView(), R.id.tv_hx_total));
        confirm.findViewById(R.id.tv_hx_ok).performClick();
        waitFor(() -> (next[0] = shadowOf(hexiao).getNextStartedActivity()) != null);
        assertEquals("[]", next[0].getStringExtra("root"));

        HexiaoNoinreturnActivity result = Robolectric.buildActivity(HexiaoNoinreturnActivity.class, next[0]).setup().get();
        assertEquals("检票张数：2张", text(result.getWindow().getDecorView(), R.id.tv_mp_num));
        assertEquals("检票次数：4次", text(result.getWindow().getDecorView(), R.id.tv_pc_num));
        assertEquals("检票成功", text(row(result.findViewById(R.id.ll_ticket), 1), R.id.tv_state));
        // The result screen starts PlayingMusicServices itself, and its "raw" extra names the
        // sound resource to play.
        Intent voice = shadowOf(result).getNextStartedService();
        assertEquals(PlayingMusicServices.class.getName(), voice.getComponent().getClassName());
        assertEquals(R.raw.checksuccess, voice.getIntExtra("raw", 0));
        draw(result, new File("target/result.png"));

        result.findViewById(R.id.tv_back_index).performClick();
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(JMGMainActivity.class.getName(), back.getComponent().getClassName());
        // newIntent hands the intent to the existing home activity instead of building a new one,
        // so the same home instance and its et_code field are used again.
        assertTrue(back.getBooleanExtra("next", false));
        homeScreen.newIntent(back);
        type(home, R.id.et_code, "110101199003070019");
        home.findViewById(R.id.btn_check).performClick();
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        // The second check queries the same tickets from the server again, and they come back as
        // the "data" extra's JSON array with one object per ticket row.
        JSONArray left = new JSONArray(next[0].getStringExtra("data"));
        assertEquals("0", left.getJSONObject(0).getString("sycount"));
        assertEquals("0", left.getJSONObject(1).getString("sycount"));

        home.findViewById(R.id.btn_record).performClick();
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The records come from the server later; tv_record_num stays empty until the reply is
        // shown, so the wait ends once it has any text.
        waitFor(() -> text(records.getWindow().getDecorView(), R.id.tv_record_num).length() > 0);
        assertEquals("4", text(records.getWindow().getDecorView(), R.id.tv_record_num));
        assertEquals("2", text(records.getWindow().getDecorView(), R.id.tv_record_ticketnum));
        // Row 1 is the ticket whose count was set to 3 in the count dialog, so its record shows 3
        // checks.
        View year = row(records.findViewById(R.id.lv_record), 1);
        assertEquals("景区年卡", text(year, R.id.tv_item_name));
        assertEquals("检票次数：3", text(year, R.id.tv_item_number));
    }

    /**
     * Overload for dialogs, whose findViewById searches the dialog's own window; it casts to
     * TextView, where the base class's Activity version casts to EditText.
     */
    static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /**
     * Same capture as the launcher image: the decor view must already be laid out, since
     * createBitmap throws on a zero size; the quality of 100 has no effect for lossless PNG.
     */
    private static void draw(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
