/*
 * Shows check-in totals and per-product counts for a date range. Both dates start as today and
 * load at once. Tapping a date opens a year-month-day picker; choosing a start date opens the
 * end-date picker, and choosing an end date starts a search. getData sends the range through
 * WebServiceImpl, rebuilds listData from the "data" array and fills the two totals from the first
 * "root" entry. MyAdapter reads the listData field on every call, so replacing that field and
 * calling notifyDataSetChanged refreshes the list.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.http2.WebServiceImpl;
import com.dravevel.jx_check_new.util.CommUtil;
import com.dravevel.jx_check_new.util.ExitDialog;
import com.dravevel.jx_check_new.util.SpFile;
import com.dravevel.jx_check_new.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 检票记录
 */
public class RecordActivity extends Activity implements StatusBarUtil.StatusBarConfig {
    private TextView tvStartTime;//开始时间
    private TextView tvEndTime;//结束时间
    /**
     * Filled from root[0].totalnumber on success and reset to "0" on any error code other than
     * "40001".
     */
    private TextView tv_record_num;
    /**
     * Filled from root[0].totalticketNum on success and reset to "0" alongside tv_record_num.
     */
    private TextView tv_record_ticketnum;
    private TextView tv_record_back;
    private TextView tv_record_search;
    private ListView listView;
    /**
     * Visible only when the last successful reply returned at least one row.
     */
    private LinearLayout ll_content;
    private LoadingDialog progressDialog;
    /**
     * Replaced rather than cleared on each reply; since MyAdapter reads this field directly, the
     * new list is what it shows after notifyDataSetChanged.
     */
    private ArrayList<RecordBean> listData = new ArrayList<RecordBean>();
    private MyAdapter adapter;
    /**
     * Today's date as yyyy-MM-dd; chooseDate splits it on "-" to place the picker, so it must keep
     * that three-part form.
     */
    private String cur_day = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initView();

        SpFile.putString("cur", "RecordActivity");
        // Must be set before any date tap, because chooseDate splits this value to place the
        // picker.
        cur_day = CommUtil.formatTime(System.currentTimeMillis() + "", "yyyy-MM-dd");
        tvStartTime.setText(cur_day);
        tvEndTime.setText(cur_day);

