/*
 * The operator types a code, checkTicket checks that it is not empty, and it posts padCheckTicket
 * from the http2 WebServiceImpl with the device's ANDROID_ID. The reply's errcode then chooses one
 * of three outcomes: open HexiaoActivity with the returned data, code and type; show a re-login
 * dialog for an unknown session; or show a toast with errmsg. The version check at start goes
 * through the http WebServiceImpl instead. When the activity receives a new intent carrying
 * "next", it clears the code field for the next ticket.
 */
package com.dravevel.jx_check_new.jmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.check.LoadingDialog;
import com.dravevel.jx_check_new.check.LoginActivity;
import com.dravevel.jx_check_new.http.WebServiceImpl;
import com.dravevel.jx_check_new.util.ExitDialog;
import com.dravevel.jx_check_new.util.SpFile;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The home screen: checks a ticket code with the server and opens the write-off screen with the
 * tickets it returns; opens the check records and the ticket query by ID number. The result screen
 * comes back here with "next" to take the next ticket.
 */
public class JMGMainActivity extends Activity {

    /** The check type sent with a ticket checked by its code; HexiaoActivity sends it on as "type". */
    public static final String TYPE_CODE = "1";

    private EditText et_code;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jmg_main);
        progressDialog = new LoadingDialog(this);
        et_code = (EditText) findViewById(R.id.et_code);
        findViewById(R.id.btn_check).setOnClickListener(v -> checkTicket());
        findViewById(R.id.btn_record).setOnClickListener(v ->
                startActivity(new Intent(this, RecordActivity.class)));
        // The field is trimmed and upper-cased before it is passed as idCard, for example " ab1x "
        // becomes "AB1X". It is not checked here and may be empty.
        findViewById(R.id.btn_query).setOnClickListener(v ->
                startActivity(new Intent(this, PadTicketQueryActivity.class)
                        .putExtra("idCard", et_code.getText().toString().trim().toUpperCase())));
        // The saved state is null only on a fresh create, so the version check does not repeat
        // when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            WebServiceImpl.updateVersion(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent);
        // The default is false, so a new intent without "next" leaves the typed code as it is.
        if (intent.getBooleanExtra("next", false)) {
            et_code.setText("");
            et_code.requestFocus();
        }
    }

    private void checkTicket() {
        final String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.hint_code, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        // Read on every check and sent so the server can tell which device made it.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fully qualified because the imported http.WebServiceImpl has the same simple name.
        new com.dravevel.jx_check_new.http2.WebServiceImpl().padCheckTicket(TYPE_CODE, code, deviceId, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        Intent i = new Intent(JMGMainActivity.this, HexiaoActivity.class);
                        // The data string is passed on unparsed, together with the code and type,
                        // for HexiaoActivity to read.
                        i.putExtra("data", json.getString("data"));
                        i.putExtra("code", code);
                        i.putExtra("type", TYPE_CODE);
                        startActivity(i);
                    } else if (json.getString("errcode").equals("40001")) {
                        new ExitDialog(getString(R.string.login_expired), JMGMainActivity.this, () -> {
                            SpFile.putBoolean("login", false);
                            Intent intent = new Intent(JMGMainActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        });
                    } else {
                        Toast.makeText(JMGMainActivity.this, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A reply that is not JSON, or lacks errcode or errmsg, only prints the trace
                    // and shows nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                Toast.makeText(JMGMainActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // onCancelled does nothing itself, so this is where the spinner closes when a
                // request is cancelled.
                progressDialog.dismiss();
            }

            @Override
            public boolean onCache(String result) {
                // False means no cached reply is used for this request.
                return false;
            }
        });
    }
}
