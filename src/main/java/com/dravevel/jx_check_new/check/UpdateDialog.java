package com.dravevel.jx_check_new.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Shows the update the server offers (reply of the AppVersion call: "isupdate" "1", with "version",
 * "content" and the download "url"); "立即更新" opens the download. With no update it throws
 * "无需更新" and shows nothing.
 */
public class UpdateDialog {

    public UpdateDialog(Activity activity, JSONObject json) throws Exception {
        if (!"1".equals(json.optString("isupdate"))) {
            throw new Exception("无需更新");
        }
        String url = json.getString("url");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + json.getString("version"))
                .setMessage(json.optString("content"))
                .setPositiveButton("立即更新", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("以后再说", null)
                .show();
    }
}
