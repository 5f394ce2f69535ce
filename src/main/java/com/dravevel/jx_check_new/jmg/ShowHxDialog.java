/*
 * Builds a confirmation dialog from a list of TicketBean entries. It inflates one row per ticket
 * into a container and sums their counts for a footer line. The caller learns the choice only
 * through the Listener, which runs after the dialog is already dismissed.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravevel.jx_check_new.R;

import java.util.ArrayList;

/**
 * Asks to confirm a write-off. Lists each ticket with the count to check and the total, and shows
 * itself on construction. Sure calls onClick, cancel calls onCancle; both close it.
 */
public class ShowHxDialog {

    /**
     * Each callback runs from its button's click, after the dialog has been dismissed.
     */
    public interface Listener {
        void onClick();

        void onCancle();
    }

    public ShowHxDialog(Activity activity, ArrayList<TicketBean> beans, final Listener callBack) {
        final Dialog dialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_show_hx, null);
        LinearLayout list = view.findViewById(R.id.ll_hx_list);
        // The sum parses each count as an int; for example, counts "2" and "3" give the footer
        // "共2张，5次". A count that is not an integer makes parseInt throw out of the constructor
        // before the dialog shows.
        int total = 0;
        for (TicketBean bean : beans) {
            // Inflating against the container with attachToRoot false gives the row the
            // container's layout params, and addView then attaches it exactly once.
            View row = activity.getLayoutInflater().inflate(R.layout.item_show_hx, list, false);
            ((TextView) row.findViewById(R.id.tv_hx_name)).setText(bean.getPname());
            ((TextView) row.findViewById(R.id.tv_hx_count)).setText("×" + bean.getCount());
            list.addView(row);
            total += Integer.parseInt(bean.getCount());
        }
        ((TextView) view.findViewById(R.id.tv_hx_total)).setText("共" + beans.size() + "张，" + total + "次");
        view.findViewById(R.id.tv_hx_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onCancle();
        });
        view.findViewById(R.id.tv_hx_ok).setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onClick();
        });
        dialog.setContentView(view);
        // Only outside touches are blocked; the back key can still cancel the dialog, and then
        // neither callback runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
