/*
 * Turns a list of PadTicketQueryBean into list rows showing ticket name, state text, sale time and
 * trade code. A use-time line appears only when the bean has a use time. The row count and the
 * items come straight from whichever list the constructor or setTickets stored last.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravevel.jx_check_new.R;
import com.yanzhenjie.andserver.util.StringUtils;

import java.util.List;

/**
 * Row adapter for ticket query results. It keeps the list it is given, so the owner must pass a
 * replacement list through setTickets before notifying.
 */
public class PadTicketQueryAdapter extends BaseAdapter {


    private List<PadTicketQueryBean> tickets;
    private Activity activityContext;

    public PadTicketQueryAdapter(List<PadTicketQueryBean> tickets, Activity activityContext) {
        this.tickets = tickets;
        this.activityContext = activityContext;
    }

    public void setTickets(List<PadTicketQueryBean> tickets) {
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change when setTickets swaps
        // in a new list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so a use-time line
        // hidden in an earlier row never carries into this one.
        View view = LayoutInflater.from(activityContext).inflate(R.layout.item_jianpiao, null);
        TextView tvName = (TextView) view.findViewById(R.id.tv_item_name);
        TextView tvState = (TextView) view.findViewById(R.id.tv_item_state);
        TextView tvUseTime = (TextView) view.findViewById(R.id.tv_item_use_time);
        TextView tvSalesTime = (TextView) view.findViewById(R.id.tv_item_sales_time);
        TextView tvTradeCode = (TextView) view.findViewById(R.id.tv_item_trade_code);
        LinearLayout llUseTime = (LinearLayout) view.findViewById(R.id.tv_item_use_time_layout);

        PadTicketQueryBean bean = tickets.get(position);
        tvName.setText(bean.getPname());
        tvState.setText(bean.getStatemsg());
        // An empty use time hides the whole use-time layout, label included. Otherwise only the
        // text is set, and the layout keeps its inflated visibility.
        if (StringUtils.isEmpty(bean.getUsetime())) {
            llUseTime.setVisibility(View.GONE);
        } else {
            tvUseTime.setText(bean.getUsetime());
        }
        tvSalesTime.setText(bean.getSalestime());
        tvTradeCode.setText(bean.getTradecode());

        return view;
    }
}
