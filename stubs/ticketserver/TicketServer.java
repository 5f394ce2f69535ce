// Stand-in for the ticket server the app talks to (the v2 "/pad/..." calls of http2.WebServiceImpl, and the v1 update
// check and encrypted appinterface.aspx calls of http.WebServiceImpl). HTTP on 127.0.0.1; users, tickets and check
// records live in memory, seeded from tickets.json beside this file. Replies use the app's shapes: errcode "00000",
// "40001" for an unknown session, any other code with errmsg.
package ticketserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dravevel.jx_check_new.util.AESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TicketServer {
    public static final File DATA = new File("stubs/ticketserver/tickets.json");

    private final JSONObject data;
    private final JSONArray tickets;
    private final List<JSONObject> records = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;

    public TicketServer(File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        tickets = data.getJSONArray("tickets");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in SpFile "url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        JSONObject reply;
        synchronized (this) {
            try {
                reply = answer(path, p, ex.getRequestHeaders().getFirst("app-token"));
            } catch (Exception e) {
                reply = fail("50000", "请求有误：" + e.getMessage());
            }
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p, String token) throws Exception {
        if (path.equals("/appserives/Services.aspx")) {
            return update(p.get("VersionCode"));
        }
        if (path.equals("/appinterface.aspx")) {
            JSONObject req = JSON.parseObject(decrypt(p.get("json")));
            JSONObject par = req.getJSONObject("Parameter");
            switch (req.getString("Method")) {
                case "CheckTicket": return check(par.getString("CCode"));
                case "InRecord": return inPark(par.getString("InBarCode"), par.getString("InCount"), par.getString("InType"));
                default: return fail("10000", "未知方法");
            }
        }
        if (path.equals("/pad/login")) {
            for (Object o : data.getJSONArray("users")) {
                JSONObject u = (JSONObject) o;
                if (u.getString("name").equals(p.get("name")) && u.getString("pw").equals(p.get("pw"))) {
                    String t = UUID.randomUUID().toString();
                    sessions.put(t, u.getString("name"));
                    return ok().fluentPut("token", t).fluentPut("name", u.getString("name"));
                }
            }
            return fail("10001", "用户名或密码错误");
        }
        if (token == null || !sessions.containsKey(token)) {
            return fail("40001", "登录失效");
        }
        switch (path) {
            case "/pad/padCheckTicket": return check(p.get("ticketCode"));
            case "/pad/checkTicket": return check(p.get("code"));
            case "/pad/padInRecord": return inRecord(JSON.parseArray(p.get("data")), p.get("deviceId"));
            case "/pad/inPark": return inPark(p.get("ticketCode"), p.get("ticketCount"), p.get("inType"));
            case "/pad/getDataRecord": return records(p.get("startT"), p.get("endT"));
            case "/pad/padTicketQuery": return query(p.get("ticketCode"));
            case "/pad/checkNumber":
            case "/pad/padCheckTicketCount": {
                String today = day(System.currentTimeMillis());
                JSONObject root = records(today, today).getJSONArray("root").getJSONObject(0);
                return ok().fluentPut("data", new JSONObject().fluentPut("number", root.getString("totalnumber"))
                        .fluentPut("ticketNum", root.getString("totalticketNum")));
            }
            case "/pad/update": return update(p.get("versionName"));
            case "/pad/deviceRegist":
            case "/pad/upTianbao":
            case "/pad/test": return ok();
            default: return fail("10000", "未知接口");
        }
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("errcode", "00000").fluentPut("errmsg", "成功");
    }

    private static JSONObject fail(String code, String msg) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", msg);
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /** Offers the data file's version when it is newer than the one the app sends. */
    private JSONObject update(String current) {
        JSONObject latest = data.getJSONObject("latestVersion");
        boolean newer = compareVersions(latest.getString("version"), current == null ? "" : current) > 0;
        JSONObject r = ok().fluentPut("isupdate", newer ? "1" : "0");
        return newer ? r.fluentPut("version", latest.getString("version")).fluentPut("content", latest.getString("content"))
                .fluentPut("url", latest.getString("url")) : r;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtil.DEFAULT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AESUtil.DEFAULT_IV.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private List<JSONObject> find(String code) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : tickets) {
            JSONObject t = (JSONObject) o;
            if (code != null && (code.equals(t.getString("code")) || code.equals(t.getString("maincode"))
                    || code.equalsIgnoreCase(t.getString("cardid")))) {
                found.add(t);
            }
        }
        return found;
    }

    /** The tickets a code, main code or ID number opens, as HexiaoActivity reads them. */
    private JSONObject check(String code) {
        List<JSONObject> found = find(code);
        if (found.isEmpty()) {
            return fail("10002", "票号不存在：" + code);
        }
        JSONArray arr = new JSONArray();
        for (JSONObject t : found) {
            int left = t.getIntValue("sycount"), max = t.getIntValue("maxchecknum");
            arr.add(new JSONObject().fluentPut("productid", t.getString("productid")).fluentPut("pname", t.getString("pname"))
                    .fluentPut("transaction", t.getString("transaction")).fluentPut("maincode", t.getString("maincode"))
                    .fluentPut("code", t.getString("code")).fluentPut("enmaincode", t.getString("enmaincode"))
                    .fluentPut("ticketnum", t.getString("ticketnum")).fluentPut("splitcode", t.getString("splitcode"))
                    .fluentPut("cardid", t.getString("cardid")).fluentPut("maxchecknum", String.valueOf(max))
                    .fluentPut("sycount", String.valueOf(left)).fluentPut("usecount", String.valueOf(max - left))
                    .fluentPut("state", left > 0 ? "1" : "0").fluentPut("message", left > 0 ? "" : "门票已用完")
                    .fluentPut("selected", code.equals(t.getString("maincode")) || code.equals(t.getString("code")) ? "1" : "0"));
        }
        return ok().fluentPut("data", arr);
    }

    /** Takes count uses off a ticket and records them; returns the reason when it can't. */
    private String use(JSONObject t, int count, String type) {
        if (count <= 0) return "检票数量有误";
        if (count > t.getIntValue("sycount")) return "剩余次数不足";
        t.put("sycount", t.getIntValue("sycount") - count);
        records.add(new JSONObject().fluentPut("maincode", t.getString("maincode")).fluentPut("pname", t.getString("pname"))
                .fluentPut("count", count).fluentPut("time", System.currentTimeMillis()).fluentPut("type", type));
        return null;
    }

    /** HexiaoActivity's write-off: "root" lists the tickets that failed, with the reason. */
    private JSONObject inRecord(JSONArray list, String type) {
        JSONArray root = new JSONArray();
        for (Object o : list) {
            JSONObject b = (JSONObject) o;
            List<JSONObject> found = find(b.getString("maincode"));
            String msg = found.isEmpty() ? "票号不存在" : use(found.get(0), b.getIntValue("count"), type);
            if (msg != null) {
                root.add(new JSONObject().fluentPut("maincode", b.getString("maincode")).fluentPut("msg", msg));
            }
        }
        return ok().fluentPut("root", root);
    }

    private JSONObject inPark(String code, String count, String type) {
        List<JSONObject> found = find(code);
        String msg = found.isEmpty() ? "票号不存在" : use(found.get(0), Integer.parseInt(count), type);
        return msg == null ? ok() : fail("10003", msg);
    }

    /** Checks per product between two yyyy-MM-dd days, both included, as RecordActivity reads them. */
    private JSONObject records(String start, String end) {
        Map<String, int[]> byName = new LinkedHashMap<>();
        Map<String, List<String>> codes = new HashMap<>();
        int total = 0;
        List<String> allCodes = new ArrayList<>();
        for (JSONObject r : records) {
            String d = day(r.getLongValue("time"));
            if (d.compareTo(start) < 0 || d.compareTo(end) > 0) continue;
            String name = r.getString("pname");
            byName.computeIfAbsent(name, k -> new int[1])[0] += r.getIntValue("count");
            List<String> c = codes.computeIfAbsent(name, k -> new ArrayList<>());
            if (!c.contains(r.getString("maincode"))) c.add(r.getString("maincode"));
            if (!allCodes.contains(r.getString("maincode"))) allCodes.add(r.getString("maincode"));
            total += r.getIntValue("count");
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, int[]> e : byName.entrySet()) {
            rows.add(new JSONObject().fluentPut("p_name", e.getKey()).fluentPut("number", String.valueOf(e.getValue()[0]))
                    .fluentPut("ticketNum", String.valueOf(codes.get(e.getKey()).size())));
        }
        JSONArray root = new JSONArray();
        root.add(new JSONObject().fluentPut("totalnumber", String.valueOf(total)).fluentPut("totalticketNum", String.valueOf(allCodes.size())));
        return ok().fluentPut("data", rows).fluentPut("root", root);
    }

    /** The tickets held under an ID number, as PadTicketQueryActivity reads them. */
    private JSONObject query(String cardNo) {
        JSONArray result = new JSONArray();
        for (Object o : tickets) {
            JSONObject t = (JSONObject) o;
            if (cardNo == null || !cardNo.equalsIgnoreCase(t.getString("cardid"))) continue;
            String used = "";
            for (JSONObject r : records) {
                if (r.getString("maincode").equals(t.getString("maincode"))) {
                    used = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(r.getLongValue("time")));
                }
            }
            int left = t.getIntValue("sycount"), max = t.getIntValue("maxchecknum");
            result.add(new JSONObject().fluentPut("pname", t.getString("pname")).fluentPut("maincode", t.getString("maincode"))
                    .fluentPut("salestime", t.getString("salestime")).fluentPut("tradecode", t.getString("transaction"))
                    .fluentPut("usetime", used).fluentPut("code", t.getString("code")).fluentPut("cardid", t.getString("cardid"))
                    .fluentPut("name", t.getString("name")).fluentPut("playdate", t.getString("playdate"))
                    .fluentPut("statemsg", left == max ? "未使用" : left == 0 ? "已使用" : "部分使用"));
        }
        return ok().fluentPut("data", new JSONObject().fluentPut("result", result));
    }
}
