// Stand-in for the HTTP services the SDK calls besides the decoding server, on 127.0.0.1 with a free port: GETs are
// files under a folder (the facsimile templates in templates/ beside this file, a firmware file); a multipart POST
// is a file upload (the log zip), kept with its fields; a JSON POST with "msgtype" is a DingTalk/WeCom webhook
// message; one with "requestId" asks for an async card result, answered as {code:200, data: gzip text} after its
// signature is checked; a path given to route() is answered by its handler (the decoding server's /yjm); any other
// POST is echoed back as JSON of its fields. Every POST is kept for the tests to look at.
package webserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallerex.jni.NativeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class WebServer {
    public static final File TEMPLATES = new File("stubs/webserver/templates");

    /** One POST as it came: its path, its body, and for a multipart one the parts by field name. */
    public static final class Post {
        public final String path;
        public final byte[] body;
        public final Map<String, byte[]> parts = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        Post(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Answers the body of a POST to a routed path. */
    public interface Handler {
        String answer(String body) throws IOException;
    }

    private final Gson gson = new Gson();
    private final File root;
    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, String> results = new ConcurrentHashMap<>();
    public final List<Post> posts = new CopyOnWriteArrayList<>();

    public WebServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** Keeps a card result (ResultSocketData JSON) under its requestId until it is asked for. */
    public void putResult(String requestId, String resultJson) {
        results.put(requestId, resultJson);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                File file = new File(root, path);
                boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                if (!inside || !file.isFile()) {
                    send(ex, 404, "not found");
                } else {
                    send(ex, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Post post = new Post(path, ex.getRequestBody().readAllBytes());
            posts.add(post);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (routes.containsKey(path)) {
                send(ex, 200, routes.get(path).answer(post.text()));
            } else if (type.startsWith("multipart/form-data")) {
                upload(post, type.substring(type.indexOf("boundary=") + 9));
                send(ex, 200, gson.toJson(Map.of("code", 200, "msg", "上传成功", "fileName", post.fileNames.get("file"))));
            } else if (type.startsWith("application/json")) {
                send(ex, 200, json(JsonParser.parseString(post.text()).getAsJsonObject()));
            } else {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String pair : post.text().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                send(ex, 200, gson.toJson(fields));
            }
        } catch (Exception e) {
            send(ex, 400, "bad request: " + e.getMessage());
        }
    }

    private String json(JsonObject req) throws IOException {
        if (req.has("msgtype")) {
            return gson.toJson(Map.of("errcode", 0, "errmsg", "ok"));
        }
        if (!req.has("requestId")) {
            return gson.toJson(req);
        }
        String key = appKeys.get(string(req, "appId"));
        if (key == null || !NativeUtils.sign(key, string(req, "timestamp")).equals(string(req, "sign"))) {
            return gson.toJson(Map.of("code", 401, "msg", "签名校验失败"));
        }
        String result = results.get(string(req, "requestId"));
        if (result == null) {
            return gson.toJson(Map.of("code", 404, "msg", "requestId不存在"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(result.getBytes(StandardCharsets.UTF_8));
        }
        return gson.toJson(Map.of("code", 200, "data", Base64.getEncoder().encodeToString(bytes.toByteArray())));
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Splits a multipart body at its boundary lines; each part is headers, a blank line, then its bytes. */
    private static void upload(Post post, String boundary) {
        byte[] body = post.body;
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length + 2;
            int next = indexOf(body, mark, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attribute(head, "name");
            post.parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            if (head.contains("filename=")) post.fileNames.put(name, attribute(head, "filename"));
            at = next;
        }
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"") + name.length() + 3;
        return head.substring(at, head.indexOf('"', at));
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
