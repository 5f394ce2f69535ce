/*
 * Tests HexiaoActivity built from the JSON ticket list the check call returns. Rows are ListView
 * children, reached through TicketFlowTest.row and text. The tests cover confirming with nothing
 * ticked, the bounds of the per-row count through the buttons and the count dialog, and the QR
 * dialog's content.
 */
package com.dravevel.jx_check_new;

import static com.dravevel.jx_check_new.TicketFlowTest.row;
import static com.dravevel.jx_check_new.TicketFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravevel.jx_check_new.jmg.HexiaoActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HexiaoTest extends TicketAppTestBase {

    /** A ticket as the check call returns it. */
    static String ticket(String maincode, String sycount, String state) {
        // Every ticket starts unticked with a ticketnum of 1. sycount is what remains, and
        // enmaincode is ENC- plus the main code, which the QR test reads back.
        return "{\"productid\":\"P\",\"pname\":\"票" + maincode + "\",\"transaction\":\"T\",\"maincode\":\"" + maincode
                + "\",\"code\":\"" + maincode + "\",\"enmaincode\":\"ENC-" + maincode + "\",\"ticketnum\":\"1\",\"sycount\":\""
                + sycount + "\",\"state\":\"" + state + "\",\"splitcode\":\"0\",\"selected\":\"0\",\"cardid\":\"\"}";
    }

    static HexiaoActivity open(String... tickets) {
        // The tickets are joined into one JSON array for the data extra, sent with code A and type
        // 1.
        return Robolectric.buildActivity(HexiaoActivity.class, new Intent().putExtra("data", "[" + String.join(",", tickets) + "]")
                .putExtra("code", "A").putExtra("type", "1")).setup().get();
    }

    @Test
    public void nothingTickedAsksToChooseAndSendsNothing() {
        HexiaoActivity hexiao = open(ticket("A", "1", "1"), ticket("B", "2", "1"));
        // Neither ticket is ticked, so confirming only shows a toast and opens no dialog.
        hexiao.findViewById(R.id.tv_hx_sure).performClick();
        assertEquals("请选择要核销的门票", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void countStaysBetweenOneAndWhatRemains() {
        HexiaoActivity hexiao = open(ticket("A", "2", "1"));
        ListView list = hexiao.findViewById(R.id.ll_ticket);
        // With sycount 2, two adds end at 2 and two reduces end at 1, so neither button leaves the
        // range 1 to 2.
        row(list, 0).findViewById(R.id.item_pAdd).performClick();
        row(list, 0).findViewById(R.id.item_pAdd).performClick();
        assertEquals("2", text(row(list, 0), R.id.tv_goods_num));
        row(list, 0).findViewById(R.id.item_pReduce).performClick();
        row(list, 0).findViewById(R.id.item_pReduce).performClick();
        assertEquals("1", text(row(list, 0), R.id.tv_goods_num));

        row(list, 0).findViewById(R.id.tv_goods_num).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        // Typing 5 into the count dialog exceeds the 2 that remain. A toast refuses it, and the
        // count stays at 1, as does the total on the confirm button.
        TicketFlowTest.type(count, R.id.dialog_search_content, "5");
        count.findViewById(R.id.dialog_search_sure).performClick();
        assertEquals("超过可入次数！", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(row(list, 0), R.id.tv_goods_num));
        assertEquals("核销(1)", text(hexiao.getWindow().getDecorView(), R.id.tv_hx_sure));
    }

    @Test
    public void qrShowsTheTicketsEncodedMainCode() throws Exception {
        HexiaoActivity hexiao = open(ticket("A", "1", "1"), ticket("B", "0", "0"));
        ListView list = hexiao.findViewById(R.id.ll_ticket);
        // The QR dialog encodes the enmaincode ENC-A, not the plain main code A.
        row(list, 0).findViewById(R.id.iv_qr_code).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals("ENC-A", new QRCodeReader().decode(image).getText());
    }
}
