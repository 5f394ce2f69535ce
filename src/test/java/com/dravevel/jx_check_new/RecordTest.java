/*
 * Tests the list of checks on RecordActivity. One ticket is first checked through HexiaoActivity,
 * so the default range holds a record. A range a year back, picked with the date dialogs, then
 * gives no data, and an emptied start date is refused.
 */
package com.dravevel.jx_check_new;

import static com.dravevel.jx_check_new.TicketFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dravevel.jx_check_new.jmg.HexiaoActivity;
import com.dravevel.jx_check_new.jmg.RecordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

public class RecordTest extends TicketAppTestBase {

    /** Moves the shown date picker back a year and confirms it. */
    private static void pickLastYear() {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.year)).setValue(Calendar.getInstance().get(Calendar.YEAR) - 1);
        picker.findViewById(R.id.choose_date_sure).performClick();
    }

    @Test
    public void pickedRangeWithoutChecksShowsNoDataAndEmptyDateAsksForOne() {
        loginToHome();
        HexiaoActivity hexiao = HexiaoTest.open(HexiaoTest.ticket("JX20261217002", "3", "1"));
        // Confirming the ticket and then the dialog's ok sends the check; waiting for the next
        // screen to start means the check has been answered.
        hexiao.findViewById(R.id.tv_hx_sure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_hx_ok).performClick();
        waitFor(() -> shadowOf(hexiao).getNextStartedActivity() != null);

        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        View screen = records.getWindow().getDecorView();
        // The records screen loads asynchronously, so the test waits until it counts that one
        // check.
        waitFor(() -> text(screen, R.id.tv_record_num).equals("1"));
        assertEquals(View.VISIBLE, records.findViewById(R.id.ll_content).getVisibility());

        records.findViewById(R.id.tv_starttime).performClick();
        pickLastYear();
        // 400 ms of main-looper time lets the next date dialog show before the second pick takes
        // the latest dialog; that pick sets the end date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        pickLastYear();
        String lastYear = (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-";
        assertTrue(text(screen, R.id.tv_starttime).startsWith(lastYear));
        assertTrue(text(screen, R.id.tv_endtime).startsWith(lastYear));
        // A range within last year holds no check, so the list hides, a no-data toast shows and
        // the count drops to 0.
        waitFor(() -> records.findViewById(R.id.ll_content).getVisibility() == View.GONE);
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(screen, R.id.tv_record_num));

        ((TextView) records.findViewById(R.id.tv_starttime)).setText("");
        records.findViewById(R.id.tv_record_search).performClick();
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
    }
}
