// Stand-in for the ID-card decoding server the SDK's SocketManager talks to: TCP on 127.0.0.1, one JSON request a
// line, one reply a line. It checks the login's signature against the app keys it knows and hands out a token,
// answers the dn with an internal-auth frame for the card, checks the card's answer and sends the external-auth
// frame, acknowledges the sector uploads, and decodes the card's text block (file 12, UTF-16LE) into the result:
// the gzip text (Base64 of gzip bytes) of ResultSocketData. Payloads are TEA-enciphered with NativeUtils, as the
// reader does. A photo is sent as the WLT bytes (dn2), or drawn as a BMP by the same stand-in as ImageUtil (dn1);
// for dn4 the result carries the text and photo blocks in the frame a SAM answers with. A read in async mode
// ("asyn": "true") is answered with a requestId instead, its result going to the result service (keepAsyncResults).
// Run alone: java decodeserver.DecodeServer <port> <appId> <appKey> (class path: target/classes + gson).
package decodeserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallerex.jni.NativeUtils;
import com.vallerex.utils.NationDeal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

public class DecodeServer {

    /** The key the card and this server's SAM share for internal and external authentication. */
    private static final byte[] CARD_KEY = "stand-in card key".getBytes(StandardCharsets.UTF_8);

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> httpSessions = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private volatile BiConsumer<String, String> asyncResults = (requestId, result) -> {
    };

