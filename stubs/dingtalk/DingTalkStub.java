/*
 * Stand-in for the DingTalk open API, not DingTalk's own code: it serves the calls that
 * DingRequestUtil makes, working out each reply from a JSON data file (stubs/dingtalk.json) and
 * the request. Run: DingTalkStub <port> <data file>.
 */
package dingtalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers DingRequestUtil's calls from a JSON data object on one JDK HttpServer context. Every
 * reply is sent with HTTP status 200, and failures show only in errcode. Issued tokens are held in
 * a concurrent set and checked on every call except /gettoken and the sns login, which is checked
 * by signature.
 */
public class DingTalkStub {

    private final JSONObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private DingTalkStub(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), load(args[1]));
        System.out.println("DingTalk stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static JSONObject load(String file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /**
     * Serves data on 127.0.0.1; port 0 takes a free port, which getAddress() tells.
     */
    public static HttpServer start(int port, JSONObject data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DingTalkStub stub = new DingTalkStub(data);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        if ("/gettoken".equals(path)) {
            reply = token(query);
        } else if ("/sns/getuserinfo_bycode".equals(path)) {
            reply = userInfo(query, JSON.parseObject(exchange.getRequestBody(), JSONObject.class));
        } else if (!tokens.contains(query.get("access_token"))) {
            reply = error(40014, "invalid access_token");
        } else if ("/department/list".equals(path)) {
            JSONArray found = new JSONArray();
            addChildren(Long.parseLong(query.get("id")), "true".equals(query.get("fetch_child")), found);
            reply = ok().fluentPut("department", found);
        } else if ("/user/listbypage".equals(path)) {
            reply = userPage(query);
        } else if ("/user/get".equals(path)) {
            JSONObject user = find("users", "userid", query.get("userid"));
            reply = user == null ? error(60121, "user not found") : ok().fluentPutAll(user);
        } else {
            reply = error(404, "unknown path " + path);
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject token(Map<String, String> query) {
        JSONObject app = find("apps", "appkey", query.get("appkey"));
        if (app == null || !app.getString("appsecret").equals(query.get("appsecret"))) {
            return error(40089, "invalid appkey or appsecret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens stay valid for the life of the server. DingTalk's own expire after the 7200
        // seconds given in expires_in.
        tokens.add(token);
        return ok().fluentPut("access_token", token).fluentPut("expires_in", 7200);
    }

    /** Departments below parent: direct children, or all levels when all is true. */
    private void addChildren(long parent, boolean all, JSONArray found) {
        for (Object item : data.getJSONArray("departments")) {
            JSONObject dept = (JSONObject) item;
            if (dept.getLongValue("parentid") == parent) {
                found.add(dept);
                if (all) addChildren(dept.getLongValue("id"), true, found);
            }
        }
    }

    /** offset is the number of the first record, counted from 0. */
    private JSONObject userPage(Map<String, String> query) {
        Long deptId = Long.valueOf(query.get("department_id"));
        List<Object> users = new ArrayList<>();
        for (Object item : data.getJSONArray("users")) {
            if (((JSONObject) item).getJSONArray("department").toJavaList(Long.class).contains(deptId)) {
                users.add(item);
            }
        }
        int offset = Integer.parseInt(query.get("offset"));
        int end = offset + Integer.parseInt(query.get("size"));
        List<Object> page = users.subList(Math.min(offset, users.size()), Math.min(end, users.size()));
        return ok().fluentPut("userlist", page).fluentPut("hasMore", end < users.size());
    }

    private JSONObject userInfo(Map<String, String> query, JSONObject body) {
        JSONObject app = find("loginApps", "appId", query.get("accessKey"));
        if (app == null || !sign(app.getString("appSecret"), query.get("timestamp")).equals(query.get("signature"))) {
            return error(853001, "invalid signature");
        }
        JSONObject user = find("users", "userid", data.getJSONObject("codes").getString(body.getString("tmp_auth_code")));
        if (user == null) {
            return error(40078, "invalid tmp_auth_code");
        }
        return ok().fluentPut("user_info", new JSONObject().fluentPut("nick", user.get("name"))
                .fluentPut("openid", user.get("openid")).fluentPut("unionid", user.get("unionid")));
    }

    private static String sign(String secret, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject find(String list, String field, String value) {
        for (Object item : data.getJSONArray(list)) {
            if (((JSONObject) item).getString(field).equals(value)) return (JSONObject) item;
        }
        return null;
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("errcode", 0).fluentPut("errmsg", "ok");
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().fluentPut("errcode", code).fluentPut("errmsg", message);
    }
}
