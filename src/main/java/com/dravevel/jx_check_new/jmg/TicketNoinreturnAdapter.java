/*
 * Feeds a list widget from a list of TicketBean results, keeping the list and activity as given.
 * getView reuses a recycled row when it gets one and sets every field again. Because of that, no
 * text, colour or visibility from an earlier position stays on the row. The row's look depends on
 * one flag: whether the state text equals "1".
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravevel.jx_check_new.R;

import java.util.ArrayList;

/**
 * Result rows: ticket name and code, the count checked, and for a failed row (state other than
 * "1") the server's message.
 */
public class TicketNoinreturnAdapter extends BaseAdapter {
    private final ArrayList<TicketBean> data;
    private final Activity activity;

    public TicketNoinreturnAdapter(ArrayList<TicketBean> data, Activity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_noinreturn, parent, false);
        TicketBean bean = data.get(position);
        // Comparing from the literal tolerates a null state, which then counts as failed.
        boolean ok = "1".equals(bean.getState());
        ((TextView) root.findViewById(R.id.tv_goods_name)).setText(bean.getPname());
        ((TextView) root.findViewById(R.id.tv_goods_code)).setText("门票码:" + bean.getCode());
        ((TextView) root.findViewById(R.id.tv_goods_num)).setText("检票次数：" + bean.getCount());
        TextView state = root.findViewById(R.id.tv_state);
        state.setText(ok ? "检票成功" : "检票失败");
        state.setTextColor(activity.getResources().getColor(ok ? R.color.ticket_ok : R.color.ticket_fail));
        TextView message = root.findViewById(R.id.tv_message);
        message.setText(bean.getMessage());
        // The message shows only on a failed row with a non-empty message. It is explicitly hidden
        // otherwise, which clears it from recycled rows that showed one before.
        message.setVisibility(ok || bean.getMessage() == null || bean.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
        return root;
    }
}
