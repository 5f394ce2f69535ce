/*
 * Builds form-encoded POST requests for a version check, a ticket check and a park entry record,
 * and sends them asynchronously through xUtils, passing the reply to the caller's callback. Server
 * URLs are read from SpFile. The ticket and entry calls wrap their fields in a JSON envelope,
 * encrypt it with AESUtil to Base64, and send it as the single "json" form field. updateVersion is
 * a static entry point that runs the version check and opens an UpdateDialog built from the JSON
 * reply.
 */
package com.dravevel.jx_check_new.http;

import android.app.Activity;
import android.util.Log;

import com.dravevel.jx_check_new.check.PackageUtils;
import com.dravevel.jx_check_new.check.UpdateDialog;
import com.dravevel.jx_check_new.util.AESUtil;
import com.dravevel.jx_check_new.util.SpFile;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WebServiceImpl implements WebServiceCommon{
    /**
     * Replaced by each request method, so it holds only the params of the latest call.
     */
    private RequestParams params = null;

    public static void updateVersion(Activity context){
        // The reply is parsed as JSON and handed to UpdateDialog; parse or dialog failures land in
        // the catch below.
        new WebServiceImpl().update(PackageUtils.getVersionName(context), new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.e("updateVersion",result);
                    JSONObject jsonObject = new JSONObject(result);
                    new UpdateDialog(context,jsonObject);
                } catch (Exception e) {
                    // An exception whose message equals this text is ignored silently; any other
                    // is printed.
                    if ("无需更新".equals(e.getMessage())){

                    }else {
                        e.printStackTrace();
                    }
                }
            }

            // Network errors, cancellation and finish are all ignored for the version check.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean onCache(String result) {
                // Returning false declines any cached result, so the network reply is used.
                return false;
            }
        });
    }

    @Override
    public void update(String versionName,Callback.CacheCallback<String> callback){
        // Delegates with a fixed app id.
        update(versionName, "YOUR_APP_ID", callback);
    }

    @Override
    public void update(String versionName, String appID, Callback.CacheCallback<String> callback) {
        // Uses the stored "updateUrl" value, falling back to the default given here when none is
        // stored.
        params = new RequestParams(SpFile.getString("updateUrl", "http://app.vendor.example/appserives/Services.aspx"));
        try {
            params.addBodyParameter("AppId", appID);
            params.addBodyParameter("Method", "AppVersion");
            params.addBodyParameter("token", "YOUR_TOKEN");
            params.addBodyParameter("AppType", "1");
            params.addBodyParameter("VersionCode", versionName);
            // The post is asynchronous, so the catch covers only building and submitting the
            // request; network failures reach the callback instead.
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkTicket(String type, String code, Callback.CacheCallback<String> callback) {
        // The base URL comes from the stored "url" value, with the endpoint path appended.
        params = new RequestParams(SpFile.getString("url") + "/appinterface.aspx");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AppID", SpFile.getString("appID"));
            jsonObject.put("AppSecret", "");
            jsonObject.put("Method", "CheckTicket");
            jsonObject.put("Parameter", code);


            JSONObject parameter = new JSONObject();
            parameter.put("CTerminalIP", SpFile.getString("ip"));
            parameter.put("CType", type);
            parameter.put("CCode", code);
            jsonObject.put("Parameter", parameter);
            String json = jsonObject.toString();
            // The whole JSON envelope is encrypted, and the Base64 text is the only body field
            // sent.
            String encrypted = AESUtil.encryptString2Base64(json, null, null);


            params.addBodyParameter("json", encrypted);
            // Declares form encoding with UTF-8 explicitly for the encrypted field.
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inPark(String ticketType, String ticketCode, String ticketCount, Callback.CacheCallback<String> callback) {
        params = new RequestParams(SpFile.getString("url") + "/appinterface.aspx");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AppID", SpFile.getString("appID"));
            jsonObject.put("AppSecret", "");
            jsonObject.put("Method", "InRecord");

            JSONObject parameter = new JSONObject();
            parameter.put("InTerminalIP", SpFile.getString("ip"));
            parameter.put("InType", ticketType);
            parameter.put("InBarCode", ticketCode);
            // The count is sent as a string value in the JSON.
            parameter.put("InCount", ticketCount);
            jsonObject.put("Parameter", parameter);

            String json = jsonObject.toString();
            String encrypted = AESUtil.encryptString2Base64(json, null, null);

            params.addBodyParameter("json", encrypted);
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
