/*
 * Shows the result of a check and plays a matching voice prompt. Tickets come from one of two
 * sources. If the "data" extra is non-empty, it is a JSON array whose entries carry their own
 * state. If it is empty, it comes from HexiaoActivity: the Serializable "datas" beans are matched
 * against the "root" JSON array of failed main codes. Both paths fill data and count successful
 * tickets (all_mp) and uses (all_cs). Those totals decide the prompt and the two labels, and
 * TicketNoinreturnAdapter shows the list.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.check.PlayingMusicServices;
import com.dravevel.jx_check_new.util.SpFile;
import com.dravevel.jx_check_new.util.StatusBarUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class HexiaoNoinreturnActivity extends Activity implements StatusBarUtil.StatusBarConfig{

    private ListView lvTicket;
    private TicketNoinreturnAdapter adapter;
    private ArrayList<TicketBean> data = new ArrayList<>();
    private LoadingDialog progressDialog;
    private TextView tv_pc_num;
    private TextView tv_mp_num;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hexiao_noinretun);
        findViewById(R.id.tv_record_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_back_index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HexiaoNoinreturnActivity.this,JMGMainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing JMGMainActivity in the task is
                // brought forward and the activities above it are removed. The existing instance
                // receives the intent with "next" set to true.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("next",true);
                startActivity(intent);
                finish();
            }
        });

        SpFile.putString("cur", "HexiaoNoinreturnActivity");
        initView();

    }

    /**
     * Starts PlayingMusicServices with the type, sound and raw resource id as extras. Every call
     * in this file passes type 1 and "raw".
     */
    private void playingmusic(int type, String sound, int raw){
        Intent intent=new Intent(HexiaoNoinreturnActivity.this, PlayingMusicServices.class);
        intent.putExtra("type", type);
        intent.putExtra("sound", sound);
        intent.putExtra("raw", raw);
        startService(intent);
    }

    private void initView(){
        try{
            progressDialog = new LoadingDialog(HexiaoNoinreturnActivity.this);
            tv_mp_num=(TextView)findViewById(R.id.tv_mp_num);
            tv_pc_num=(TextView)findViewById(R.id.tv_pc_num);
            String ticket = getIntent().getStringExtra("data");
            String root = getIntent().getStringExtra("root");
            // Compared against each entry's maincode in the "data" branch to mark that entry as
            // checked.
            String code = getIntent().getStringExtra("code");

            int all_mp=0;
            int all_cs=0;
            // A non-empty "data" is parsed as a full ticket array. The empty string that
            // HexiaoActivity sends selects the else branch.
            if(!ticket.equals("")){
                JSONArray json_t = new JSONArray(ticket);

                for(int i = 0;i < json_t.length();i++){
                    TicketBean bean = new TicketBean();
                    if(json_t.getJSONObject(i).has("message")){
                        bean.setMessage(json_t.getJSONObject(i).getString("message"));
                    }else{
                        bean.setMessage("");
                    }
                    if(json_t.getJSONObject(i).has("cardid")){
                        bean.setCardid(json_t.getJSONObject(i).getString("cardid"));
                    }else{
                        bean.setCardid("");
                    }
                    bean.setProductid(json_t.getJSONObject(i).getString("productid"));
                    bean.setPname(json_t.getJSONObject(i).getString("pname"));
                    bean.setTransaction(json_t.getJSONObject(i).getString("transaction"));
                    bean.setMaincode(json_t.getJSONObject(i).getString("maincode"));
                    bean.setCode(json_t.getJSONObject(i).getString("code"));
                    bean.setTicketnum(json_t.getJSONObject(i).getString("ticketnum"));
                    // Here the use count comes from "maxchecknum", not from state as on the
                    // selection screen.
                    bean.setCount(json_t.getJSONObject(i).getString("maxchecknum"));
                    bean.setSycount(json_t.getJSONObject(i).getString("sycount"));
                    bean.setState(json_t.getJSONObject(i).getString("state"));
                    bean.setSplitcode(json_t.getJSONObject(i).getString("splitcode"));
                    if(json_t.getJSONObject(i).has("usecount")){
                        bean.setUsecount(json_t.getJSONObject(i).getString("usecount"));
                    }
                    if(code.equals(json_t.getJSONObject(i).getString("maincode"))){
                        bean.setIsmpcheck(true);
                    }
                    // Only state "1" counts. Example: two entries in state "1" with sycount "2"
                    // and "3" give all_mp = 2 and all_cs = 5.
                    if(json_t.getJSONObject(i).getString("state").equals("1")){
                        all_mp=all_mp+1;
                        all_cs=all_cs+Integer.valueOf(json_t.getJSONObject(i).getString("sycount"));
                    }
                    data.add(bean);
                }
            }else{
                TicketBeans ticketBeans = (TicketBeans) getIntent().getSerializableExtra("datas");
                for (TicketBean beans:ticketBeans.getBeans()){
                    // sycount is overwritten with count, the number of uses that were submitted,
                    // so the list and all_cs show uses checked rather than uses remaining.
                    beans.setSycount(beans.getCount());
                    boolean is_code = false;
                    String error = "";
                    // "root" is read as an array of {maincode, msg}. Any entry whose maincode
                    // matches marks this bean as failed, and when several match, the last msg is
                    // kept.
                    JSONArray json_t = new JSONArray(root);
                    for (int i = 0;i<json_t.length();i++){
                        if(json_t.getJSONObject(i).getString("maincode").equals(beans.getMaincode())){

                            error =json_t.getJSONObject(i).getString("msg");
                            is_code = true;
                        }
                    }
                    // Example: A with count 3 and B with count 1 are submitted and root lists only
                    // B. A becomes state "1" (all_mp = 1, all_cs = 3), and B becomes state "0"
                    // with its msg.
                    if(is_code){
                        beans.setState("0");
                        beans.setMessage(error);
                    }else{
                        beans.setState("1");
                        all_mp=all_mp+1;
                        all_cs=all_cs+Integer.valueOf(beans.getSycount());
                    }
                    data.add(beans);
                }
            }
            //判断播放语音
            if(all_mp == data.size()){
                if(data.size()==1){
                    playTimecount(data.get(0).getUsecount());
                }else{
                    playingmusic(1, "raw", R.raw.checksuccess);
                }
            }else{
                if(all_mp==0){
                    playingmusic(1, "raw", R.raw.tkterr);
                }else{
                    playingmusic(1, "raw", R.raw.success_part);
                }
            }
            tv_mp_num.setText("检票张数："+all_mp+"张");
            tv_pc_num.setText("检票次数："+all_cs+"次");
            lvTicket=(ListView) findViewById(R.id.ll_ticket);
            adapter=new TicketNoinreturnAdapter(data,this);
            lvTicket.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Maps usecount "0" to "19" onto time_one to time_twenty, one step higher (for example "2"
     * plays time_three). Any other non-empty value plays checksuccess. A null or empty usecount
     * plays nothing.
     */
    private void playTimecount(String usecount){

        if(usecount!=null&&!usecount.equals("")){
            if(usecount.equals("0")){
                playingmusic(1, "raw", R.raw.time_one);
            }else if(usecount.equals("1")){
                playingmusic(1, "raw", R.raw.time_two);
            }else if(usecount.equals("2")){
                playingmusic(1, "raw", R.raw.time_three);
            }else if(usecount.equals("3")){
                playingmusic(1, "raw", R.raw.time_four);
            }else if(usecount.equals("4")){
                playingmusic(1, "raw", R.raw.time_five);
            }else if(usecount.equals("5")){
                playingmusic(1, "raw", R.raw.time_six);
            }else if(usecount.equals("6")){
                playingmusic(1, "raw", R.raw.time_seven);
            }else if(usecount.equals("7")){
                playingmusic(1, "raw", R.raw.time_eight);
            }else if(usecount.equals("8")){
                playingmusic(1, "raw", R.raw.time_nine);
            }else if(usecount.equals("9")){
                playingmusic(1, "raw", R.raw.time_ten);
            }else if(usecount.equals("10")){
                playingmusic(1, "raw", R.raw.time_eleven);
            }else if(usecount.equals("11")){
                playingmusic(1, "raw", R.raw.time_twelve);
            }else if(usecount.equals("12")){
                playingmusic(1, "raw", R.raw.time_thirteen);
            }else if(usecount.equals("13")){
                playingmusic(1, "raw", R.raw.time_fourteen);
            }else if(usecount.equals("14")){
                playingmusic(1, "raw", R.raw.time_fifteen);
            }else if(usecount.equals("15")){
                playingmusic(1, "raw", R.raw.time_sixteen);
            }else if(usecount.equals("16")){
                playingmusic(1, "raw", R.raw.time_seventeen);
            }else if(usecount.equals("17")){
                playingmusic(1, "raw", R.raw.time_eighteen);
            }else if(usecount.equals("18")){
                playingmusic(1, "raw", R.raw.time_nineteen);
            }else if(usecount.equals("19")){
                playingmusic(1, "raw", R.raw.time_twenty);
            }else{
                playingmusic(1, "raw", R.raw.checksuccess);
            }
        }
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
