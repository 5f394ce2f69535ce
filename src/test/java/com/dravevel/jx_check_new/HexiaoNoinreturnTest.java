/*
 * Tests HexiaoNoinreturnActivity, which is opened with three extras: the beans sent for write-off,
 * the server's JSON list of failures in root, and a code. It checks the totals, the failure text
 * on each row and which sound resource the activity hands to PlayingMusicServices. It then runs
 * that service on the same intent to see the clip start.
 */
package com.dravevel.jx_check_new;

import static com.dravevel.jx_check_new.TicketFlowTest.row;
import static com.dravevel.jx_check_new.TicketFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dravevel.jx_check_new.check.PlayingMusicServices;
import com.dravevel.jx_check_new.jmg.HexiaoNoinreturnActivity;
import com.dravevel.jx_check_new.jmg.TicketBean;
import com.dravevel.jx_check_new.jmg.TicketBeans;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

public class HexiaoNoinreturnTest extends TicketAppTestBase {

    /**
     * code mirrors maincode, so a failure entry in root, keyed by maincode, matches the row built
     * from this bean.
     */
    static TicketBean bean(String maincode, String count, String usecount) {
        TicketBean b = new TicketBean();
        b.setMaincode(maincode);
        b.setCode(maincode);
        b.setPname("票" + maincode);
        b.setCount(count);
        b.setUsecount(usecount);
        return b;
    }

    /** Opens the result screen as the write-off screen does, and returns it with the clip it played. */
    static HexiaoNoinreturnActivity result(String root, TicketBean... beans) {
        // The beans travel as a TicketBeans extra. root is a JSON array holding one object with
        // maincode and msg for each failed ticket.
        TicketBeans sent = new TicketBeans();
        sent.setBeans(new ArrayList<>(java.util.Arrays.asList(beans)));
        return Robolectric.buildActivity(HexiaoNoinreturnActivity.class, new Intent().putExtra("datas", sent)
                .putExtra("data", "").putExtra("root", root).putExtra("code", "A")).setup().get();
    }

    /**
     * Reads the raw extra of the next started service, or 0 when it is absent.
     */
    static int clip(HexiaoNoinreturnActivity a) {
        return shadowOf(a).getNextStartedService().getIntExtra("raw", 0);
    }

    @Test
    public void failedRowShowsServerMessageAndTotalsCountOnlyTheRest() {
        // B fails, so only A is counted: one ticket, and A's count of 2 gives 2 checks.
        HexiaoNoinreturnActivity a = result("[{\"maincode\":\"B\",\"msg\":\"剩余次数不足\"}]", bean("A", "2", "0"), bean("B", "1", "0"));
        assertEquals("检票张数：1张", text(a.getWindow().getDecorView(), R.id.tv_mp_num));
        assertEquals("检票次数：2次", text(a.getWindow().getDecorView(), R.id.tv_pc_num));
        // Row 1 is B, which shows the failure state and the server's message, made visible.
        View failed = row(a.findViewById(R.id.ll_ticket), 1);
        assertEquals("检票失败", text(failed, R.id.tv_state));
        assertEquals("剩余次数不足", text(failed, R.id.tv_message));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_message).getVisibility());
        Intent voice = shadowOf(a).getNextStartedService();
        assertEquals(R.raw.success_part, voice.getIntExtra("raw", 0));

        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Media info of 60 ms for any source lets the shadow player prepare and start. The create
        // listener keeps the shadow, so the test can see what played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        Robolectric.buildService(PlayingMusicServices.class, voice).create().startCommand(0, 1);
        assertEquals(R.raw.success_part, played[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
    }

    @Test
    public void voiceFollowsTheOutcome() {
        // A successful bean with usecount 2 plays time_three, one with usecount 25 plays
        // checksuccess, and a failed one plays tkterr.
        assertEquals(R.raw.time_three, clip(result("[]", bean("A", "1", "2"))));
        assertEquals(R.raw.checksuccess, clip(result("[]", bean("A", "1", "25"))));
        assertEquals(R.raw.tkterr, clip(result("[{\"maincode\":\"A\",\"msg\":\"x\"}]", bean("A", "1", "0"))));
    }
}