        // Both fields were just set to cur_day, so the first load covers today only, provided
        // formatTime returned text.
        String start_time = tvStartTime.getText().toString().trim();
        String end_time = tvEndTime.getText().toString().trim();
        if (!start_time.equals("") && !end_time.equals("")) {
            getData(start_time, end_time);
        }
    }

    private void initView() {

        progressDialog = new LoadingDialog(RecordActivity.this);
        tvStartTime = (TextView) findViewById(R.id.tv_starttime);
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title string also acts as the flag that makes a chosen start date open the
                // end-date picker.
                chooseDate(tvStartTime, "开始时间");
            }
        });
        tvEndTime = (TextView) findViewById(R.id.tv_endtime);
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate(tvEndTime, "结束时间");
            }
        });
        tv_record_num = (TextView) findViewById(R.id.tv_record_num);
        tv_record_ticketnum = (TextView) findViewById(R.id.tv_record_ticketnum);
        tv_record_back = (TextView) findViewById(R.id.tv_record_back);
        listView = (ListView) findViewById(R.id.lv_record);
        adapter = new MyAdapter();
        // The adapter is attached once here; later loads only replace listData and notify.
        listView.setAdapter(adapter);
        tv_record_search = (TextView) findViewById(R.id.tv_record_search);
        tv_record_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RecordActivity.this.finish();
            }
        });
        tv_record_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch();

            }
        });
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
    }

    /**
     * Called by the search button and after an end date is picked. If either field is empty, it
     * shows a toast and sends no request.
     */
    private void startSearch() {
        String start_time = tvStartTime.getText().toString().trim();
        String end_time = tvEndTime.getText().toString().trim();
        if (!start_time.equals("") && !end_time.equals("")) {
            getData(start_time, end_time);
        } else {
            Toast.makeText(RecordActivity.this, "请选择日期", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilt on every chooseDate call; the Confirm and Cancel buttons read this field, so they
     * always act on the most recently built picker.
     */
    TimePickerView pvTime;

    private void chooseDate(final TextView tvTextView, final String title) {
        // The picker always opens on today (cur_day), not on the date already shown in the field.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so a month part of "03" in cur_day becomes index 2; the
        // year and day pass unchanged.
        calendar.set(Integer.valueOf(cur_day.split("-")[0]),
                Integer.valueOf(cur_day.split("-")[1])-1,
                Integer.valueOf(cur_day.split("-")[2]));
        // A new picker is built on each call and stored in pvTime, replacing the earlier one.
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                String time = DateUtil.convertDateToStringOnlyYMD(date);
                tvTextView.setText(time);

                // Picking a start date opens the end-date picker; picking an end date searches at
                // once.
                if (title.equals("开始时间")) {
                    // The delay matters. The Confirm handler calls pvTime.returnData(), which
                    // delivers the selection here, and then calls pvTime.dismiss(). Opening the
                    // end picker synchronously would reassign pvTime first, so that dismiss would
                    // close the new end picker. The 350 ms wait lets the handler finish with the
                    // start picker.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chooseDate(tvEndTime, "结束时间");
                        }
                    }, 350);
                } else {
                    //选择时间后直接开始查询
                    startSearch();
                }


            }
        }).setDate(calendar)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        final TextView tvSubmit = (TextView) v.findViewById(R.id.choose_date_sure);
                        TextView tvCancel = (TextView) v.findViewById(R.id.choose_date_cancel);
                        TextView tvTitle = (TextView) v.findViewById(R.id.choose_date_title);
                        tvTitle.setText(title);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvTime.returnData();
                                pvTime.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel closes the picker without returnData, so the field keeps
                                // its text and nothing chains.
                                pvTime.dismiss();
                            }
                        });
                    }
                })
                .setContentSize(18)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.2f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .setOutSideCancelable(false)
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .build();

        pvTime.show();
    }

    private void getData(String start_time, String end_time) {
        // The loader is closed in onError or at the top of onSuccess; onFinished leaves it alone.
        progressDialog.show();
        WebServiceImpl webService = new WebServiceImpl();

        webService.getDataRecord(start_time, end_time, new Callback.CacheCallback<String>() {

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("error", String.valueOf(ex.getMessage()));
                progressDialog.dismiss();
                Toast.makeText(RecordActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    progressDialog.dismiss();
                    Log.e("record_result", result);
                    JSONObject object = new JSONObject(result);
                    if (object.getString("errcode").equals("00000")) {
                        // A new list is built on each success, and the old one is dropped.
                        listData = new ArrayList<RecordBean>();
                        JSONArray jsonArray = object.getJSONArray("data");
                        // org.json getString throws when number, ticketNum or p_name is missing.
                        // The catch below then leaves the new list holding the rows read so far,
                        // while the totals and the adapter are not updated.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RecordBean recordBean = new RecordBean();
                            recordBean.setNumber(jsonArray.getJSONObject(i).getString("number"));
                            recordBean.setTicketNum(jsonArray.getJSONObject(i).getString("ticketNum"));
                            recordBean.setP_name(jsonArray.getJSONObject(i).getString("p_name"));
                            listData.add(recordBean);
                        }
                        // The totals come from root[0] and are set whether or not the data array
                        // has rows.
                        tv_record_num.setText(object.getJSONArray("root").getJSONObject(0).getString("totalnumber"));
                        tv_record_ticketnum.setText(object.getJSONArray("root").getJSONObject(0).getString("totalticketNum"));
                        adapter.notifyDataSetChanged();
                        // An empty data array hides the content area and shows the no-data toast,
                        // but the totals still show root's values.
                        if (listData.size() > 0) {
                            ll_content.setVisibility(View.VISIBLE);
                        } else {
                            ll_content.setVisibility(View.GONE);
                            Toast.makeText(RecordActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                        }
                    } else if (object.getString("errcode").equals("40001")) {
                        // For code "40001", the dialog's callback clears the login flag and opens
                        // LoginActivity with the task cleared.
                        new ExitDialog("登录失效，请重新登录", RecordActivity.this, new ExitDialog.Listener() {
                            @Override
                            public void onClick() {
                                SpFile.putBoolean("login", false);
                                Intent intent = new Intent(RecordActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Any other code clears the list, sets both totals to "0", hides the
                        // content area and shows the server's errmsg.
                        String errMsg = object.getString("errmsg");
                        listData = new ArrayList<RecordBean>();
                        tv_record_num.setText("0");
                        tv_record_ticketnum.setText("0");
                        ll_content.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(RecordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A parse failure is only printed; the loader was already dismissed, and the
                    // user sees no message.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Keeps no list of its own and reads the outer listData field on every call.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. The counts get
            // fixed Chinese labels for check-in times and ticket count.
            View item = getLayoutInflater().inflate(R.layout.item_record, null);
            TextView tv_item_name = (TextView) item.findViewById(R.id.tv_item_name);
            TextView tv_item_number = (TextView) item.findViewById(R.id.tv_item_number);
            TextView tv_item_ticketNum = (TextView) item.findViewById(R.id.tv_item_ticketNum);
            tv_item_name.setText(listData.get(position).getP_name());
            tv_item_number.setText("检票次数：" + listData.get(position).getNumber());
            tv_item_ticketNum.setText("检票张数：" + listData.get(position).getTicketNum());
            return item;
        }

    }

    @Override
    public View statusBarPaddingView(Activity activity) {
        return findViewById(R.id.rl_title_main);
    }

    @Override
    public boolean shouldApplyStatusBarPadding() {
        return false;
    }
}