    public DecodeServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "decode-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        DecodeServer s = new DecodeServer(Integer.parseInt(args[0]));
        s.addApp(args[1], args[2]);
        System.out.println("decoding server on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** Where the result of an async read goes, by its requestId (ResultSocketData JSON), e.g. webserver.WebServer::putResult. */
    public void keepAsyncResults(BiConsumer<String, String> service) {
        asyncResults = service;
    }

    /** Every token handed out so far expires. */
    public void expireTokens() {
        tokens.clear();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The card's answer to a challenge, as the card and the SAM compute it. */
    public static byte[] cardAuth(byte[] challenge) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(CARD_KEY);
            return Arrays.copyOf(md.digest(challenge), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "decode-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    /** One reader connection: what it has shown so far. */
    private static final class Session {
        String type = "";
        byte[] dn;
        byte[] challenge;
        boolean authenticated;
        boolean asyn;
        final byte[][] sectors = new byte[7][];
        BufferedReader in;
        PrintWriter out;
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            session.in = in;
            session.out = out;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                for (String reply : handle(session, JsonParser.parseString(line).getAsJsonObject())) {
                    out.println(reply);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** The HTTP transport (one JSON request a POST to /yjm, routed here by webserver.WebServer): its last reply line. */
    public String answerHttp(String body) throws IOException {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String token = req.has("token") ? req.get("token").getAsString() : "";
        String[] replies = handle(httpSessions.computeIfAbsent(token, t -> new Session()), req);
        return replies.length == 0 ? "" : replies[replies.length - 1];
    }

    private String[] handle(Session session, JsonObject req) throws IOException {
        String type = req.has("type") ? req.get("type").getAsString() : "";
        // The login and the dn say whether the reader reads in async mode; the sector uploads don't
        if (req.has("asyn")) session.asyn = req.get("asyn").getAsString().equals("true");
        if (type.equals("login")) return new String[]{login(req)};
        if (type.equals("RESET")) return new String[0];
        if (!req.has("token") || !tokens.contains(req.get("token").getAsString())) {
            return new String[]{reply("01", "token已过期", null, null)};
        }
        byte[] data = req.has("data") ? gson.fromJson(req.get("data"), byte[].class) : null;
        switch (type) {
            case "BBB2":
                return new String[]{externalAuth(session, NativeUtils.DecodeTea(data))};
            case "BB11":
            case "BB12":
            case "BB13":
            case "BB21": {
                int sector = type.equals("BB11") ? 3 : type.equals("BB12") ? 4 : type.equals("BB13") ? 5 : 6;
                byte[] plain = NativeUtils.DecodeTea(data);
                if (!session.authenticated || plain.length < 3) return new String[]{reply("01", "扇区数据错误", null, null)};
                session.sectors[sector] = Arrays.copyOfRange(plain, 2, plain.length);
                String ack = reply("00", "ok", null, null);
                return sector == 6 ? new String[]{ack, result(session)} : new String[]{ack};
            }
            case "BB21_2":
                return new String[]{result(session)};
            case "startTalvadex": // a passport, read through the reader by the relay
                return new String[]{new PassportRelay(session.in, session.out).read(req)};
            case "startTalvadexDG": // a passport whose data groups the reader's board has read
                return new String[]{new PassportRelay(session.in, session.out).dataGroups(req)};
            case "BBBB":
                if (!merged(session, data)) return new String[]{reply("01", "数据校验失败", null, null)};
                return new String[]{reply("00", "ok", null, null), result(session)};
            default:
                if (type.startsWith("dn")) return new String[]{internalAuth(session, type, NativeUtils.DecodeTea(data))};
                return new String[]{reply("01", "未知请求类型", null, null)};
        }
    }

    private String login(JsonObject req) {
        String appId = req.has("appId") ? req.get("appId").getAsString() : "";
        String key = appKeys.get(appId);
        if (key == null) return reply("01", "设备未授权", null, null);
        String timestamp = req.has("timestamp") ? req.get("timestamp").getAsString() : "";
        String sign = req.has("sign") ? req.get("sign").getAsString() : "";
        if (!NativeUtils.sign(key, timestamp).equals(sign)) return reply("01", "签名校验失败", null, null);
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return reply("00", "登录成功", token, null);
    }

    /** dn request: BB AA 01|02 AA BB FF FF dn[32] 90 00 00. Answer: the card's internal authentication. */
    private String internalAuth(Session session, String type, byte[] plain) {
        if (plain.length != 42 || (plain[0] & 0xFF) != 0xBB || (plain[1] & 0xFF) != 0xAA) {
            return reply("01", "dn数据错误", null, null);
        }
        session.type = type;
        session.dn = Arrays.copyOfRange(plain, 7, 39);
        session.authenticated = false;
        session.challenge = new byte[8];
        random.nextBytes(session.challenge);
        return reply("00", "ok", null, NativeUtils.EncodeTea(frame(0xA2, 0x88, session.challenge)));
    }

    /** BB B2 R1[8] 90 00 00 FF FF challenge[8] 90 00 00: checks R1, answers with the external authentication. */
    private String externalAuth(Session session, byte[] plain) {
        if (session.challenge == null || plain.length != 26) return reply("01", "认证数据错误", null, null);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 2, 10), cardAuth(session.challenge))) {
            return reply("01", "卡片认证失败", null, null);
        }
        session.authenticated = true;
        byte[] cardChallenge = Arrays.copyOfRange(plain, 15, 23);
        return reply("00", "ok", null, NativeUtils.EncodeTea(frame(0xA3, 0x82, cardAuth(cardChallenge))));
    }

    /** BB kind 00, then the APDU 00 ins 00 00 0A 00 00 value[8], then an xor of all before. */
    private static byte[] frame(int kind, int ins, byte[] value) {
        byte[] f = new byte[19];
        f[0] = (byte) 0xBB;
        f[1] = (byte) kind;
        f[4] = (byte) ins;
        f[7] = 0x0A;
        System.arraycopy(value, 0, f, 10, 8);
        for (int i = 0; i < 18; i++) f[18] ^= f[i];
        return f;
    }

    /** BB BB len3 len4 len5 len6 s3 s4 s5 [s6] xor, not enciphered. */
    private boolean merged(Session session, byte[] d) {
        if (!session.authenticated || d == null || d.length < 11) return false;
        byte x = 0;
        for (int i = 0; i < d.length - 1; i++) x ^= d[i];
        if (x != d[d.length - 1]) return false;
        int at = 10;
        for (int sector = 3; sector <= 6; sector++) {
            int len = ((d[2 + (sector - 3) * 2] & 0xFF) << 8) | (d[3 + (sector - 3) * 2] & 0xFF);
            if (at + len > d.length - 1) return false;
            session.sectors[sector] = Arrays.copyOfRange(d, at, at + len);
            at += len;
        }
        return true;
    }

    /** The card as ResultSocketData, gzip text; a failure reply when the text block is missing or not an ID card. */
    private String result(Session session) throws IOException {
        byte[] text = session.sectors[4];
        if (!session.authenticated || text == null || text.length < 256) return reply("01", "证件数据不完整", null, null);
        String t = new String(text, 0, 256, StandardCharsets.UTF_16LE);
        // A SAM frame (dn4) carries any card type; the reader parses it
        if (!session.type.equals("dn4") && !t.substring(124, 125).trim().isEmpty()) return reply("01", "不支持的证件类型", null, null);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", "00");
        res.put("msg", "成功");
        if (session.type.equals("dn4")) {
            res.put("type", "IDEN");
            res.put("data", samFrame(text, session.sectors[5], session.sectors[6]));
            return gzip(res);
        }
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("name", t.substring(0, 15).trim());
        card.put("sex", t.substring(15, 16).equals("1") ? "男" : "女");
        int nation;
        try {
            nation = Integer.parseInt(t.substring(16, 18).trim());
        } catch (NumberFormatException e) {
            nation = 0;
        }
        card.put("nation", NationDeal.INSTANCE.decodeNation(nation));
        card.put("birthday", t.substring(18, 26).trim());
        card.put("address", t.substring(26, 61).trim());
        card.put("id", t.substring(61, 79).trim());
        card.put("issue", t.substring(79, 94).trim());
        card.put("startDate", t.substring(94, 102).trim());
        card.put("endDate", t.substring(102, 110).trim());
        byte[] wlt = session.sectors[5];
        if (wlt != null && session.type.startsWith("dn1")) card.put("image", wltToBmp(wlt));
        if (wlt != null && session.type.startsWith("dn2")) card.put("image", wlt);
        byte[] fp = session.sectors[6];
        if (fp != null && session.type.endsWith("Finger") && !allZero(fp)) card.put("fingerPrint", fp);
        res.put("idCard", card);
        return answer(session, res);
    }

    /** The result line: its gzip text, or in async mode the requestId under which the result service keeps it. */
    private String answer(Session session, Map<String, Object> res) throws IOException {
        if (!session.asyn) return gzip(res);
        String requestId = UUID.randomUUID().toString();
        asyncResults.accept(requestId, gson.toJson(res));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "00");
        m.put("msg", "成功");
        m.put("requestId", requestId);
        return gson.toJson(m);
    }

    private String gzip(Map<String, Object> res) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(gson.toJson(res).getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The card as a SAM answers it: AA AA AA 96 69 len 00 00 90 tlen plen [flen] text photo [fingerprint] xor. */
    public static byte[] samFrame(byte[] text, byte[] photo, byte[] fp) {
        byte[] wlt = photo == null ? new byte[0] : photo;
        boolean finger = fp != null && !allZero(fp);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(0);
        body.write(0x90);
        for (int len : finger ? new int[]{text.length, wlt.length, fp.length} : new int[]{text.length, wlt.length}) {
            body.write(len >> 8);
            body.write(len);
        }
        body.write(text, 0, text.length);
        body.write(wlt, 0, wlt.length);
        if (finger) body.write(fp, 0, fp.length);
        int len = body.size() + 1;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xAA);
        f.write(0xAA);
        f.write(0xAA);
        f.write(0x96);
        f.write(0x69);
        f.write(len >> 8);
        f.write(len);
        byte[] b = body.toByteArray();
        f.write(b, 0, b.length);
        byte x = 0;
        byte[] all = f.toByteArray();
        for (int i = 5; i < all.length; i++) x ^= all[i];
        f.write(x);
        return f.toByteArray();
    }

    private String reply(String code, String msg, String token, byte[] data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        if (token != null) m.put("token", token);
        if (data != null) m.put("data", data);
        return gson.toJson(m);
    }

    private static boolean allZero(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    /** The stand-in WLT decode of ImageUtil.getBitmap, as a 24-bit BMP: grey shades following the WLT bytes. */
    static byte[] wltToBmp(byte[] wlt) {
        int w = 102, h = 126, row = (w * 3 + 3) & ~3, size = 54 + row * h;
        byte[] b = new byte[size];
        b[0] = 'B';
        b[1] = 'M';
        le(b, 2, size);
        le(b, 10, 54);
        le(b, 14, 40);
        le(b, 18, w);
        le(b, 22, h);
        b[26] = 1;
        b[28] = 24;
        le(b, 34, row * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // BMP rows run bottom-up; pixel i of the picture takes WLT byte i.
                byte v = wlt[((h - 1 - y) * w + x) % wlt.length];
                int at = 54 + y * row + x * 3;
                b[at] = v;
                b[at + 1] = v;
                b[at + 2] = v;
            }
        }
        return b;
    }

    private static void le(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
