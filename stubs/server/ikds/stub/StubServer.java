/*
 * STAND-IN for the app's server, which cannot be had here. Not the real server: a small working
 * replacement that answers the requests of Ikds.dispatch (POST /api, JSON with "action") from its
 * own data folder, and serves the files in that folder (the built-in playlist live.m3u, the EPG
 * epg.xml, whose {{today}} and {{tomorrow}} stand for those days, an update file) by GET.
 *
 * Data folder: server.json is the editable data (heartbeat reply, announcement, each user's pushed
 * playlists) and is read again on every request; state.json holds what the server keeps (accounts,
 * e-mail codes, tokens and the device of each account's latest login) and is written on change.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ikds.stub.StubServer
 *      [-Dexec.args="DATA_DIR PORT"]   (defaults: stubs/data 18780)
 */
package ikds.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

public class StubServer {

    public static final int DEFAULT_PORT = 18780;

    private final File dataDir;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(File dataDir, int port) throws IOException {
        return new StubServer(dataDir, port);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(dir, port);
        System.out.println("[stub-server] listening on http://127.0.0.1:" + port + " with data " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/api".equals(path)) {
                JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject reply;
                synchronized (this) {
                    reply = answer(req);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.startsWith("/") ? path.substring(1) : path;
            File f = new File(dataDir, name);
            if (name.isEmpty() || name.contains("..") || name.equals("state.json") || !f.isFile()) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            if (name.endsWith(".xml")) {
                // The guide file names its days as {{today}} and {{tomorrow}}, so it stays current.
                LocalDate today = LocalDate.now();
                body = new String(body, StandardCharsets.UTF_8)
                        .replace("{{today}}", today.format(DateTimeFormatter.BASIC_ISO_DATE))
                        .replace("{{tomorrow}}", today.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE))
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(ex, 200, name.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream", body);
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(JSONObject req) throws IOException, JSONException {
        JSONObject state = readJson("state.json");
        JSONObject accounts = child(state, "accounts");   // name -> {password, email}
        JSONObject codes = child(state, "codes");         // email -> code
        JSONObject tokens = child(state, "tokens");       // token -> {username, device_id}
        JSONObject latest = child(state, "latest");       // name -> token of the latest login
        String action = req.optString("action");
        JSONObject reply = new JSONObject();
        switch (action) {
            case "send_code": {
                String email = req.optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                System.out.println("[stub-server] mail to " + email + ": your code is " + code);
                save(state);
                return reply.put("success", true).put("message", "验证码已发送");
            }
            case "register": {
                String name = req.optString("username").trim();
                String email = req.optString("email").trim();
                if (name.isEmpty() || req.optString("password").isEmpty()) return fail("用户名和密码不能为空");
                if (accounts.has(name)) return fail("用户名已存在");
                if (!codes.has(email) || !codes.getString(email).equals(req.optString("code").trim())) {
                    return fail("验证码错误");
                }
                codes.remove(email);
                accounts.put(name, new JSONObject().put("password", req.optString("password")).put("email", email));
                return loginReply(state, name, req.optString("device_id"), "注册成功");
            }
            case "login": {
                String name = req.optString("username").trim();
                if (!accounts.has(name)) name = nameByEmail(accounts, name);
                JSONObject acc = name == null ? null : accounts.optJSONObject(name);
                if (acc == null || !acc.optString("password").equals(req.optString("password"))) {
                    return fail("用户名或密码错误");
                }
                return loginReply(state, name, req.optString("device_id"), "登录成功");
            }
            case "check_token": {
                JSONObject t = tokens.optJSONObject(req.optString("token"));
                if (t == null) return reply.put("valid", false);
                String name = t.getString("username");
                if (!req.optString("token").equals(latest.optString(name))) {
                    JSONObject now = tokens.optJSONObject(latest.optString(name));
                    boolean otherDevice = now != null && !now.optString("device_id").equals(t.optString("device_id"));
                    reply.put("valid", false);
                    if (otherDevice) reply.put("kicked", true).put("msg", "账号已在其他设备登录，请重新登录");
                    return reply;
                }
                return reply.put("valid", true).put("username", name);
            }
            case "heartbeat": {
                JSONObject hb = child(readJson("server.json"), "heartbeat");
                int latestCode = hb.optInt("latest_version_code", 0);
                reply.put("success", true)
                        .put("update_available", latestCode > req.optInt("version_code", 0))
                        .put("notify", hb.optJSONArray("notify") != null ? hb.getJSONArray("notify") : new JSONArray());
                for (String k : new String[]{"latest_version_code", "latest_version_name", "force_update",
                        "update_title", "update_content", "apk_url"}) {
                    if (hb.has(k)) reply.put(k, hb.get(k));
                }
                return reply;
            }
            case "playlists": {
                JSONObject t = tokens.optJSONObject(req.optString("token"));
                if (t == null || !req.optString("token").equals(latest.optString(t.getString("username")))) {
                    return fail("未登录或登录已失效");
                }
                JSONArray lists = child(readJson("server.json"), "playlists").optJSONArray(t.getString("username"));
                return reply.put("success", true).put("playlists", lists != null ? lists : new JSONArray());
            }
            case "announcement":
                return reply.put("success", true).put("content", readJson("server.json").optString("announcement", ""));
            default:
                return fail("未知请求: " + action);
        }
    }

    private JSONObject loginReply(JSONObject state, String name, String deviceId, String message)
            throws IOException, JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        child(state, "tokens").put(token.toString(), new JSONObject().put("username", name).put("device_id", deviceId));
        child(state, "latest").put(name, token.toString());
        save(state);
        return new JSONObject().put("success", true).put("message", message)
                .put("token", token.toString()).put("username", name);
    }

    private static String nameByEmail(JSONObject accounts, String email) throws JSONException {
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            String name = it.next();
            if (accounts.getJSONObject(name).optString("email").equalsIgnoreCase(email)) return name;
        }
        return null;
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        JSONObject c = parent.optJSONObject(key);
        if (c == null) {
            c = new JSONObject();
            parent.put(key, c);
        }
        return c;
    }

    private JSONObject readJson(String name) throws IOException, JSONException {
        File f = new File(dataDir, name);
        if (!f.isFile()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private void save(JSONObject state) throws IOException, JSONException {
        Files.write(new File(dataDir, "state.json").toPath(), state.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
        ex.close();
    }
}
