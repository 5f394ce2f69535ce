/*
 * Decides at launch between going on to the home screen and showing the login form, then runs one
 * login request. Input is checked on the device, the spinner blocks the screen while
 * WebServiceImpl posts to /pad/login, and the errcode in the reply decides whether the token, name
 * and login flag are saved and the home screen opened.
 */
package com.dravevel.jx_check_new.check;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.http2.WebServiceImpl;
import com.dravevel.jx_check_new.jmg.JMGMainActivity;
import com.dravevel.jx_check_new.util.SpFile;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The launcher. A kept session (SpFile "login") goes straight to the home screen; otherwise the
 * operator logs in with name and password, and the server's token is kept in SpFile "token".
 */
public class LoginActivity extends Activity {

    private EditText et_name;
    private EditText et_pw;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set only after a reply with errcode 00000 and is cleared by JMGMainActivity
        // when the server answers 40001. It is checked before setContentView, so a kept session
        // never shows the form.
        if (SpFile.getBoolean("login")) {
            startActivity(new Intent(this, JMGMainActivity.class));
            finish();
            // Returning here keeps the findViewById calls below from running on an activity that
            // has no layout.
            return;
        }
        setContentView(R.layout.activity_login);
        progressDialog = new LoadingDialog(this);
        et_name = (EditText) findViewById(R.id.et_name);
        et_pw = (EditText) findViewById(R.id.et_pw);
        // Prefills the name saved by the last successful login.
        et_name.setText(SpFile.getString("name"));
        findViewById(R.id.btn_login).setOnClickListener(v -> login());
    }

    private void login() {
        final String name = et_name.getText().toString().trim();
        String pw = et_pw.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty; when both are
        // empty, the toast asks for the name.
        if (name.isEmpty() || pw.isEmpty()) {
            Toast.makeText(this, name.isEmpty() ? R.string.hint_name : R.string.hint_pw, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        new WebServiceImpl().login(name, pw, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Dismissed here and again in onFinished; dismissing a dialog that is not
                    // showing does nothing.
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    // getString throws when errcode or token is missing; the catch below only
                    // prints the trace, so no message is shown then.
                    if (json.getString("errcode").equals("00000")) {
                        SpFile.putString("token", json.getString("token"));
                        SpFile.putString("name", name);
                        // Token and name are written before the flag that lets the next launch
                        // skip this screen.
                        SpFile.putBoolean("login", true);
                        startActivity(new Intent(LoginActivity.this, JMGMainActivity.class));
                        // Finishing removes the form, so Back from the home screen does not return
                        // to it.
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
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
