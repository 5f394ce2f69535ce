/*
 * Every call goes through post, which builds a new RequestParams from the stored base address and
 * the path, adds the token header and the key/value pairs, and hands it to the asynchronous xUtils
 * post. The caller's callback gets the raw reply string and parses errcode itself. Calls with no
 * parameters still send the token header. padInRecord is the only call that builds a JSON body
 * first.
 */
package com.dravevel.jx_check_new.http2;

import com.dravevel.jx_check_new.jmg.TicketBean;
import com.dravevel.jx_check_new.util.SpFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The v2 ticket-server calls: a form POST to SpFile "url" plus the call's path, with the session
 * token from login in the "app-token" header. Replies carry errcode "00000" (done), "40001" (session
 * unknown) or another code with errmsg.
 */
public class WebServiceImpl implements WebServiceCommon {
    /**
     * Replaced by every post; nothing else reads it.
     */
    private RequestParams params = null;

    private void post(String path, Callback.CacheCallback<String> callback, String... keyValues) {
        // No separator is added: a stored url that ends in a slash gives a double slash before
        // paths such as /pad/login.
        params = new RequestParams(SpFile.getString("url") + path);
        try {
            params.setHeader("app-token", SpFile.getString("token"));
            // The varargs are read as key, value pairs; an odd last key is dropped. For example,
            // ("name", "a", "pw") sends only name=a.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                params.addBodyParameter(keyValues[i], keyValues[i + 1]);
            }
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(String versionName, Callback.CacheCallback<String> callback) {
        post("/pad/update", callback, "versionName", versionName);
    }

    @Override
    public void login(String name, String pw, Callback.CacheCallback<String> callback) {
        post("/pad/login", callback, "name", name, "pw", pw);
    }

    @Override
    public void deviceRegist(String devInfo, Callback.CacheCallback<String> callback) {
        post("/pad/deviceRegist", callback, "devInfo", devInfo);
    }

    @Override
    public void checkNumber(Callback.CacheCallback<String> callback) {
        // There are no body parameters; only the app-token header goes with this request.
        post("/pad/checkNumber", callback);
    }

    @Override
    public void inPark(String ticketType, String ticketCode, String ticketCount, String inType, Callback.CacheCallback<String> callback) {
        post("/pad/inPark", callback, "ticketType", ticketType, "ticketCode", ticketCode,
                "ticketCount", ticketCount, "inType", inType);
    }

    @Override
    public void getDataRecord(String startT, String endT, Callback.CacheCallback<String> callback) {
        post("/pad/getDataRecord", callback, "startT", startT, "endT", endT);
    }

    @Override
    public void checkTicket(String type, String code, Callback.CacheCallback<String> callback) {
        post("/pad/checkTicket", callback, "type", type, "code", code);
    }

    @Override
    public void test(Callback.CacheCallback<String> callback) {
        post("/pad/test", callback);
    }

    /** Sends each ticket's maincode, code and the count to check in, as a JSON array in "data". */
    @Override
    public void padInRecord(ArrayList<TicketBean> list, String deviceId, Callback.CacheCallback<String> callback) {
        // The array is filled before the post, so the whole list goes out as one "data" field.
        JSONArray array = new JSONArray();
        try {
            for (TicketBean bean : list) {
                JSONObject o = new JSONObject();
                o.put("maincode", bean.getMaincode());
                o.put("code", bean.getCode());
                o.put("splitcode", bean.getSplitcode());
                o.put("count", bean.getCount());
                array.put(o);
            }
        } catch (Exception e) {
            // A failing put leaves the tickets added before it in the array, and that partial
            // array is still sent.
            e.printStackTrace();
        }
        // An empty list is still posted, as data "[]".
        post("/pad/padInRecord", callback, "data", array.toString(), "deviceId", deviceId);
    }

    @Override
    public void padCheckTicket(String ticketType, String ticketCode, String deviceId, Callback.CacheCallback<String> callback) {
        // JMGMainActivity passes the device's ANDROID_ID as deviceId.
        post("/pad/padCheckTicket", callback, "ticketType", ticketType, "ticketCode", ticketCode, "deviceId", deviceId);
    }

    @Override
    public void padTicketQuery(String ticketCode, Callback.CacheCallback<String> callback) {
        post("/pad/padTicketQuery", callback, "ticketCode", ticketCode);
    }

    @Override
    public void padCheckTicketCount(Callback.CacheCallback<String> callback) {
        post("/pad/padCheckTicketCount", callback);
    }

    @Override
    public void upTianbao(String paintbordName, Callback.CacheCallback<String> callback) {
        post("/pad/upTianbao", callback, "paintbordName", paintbordName);
    }
}
