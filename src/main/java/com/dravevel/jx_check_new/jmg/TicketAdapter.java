/*
 * Renders each TicketBean as a list row with a selection checkbox, a quantity stepper and, for
 * state "1", a tappable QR icon. Each accepted row edit writes into the shared bean and then
 * passes the whole ticket list to the Onclick callback so the host can react. Quantity changes are
 * bounded above by the bean's sycount, parsed as an integer. Tapping the QR icon opens a
 * full-screen dialog showing a QR bitmap of enmaincode. Before the dialog is shown, the activity's
 * status bar state is saved and hidden, and it is restored when the dialog closes.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TicketAdapter extends BaseAdapter {

    /**
     * Held by reference, so selections and counts edited by rows land in the caller's own list,
     * which is also what Onclick receives.
     */
    private ArrayList<TicketBean> tickets;
    private Activity activityContext;

    /**
     * Receives the full list after each accepted change: a check toggle, a stepper step or a valid
     * typed count.
     */
    private Onclick onclick;
    /**
     * Only one QR dialog is tracked at a time; opening another first dismisses the one still
     * showing.
     */
    private Dialog qrDialog;
    /**
     * Filled by hideStatusBar and read by restoreStatusBar; the flag keeps restore from writing
     * the default zero colour before anything was captured.
     */
    private int originalSystemUiVisibility = 0;
    private int originalStatusBarColor = 0;
    private boolean hasOriginalStatusBarColor = false;

    public TicketAdapter(ArrayList<TicketBean> tickets, Activity activityContext, Onclick onclick) {
        this.tickets = tickets;
        this.activityContext = activityContext;
        this.onclick=onclick;
    }

    @Override
    public int getCount() {
        if (tickets.size() > 0)
            return tickets.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow list order rather than ticket identity.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Each call inflates a new row, so every listener below closes over this position's bean
        // alone.
        View root = LayoutInflater.from(activityContext).inflate(R.layout.item_heyan, null);
        final TextView tvGoodsName = root.findViewById(R.id.tv_goods_name);
        final TextView tvGoodsCode = root.findViewById(R.id.tv_goods_code);
        final TextView tvGoodsAllNum = root.findViewById(R.id.tv_goods_allnum);
        final TextView tvIdCode = root.findViewById(R.id.tv_id_code);
        final TextView tvGoodsNum = root.findViewById(R.id.tv_goods_num);
        final ImageView ivReduce = root.findViewById(R.id.item_pReduce);
        final ImageView ivAdd = root.findViewById(R.id.item_pAdd);
        final ImageView ivQrCode = root.findViewById(R.id.iv_qr_code);
        final LinearLayout llBackground= (LinearLayout) root.findViewById(R.id.ll_backgroud);
        final LinearLayout llNum=(LinearLayout) root.findViewById(R.id.ll_item_num);
        final CheckBox cb_check= (CheckBox) root.findViewById(R.id.cb_item_check);
        final TextView tvMessage=(TextView)root.findViewById(R.id.tv_message);
        final LinearLayout llopreat=(LinearLayout) root.findViewById(R.id.ll_opreat);

        // State "1" rows get a white background and show the stepper, checkbox and QR icon with
        // its click handler; any other state greys the row and hides the stepper and checkbox.
        final TicketBean ticketBean = tickets.get(position);
        //可用
        if(ticketBean.getState().equals("1")){
            llBackground.setBackgroundColor(Color.parseColor("#ffffff"));
            llNum.setVisibility(View.VISIBLE);
            cb_check.setVisibility(View.VISIBLE);
            ivQrCode.setVisibility(View.VISIBLE);
            // The QR encodes enmaincode, not the code shown as text on the row.
            ivQrCode.setOnClickListener(v -> showQrDialog(ticketBean.getEnmaincode()));
        }else{
            llBackground.setBackgroundColor(Color.parseColor("#40e2e2e2"));//透明灰色
            llNum.setVisibility(View.INVISIBLE);
            cb_check.setVisibility(View.INVISIBLE);
        }

        tvGoodsName.setText(ticketBean.getPname());
        tvGoodsCode.setText("门票码:" + ticketBean.getCode());
        // GONE rather than INVISIBLE, so an empty card id or message takes no space in the row.
        if(ticketBean.getCardid().equals("")){
            tvIdCode.setVisibility(View.GONE);
        }else{
            tvIdCode.setText("证件号:"+ticketBean.getCardid());
            tvIdCode.setVisibility(View.VISIBLE);
        }
        if(ticketBean.getMessage().equals("")){
            tvMessage.setVisibility(View.GONE);
        }else{
            tvMessage.setText(ticketBean.getMessage());
            tvMessage.setVisibility(View.VISIBLE);
        }
        // With no uses left the operation area is removed entirely.
        if(ticketBean.getSycount().equals("0")){
            llopreat.setVisibility(View.GONE);
        }else{
            llopreat.setVisibility(View.VISIBLE);
        }
        // Example: sycount "3" and usecount "1" show the count label with 3, two spaces, then the
        // checked label with 1; a null usecount leaves only the first part.
        tvGoodsAllNum.setText("票次" + ticketBean.getSycount());
        if(ticketBean.getUsecount()!=null){
            tvGoodsAllNum.setText("票次" + ticketBean.getSycount()+"  已检"+ticketBean.getUsecount());
        }
        // The stepper starts from count, but when ispccheck is set the display is overwritten with
        // sycount while the bean's count stays as it was.
        tvGoodsNum.setText(ticketBean.getCount());
        if (ticketBean.isIsmpcheck()) {
            cb_check.setChecked(true);
        }else{
            cb_check.setChecked(false);
        }
        if (ticketBean.isIspccheck()) {
            tvGoodsNum.setText(ticketBean.getSycount());
        }
        // Toggles selection from anywhere on the row; once the state changes, setChecked also
        // fires the checkbox listener below, which writes the same value and calls onclick as
        // well.
        llBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ticketBean.isIsmpcheck()) {
                    ticketBean.setIsmpcheck(false);
                    cb_check.setChecked(false);
                }else{
                    ticketBean.setIsmpcheck(true);
                    cb_check.setChecked(true);
                }
            onclick.onclick(tickets);
            }
        });
        cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.e("checked",position+":"+b);
                ticketBean.setIsmpcheck(b);
                onclick.onclick(tickets);
            }
        });
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        // Reads the displayed number, not the bean, so display and count must stay in step; e.g.
        // with sycount "3" and display "3", num is 4, which exceeds 3, so the click does nothing.
        int num=Integer.valueOf(tvGoodsNum.getText().toString().trim())+1;
        if(num>Integer.valueOf(ticketBean.getSycount())){
            return;
        }else{
            tvGoodsNum.setText(""+num);
            ticketBean.setCount(""+num);
            onclick.onclick(tickets);
        }

            }
        });
        ivReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 1 the click is ignored, so the stepper alone never reaches 0.
                int current=Integer.valueOf(tvGoodsNum.getText().toString().trim());
                if(current<=1){
                    return;
                }else {
                    int num=current-1;
                    tvGoodsNum.setText(""+num);
                    ticketBean.setCount(""+num);
                    onclick.onclick(tickets);
                }

            }
        });
        tvGoodsNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed input is checked only against sycount; e.g. with sycount "5", entering 5
                // is stored and reported, while 6 shows a short toast and changes nothing.
                new SearchDialog(activityContext, "提示", "请输入检票数量", "0", null, new SearchDialog.Listener() {
                    @Override
                    public void onClick(String content) {
                        int num=Integer.valueOf(content);
                        if(num<=Integer.valueOf(ticketBean.getSycount())){
                            tvGoodsNum.setText(""+num);
                            ticketBean.setCount(""+num);
                            onclick.onclick(tickets);
                        }else{
                            Toast.makeText(activityContext,"超过可入次数！",Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Cancelling leaves both the display and the bean's count unchanged.
                    @Override
                    public void onCancle() {

                    }
                }).showDialog();
            }
        });

        return root;
    }

    public class ViewHolder {
        public TextView tvGoodsName;
        public TextView tvGoodsCode;
        public TextView tvGoodsNum;
        public ImageView ivReduce;
        public ImageView ivAdd;
        public TextView tvGoodsAllNum;
        public LinearLayout ll_background;
        public LinearLayout ll_num;
        public CheckBox cb_check;
    }

    /**
     * Gets the same list instance the adapter holds, not just the changed bean.
     */
    public interface Onclick{
        void onclick(ArrayList<TicketBean> tickets);
    }

    /**
     * Returns silently when the activity is gone or finishing. A null bitmap or any exception
     * during setup ends in a toast instead of a dialog.
     */
    private void showQrDialog(String content) {
        if (activityContext == null || activityContext.isFinishing()) {
            return;
        }
        try {
            Bitmap qrBitmap = createQrBitmap(content);
            if (qrBitmap == null) {
                Toast.makeText(activityContext, "生成二维码失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // Dismissing first runs the old dialog's dismiss listener, which restores the status
            // bar, so the hideStatusBar call below saves the real original values again.
            if (qrDialog != null && qrDialog.isShowing()) {
                qrDialog.dismiss();
            }
            qrDialog = new Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View dialogView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_ticket_qr, null);
            // Every close path restores the status bar: a tap on the dialog, the close button, and
            // the dismiss listener, which also covers back-press.
            hideStatusBar();
            ImageView imageView = dialogView.findViewById(R.id.iv_qr_image);
            View closeBtn = dialogView.findViewById(R.id.iv_qr_close);
            imageView.setImageBitmap(qrBitmap);
            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qrDialog.dismiss();
                    restoreStatusBar();
                }
            });
            // The close button is optional in the layout, so its click handler is bound only when
            // it is found.
            if (closeBtn != null) {
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qrDialog.dismiss();
                        restoreStatusBar();
                    }
                });
            }
            qrDialog.setContentView(dialogView);
            qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    restoreStatusBar();
                }
            });
            qrDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activityContext, "生成二维码失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the current system UI flags and status bar colour, then applies fullscreen,
     * immersive-sticky flags and a black bar; an exception is only logged.
     */
    private void hideStatusBar() {
        if (activityContext == null) return;
        try {
            View decorView = activityContext.getWindow().getDecorView();
            originalSystemUiVisibility = decorView.getSystemUiVisibility();
            originalStatusBarColor = activityContext.getWindow().getStatusBarColor();
            hasOriginalStatusBarColor = true;
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
            activityContext.getWindow().setStatusBarColor(Color.BLACK);
        } catch (Exception e) {
            Log.e("TicketAdapter", "hideStatusBar error", e);
        }
    }

    /**
     * Writes back the saved values; a single close may run this twice, through the click handler
     * and then the dismiss listener, writing the same values each time.
     */
    private void restoreStatusBar() {
        if (activityContext == null) return;
        try {
            View decorView = activityContext.getWindow().getDecorView();
            decorView.setSystemUiVisibility(originalSystemUiVisibility);
            if (hasOriginalStatusBarColor) {
                activityContext.getWindow().setStatusBarColor(originalStatusBarColor);
            }
        } catch (Exception e) {
            Log.e("TicketAdapter", "restoreStatusBar error", e);
        }
    }

    /**
     * The square side is 70% of screen width, e.g. 1080 px gives 756; a non-positive result falls
     * back to 600. The MARGIN hint of 1 keeps the quiet zone to one module, and RGB_565 stores two
     * bytes per pixel with no alpha.
     */
    private android.graphics.Bitmap createQrBitmap(String content) throws WriterException {
        int width = (int) (activityContext.getResources().getDisplayMetrics().widthPixels * 0.7f);
        if (width <= 0) width = 600;
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 1);
        // A WriterException from encoding propagates to showQrDialog, which catches it and shows
        // the failure toast.
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, width, hints);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, width, android.graphics.Bitmap.Config.RGB_565);
        // Copies the matrix pixel by pixel, black where a module is set and white elsewhere.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < width; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

}
