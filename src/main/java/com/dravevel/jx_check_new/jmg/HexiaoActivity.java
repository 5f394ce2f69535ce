/*
 * Builds a selectable list of tickets from the JSON array in the "data" intent extra, lets the
 * user tick tickets and choose between checking one use or all remaining uses, and submits the
 * chosen ones through WebServiceImpl.padInRecord. The adapter callback, the two checkboxes and the
 * confirm button share the data list and the all_cs field: each listener changes flags or counts
 * on the beans and then recomputes all_cs from scratch. all_cs is shown on the confirm button. On
 * a successful reply the submitted beans and the server's "root" value are passed to
 * HexiaoNoinreturnActivity and this screen finishes.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.check.PlayingMusicServices;
import com.dravevel.jx_check_new.http2.WebServiceImpl;
import com.dravevel.jx_check_new.util.CustomClickListener;
import com.dravevel.jx_check_new.util.ExitDialog;
import com.dravevel.jx_check_new.util.SpFile;
import com.dravevel.jx_check_new.util.StatusBarUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class HexiaoActivity extends Activity implements StatusBarUtil.StatusBarConfig{

    private ListView lvTicket;
    private TicketAdapter adapter;
    private ArrayList<TicketBean> data = new ArrayList<>();
    /**
     * Select-all checkbox: sets the checked flag on every bean.
     */
    private CheckBox cb_hy_mp;
    /**
     * Toggles every checked bean between checking one use and checking all its remaining uses
     * (sycount).
     */
    private CheckBox cb_hy_pc;
    private TextView tv_hx_sure;
    /**
     * Beans picked by the latest confirm click; the same list is sent to the confirm dialog and to
     * hexiao_ticket.
     */
    ArrayList<TicketBean> curdata;
    /**
     * Taken from the "type" extra and passed unchanged to padInRecord.
     */
    private String CheckType = "";
    private LoadingDialog progressDialog;
    /**
     * Taken from the "code" extra; it is only forwarded to the result screen, which uses it to
     * mark matching tickets.
     */
    private String code = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hexiao);
        findViewById(R.id.tv_record_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SpFile.putString("cur", "HexiaoActivity");
        initView();

    }

    /**
     * Starts PlayingMusicServices with the type, sound and raw resource id as extras; the service
     * chooses what to play from them.
     */
    private void playingmusic(int type, String sound, int raw){
        Intent intent=new Intent(HexiaoActivity.this, PlayingMusicServices.class);
        intent.putExtra("type", type);
        intent.putExtra("sound", sound);
        intent.putExtra("raw", raw);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SpFile.putString("activity", "");
    }
    /**
     * initView must run after setContentView, because it looks up views and the intent extras that
     * every listener below depends on.
     */
    private void initView(){
        try{
            progressDialog = new LoadingDialog(HexiaoActivity.this);
            cb_hy_mp=(CheckBox)findViewById(R.id.cb_hy_mp);
            cb_hy_pc=(CheckBox)findViewById(R.id.cb_hy_pc);
            tv_hx_sure=(TextView)findViewById(R.id.tv_hx_sure);
            String ticket =getIntent().getStringExtra("data");
            code = getIntent().getStringExtra("code");
            CheckType = getIntent().getStringExtra("type");
            JSONArray json = new JSONArray(ticket);
            for (int i = 0; i <json.length(); i++) {
                TicketBean bean = new TicketBean();
                JSONObject sData = json.getJSONObject(i);
                // "message" and "cardid" are optional and default to "" when absent. "usecount" is
                // left unset when absent. The other keys read with getString are required.
                if(sData.has("message")){
                    bean.setMessage(sData.getString("message"));
                }else{
                    bean.setMessage("");
                }
                bean.setProductid(sData.getString("productid"));
                bean.setPname(sData.getString("pname"));
                bean.setTransaction(sData.getString("transaction"));
                bean.setMaincode(sData.getString("maincode"));
                bean.setCode(sData.getString("code"));
                bean.setEnmaincode(sData.getString("enmaincode"));
                bean.setTicketnum(sData.getString("ticketnum"));
                if(sData.has("usecount")){
                    bean.setUsecount(sData.getString("usecount"));
                }
                if(sData.has("cardid")){
                    bean.setCardid(sData.getString("cardid"));
                }else{
                    bean.setCardid("");
                }

                // The number of uses to check starts at 0 for state "0" and 1 for any other state.
                // The pc checkbox later raises it to sycount.
                if(sData.getString("state").equals("0")){
                    bean.setCount("0");
                }else{
                    bean.setCount("1");
                }
                bean.setSycount(sData.getString("sycount"));
                bean.setState(sData.getString("state"));
                bean.setSplitcode(sData.getString("splitcode"));
                bean.setSelected(sData.getString("selected"));
                if("1".equals(sData.getString("selected"))){//已选定的票放到最上面
                    // Inserting at index 0 reverses the order among selected entries: if A and
                    // then B are selected, the list starts B, A.
                    data.add(0,bean);
                }else{
                    data.add(bean);
                }

            }

            // Resets the field declared further down (all_cs), so the button label starts from
            // this parse alone.
            all_cs = 0;

            // A list with a single ticket starts selected and checked, with the label showing 1,
            // so the user can confirm at once.
            if(data.size()==1){
                TicketBean ticketBean = data.get(0);
                ticketBean.setSelected("1");
                ticketBean.setIsmpcheck(true);
                all_cs=1;
            }
            tv_hx_sure.setText("核销("+all_cs+")");
            lvTicket=(ListView) findViewById(R.id.ll_ticket);
            // The adapter hands back its list. data is replaced by it so the checkboxes and the
            // confirm button work on the same beans the rows show. The total is then rebuilt from
            // checked beans in state "1".
            adapter=new TicketAdapter(data, this, new TicketAdapter.Onclick() {
                @Override
                public void onclick(ArrayList<TicketBean> bean) {
                    data=bean;

                    all_cs=0;
                    Log.e("bean.size", bean.size()+"");
                    for (TicketBean sdata:bean){
                        if(sdata.isIsmpcheck()){
                            if(sdata.getState().equals("1")){
                                // Example: two checked state "1" beans with counts "1" and "3",
                                // plus a checked state "0" bean, give all_cs = 4.
                                all_cs=all_cs+Integer.valueOf(sdata.getCount());
                                Log.e("bean.getCount()", sdata.getCount());
                            }
                        }
                    }
                    tv_hx_sure.setText("核销("+all_cs+")");
                }
            });
            cb_hy_mp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    all_cs=0;
                    for (int i=0;i<data.size();i++){
                        // The new checked value is written to every bean, so the check on the next
                        // line is always equal to isChecked.
                        data.get(i).setIsmpcheck(isChecked);
                        if(data.get(i).isIsmpcheck()){
                            if(data.get(i).getState().equals("1")){
                                all_cs+=Integer.valueOf(data.get(i).getCount());
                            }
                        }
                    }

                    // The rows read the beans' flags, so the list must be redrawn to show the new
                    // checkbox states.
                    adapter.notifyDataSetChanged();
                    tv_hx_sure.setText("核销("+all_cs+")");
                }
            });
            cb_hy_pc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    all_cs=0;
                    for (int i=0;i<data.size();i++){
                        // Only beans that are already checked change. Turning the box on sets
                        // count to sycount (for example "5"). Turning it off resets count to "1".
                        // Unchecked beans keep their count.
                        if(isChecked){
                            if(data.get(i).isIsmpcheck()){
                                data.get(i).setIspccheck(isChecked);
                                data.get(i).setCount(data.get(i).getSycount());
                            }
                        }else{
                            if(data.get(i).isIsmpcheck()){
                                data.get(i).setIspccheck(isChecked);
                                data.get(i).setCount("1");
                            }
                        }
                        if(data.get(i).isIsmpcheck()){
                            if(data.get(i).getState().equals("1")){
                                // Integer.valueOf requires count to be a decimal string. After the
                                // pc toggle, count holds sycount, so sycount must be numeric as
                                // well.
                                all_cs+=Integer.valueOf(data.get(i).getCount());
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    tv_hx_sure.setText("核销("+all_cs+")");
                }
            });
            tv_hx_sure.setOnClickListener(new CustomClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    // The list is rebuilt on each click from the current flags, so only beans that
                    // are checked and in state "1" are submitted.
                    curdata = new ArrayList<>();
                    for (TicketBean sdata:data){
                        if(sdata.isIsmpcheck()){
                            if(sdata.getState().equals("1")){
                                curdata.add(sdata);
                            }
                        }
                    }

                    // An empty selection and a zero total both show the same prompt. The request
                    // is sent only after the user confirms in ShowHxDialog.
                    if(curdata.size()!=0){
                        if(all_cs!=0){
                            new ShowHxDialog(HexiaoActivity.this, curdata, new ShowHxDialog.Listener() {
                                @Override
                                public void onClick() {
                                    hexiao_ticket(curdata);
                                }
                                @Override
                                public void onCancle() {

                                }
                            });
                        }else{
                            Toast.makeText(HexiaoActivity.this,"请选择要核销的门票", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(HexiaoActivity.this,"请选择要核销的门票", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            lvTicket.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Running check total shared by initView's listeners and shown on the confirm button.
     */
    int all_cs=0;
    /**
     * Sums count over checked beans, with no state filter, into a local variable, and writes that
     * sum to the button label.
     */
    private void showhexiao(){
        int all_cs=0;
        for(int i=0;i<data.size();i++){
            if(data.get(i).isIsmpcheck()){
                all_cs+=Integer.valueOf(data.get(i).getCount());
            }
        }
        tv_hx_sure.setText("核销("+all_cs+")");
    }

    /**
     * Shows the loading dialog before the request. onSuccess, onError and onFinished each dismiss
     * it.
     */
    private void hexiao_ticket(final ArrayList<TicketBean> beans){
        progressDialog.show();
        new WebServiceImpl().padInRecord(beans, CheckType, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {

                // Returning false here means the cached value is not accepted as the result.
                return false;
            }
            @Override
            public void onSuccess(String s) {
                try{
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(s);
                    // Only the "00000" errcode leads to the result screen. Any other code other
                    // than "40001" shows the server's errmsg as a toast.
                    if(json.getString("errcode").equals("00000")){

                        // The beans go through the Serializable TicketBeans wrapper. "data" is set
                        // to "" so the next screen takes its branch that reads "datas" and "root".
                        TicketBeans ticketBeans = new TicketBeans();
                        ticketBeans.setBeans(beans);
                        Intent i = new Intent(HexiaoActivity.this,HexiaoNoinreturnActivity.class);
                        i.putExtra("datas",ticketBeans);
                        i.putExtra("data","");
                        i.putExtra("root",json.getString("root"));
                        i.putExtra("code",code);
                        startActivity(i);
                        // This screen finishes so Back from the result screen does not return to
                        // an already-submitted selection.
                        finish();
                    }else if (json.getString("errcode").equals("40001")) {
                        // Errcode "40001" shows an ExitDialog. Confirming it clears the saved
                        // login flag and opens LoginActivity.
                        new ExitDialog("登录失效，请重新登录", HexiaoActivity.this, new ExitDialog.Listener() {
                            @Override
                            public void onClick() {
                                SpFile.putBoolean("login", false);
                                Intent intent = new Intent(HexiaoActivity.this, LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK clears every existing activity in the
                                // task, so Back cannot return to this screen after logging out.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                    } else{
                        String msg = json.getString("errmsg");
                        Toast.makeText(HexiaoActivity.this,msg, Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e, boolean b) {
                Log.e("e", "error");
                progressDialog.dismiss();
                // The loading dialog is dismissed here and again in onFinished.
                Toast.makeText(HexiaoActivity.this,"网络异常，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public View statusBarPaddingView(Activity activity) {
        // Returns the title bar as the view for status bar padding. shouldApplyStatusBarPadding
        // below returns false.
        return findViewById(R.id.rl_title_main);
    }

    @Override
    public boolean shouldApplyStatusBarPadding() {
        return false;
    }
}
