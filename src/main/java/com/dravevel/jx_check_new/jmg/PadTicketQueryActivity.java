/*
 * Looks up the tickets tied to an ID number of 18 or more characters and lists them. The number
 * can come from three places: the "idCard" intent extra, which is queried once at start; text
 * typed into SearchDialog; or a card read by CloudIdCardReader. All three end in padTicketQuery,
 * which sends the number through WebServiceImpl and passes the parsed rows to
 * PadTicketQueryAdapter. While a query is running, the visible progressDialog stops a card read
 * from starting a second one. A reply code of "40001" sends the user back to LoginActivity with
 * the task cleared.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.http2.WebServiceImpl;
import com.dravevel.jx_check_new.nfc.CloudIdCardReader;
import com.dravevel.jx_check_new.util.ExitDialog;
import com.dravevel.jx_check_new.util.SpFile;
import com.dravevel.jx_check_new.util.StatusBarUtil;
import com.dravevel.ubx_i6310.BrocaseResiverUtil;
import com.yanzhenjie.andserver.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;

/**
 * 监票查询
 */

public class PadTicketQueryActivity extends Activity implements StatusBarUtil.StatusBarConfig {

    private PadTicketQueryAdapter adapter;
    private List<PadTicketQueryBean> data = new ArrayList<>();
    private ListView lvTicket;
    private EditText searchContent;
    /**
     * Created in onCreate and handed to SearchDialog; this class does nothing else with it.
     */
    private BrocaseResiverUtil brocaseResiverUtil = null;//查询广播监听
    private SearchDialog searchJpcxDialog = null;
    /**
     * Holds the "idCard" intent extra; initView sets it once and later queries never change it.
     */
    private String idCard = "";
    private CloudIdCardReader cloudIdCardReader;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jianpiao);
        brocaseResiverUtil = BrocaseResiverUtil.getInstance(PadTicketQueryActivity.this);
        findViewById(R.id.tv_record_back).setOnClickListener(v -> finish());
        // Records this screen under the SpFile key "cur"; onDestroy clears a different key,
        // "activity", so "cur" keeps this value after the screen closes.
        SpFile.putString("cur", "PadTicketQueryActivity");
        initDialog();
        initView();
        // The reader must be built after initView, because its callback reads progressDialog,
        // which initView creates.
        cloudIdCardReader = new CloudIdCardReader(PadTicketQueryActivity.this, cardNo -> {
            // A card read goes to the search dialog first. Only when fillIdCardIfShowing returns
            // false, this window has focus and no query is loading does the number replace the
            // field text and start a query. A read made during a running query, or while another
            // window holds focus, is dropped.
            if (!searchJpcxDialog.fillIdCardIfShowing(cardNo) && hasWindowFocus() && !progressDialog.isShowing()) {
                searchContent.setText(cardNo);
                padTicketQuery(cardNo);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //开启读卡
        cloudIdCardReader.onResume();
    }

    @Override
    protected void onPause() {

        // The reader is paused before super.onPause, mirroring onResume, where it starts after
        // super.onResume.
        cloudIdCardReader.onPause();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        SpFile.putString("activity", "");
    }

    /**
     * 初始化监票查询弹框
     */
    private void initDialog() {
        searchJpcxDialog = new SearchDialog(this, "监票查询", "请输入身份证号", "2", brocaseResiverUtil, new SearchDialog.Listener() {
            @Override
            public void onClick(String content) {
                // Uppercased before the checks, so a lowercase letter in the number is sent as a
                // capital. Any string of 18 or more characters passes, longer ones included.
                content = content.toUpperCase();
                if (!StringUtils.isEmpty(content)) {
                    if (content.length() >= 18) {
                        padTicketQuery(content);
                    } else {
                        Toast.makeText(PadTicketQueryActivity.this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PadTicketQueryActivity.this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancle() {

            }
        });
    }

    private void initView() {
        try {
            progressDialog = new LoadingDialog(this);
            idCard = getIntent().getStringExtra("idCard");
            lvTicket = (ListView) findViewById(R.id.ll_ticket);
            searchContent = (EditText) findViewById(R.id.search_content);
            searchContent.setText(idCard);
            searchContent.setFocusable(false);
            searchContent.setFocusableInTouchMode(false);
            searchContent.setOnClickListener(v -> searchJpcxDialog.showDialog());
            // Runs the start-up query with the extra. If the extra is empty or shorter than 18
            // characters, padTicketQuery shows the invalid-number toast instead of sending a
            // request.
            padTicketQuery(idCard);
        } catch (Exception e) {
            // Any failure during setup is only printed, and the screen stays open.
            e.printStackTrace();
        }
    }

    private void padTicketQuery(String cardNo) {
        if (!StringUtils.isEmpty(cardNo)) {
            // Same length rule as the dialog: 17 characters gives the toast, 18 sends the request.
            if (cardNo.length() >= 18) {
                progressDialog.show();
                WebServiceImpl webService = new WebServiceImpl();
                webService.padTicketQuery(cardNo, new Callback.CacheCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Dismissed before parsing, so the loader still closes if the parsing
                            // below throws.
                            progressDialog.dismiss();
                            Log.i("padTicketQuery", result);
                            JSONObject json = JSON.parseObject(result);
                            if (json.getString("errcode").equals("00000")) {
                                // The rows come from data.result and replace the list held in the
                                // data field.
                                data = json.getJSONObject("data").getJSONArray("result").toJavaList(PadTicketQueryBean.class);
                                // The first success builds the adapter. Later successes pass the
                                // new list through setTickets before notifying, because the
                                // adapter still holds the previous list object.
                                if (adapter == null) {
                                    adapter = new PadTicketQueryAdapter(data, PadTicketQueryActivity.this);
                                    lvTicket.setAdapter(adapter);
                                } else {
                                    adapter.setTickets(data);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (json.getString("errcode").equals("40001")) {
                                // For code "40001", the dialog's callback clears the login flag
                                // and starts LoginActivity; CLEAR_TASK with NEW_TASK removes this
                                // activity and the rest of its task.
                                new ExitDialog("登录失效，请重新登录", PadTicketQueryActivity.this, () -> {
                                    SpFile.putBoolean("login", false);
                                    Intent intent = new Intent(PadTicketQueryActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                });
                            } else {
                                // Any other code shows the server's errmsg, and the list keeps the
                                // previous results.
                                String errMsg = json.getString("errmsg");
                                Toast.makeText(PadTicketQueryActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            // A body without errcode or the expected data ends here after the
                            // loader is closed, and the user sees no message.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Log.e("e", "error");
                        progressDialog.dismiss();
                        Toast.makeText(PadTicketQueryActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                        // Dismissed again here, so the loader is closed on both the success and
                        // the error path.
                        progressDialog.dismiss();
                    }

                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }
                });
            } else {
                Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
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
