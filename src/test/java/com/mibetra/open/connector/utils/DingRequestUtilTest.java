/*
 * Class setup loads the JSON data and adds generated users to department 5. It starts DingTalkStub
 * on a free port and points DingRequestUtil at it through the dingtalk.url system property. All
 * tests share this one server and DingRequestUtil's static token map, which they read and
 * overwrite directly. The no-reply test puts its own handler on one path and removes it in a
 * finally block, so later tests get the normal replies again.
 */
package com.mibetra.open.connector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.response.OapiDepartmentListResponse;
import com.dingtalk.api.response.OapiUserListResponse;
import com.sun.net.httpserver.HttpServer;
import dingtalk.DingTalkStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs DingRequestUtil against the stand-in in stubs/, with the data in stubs/dingtalk.json.
 */
public class DingRequestUtilTest {

    private static final String APP_KEY = "dingexampleappkey";
    private static final String APP_SECRET = "example-app-secret";

    /**
     * Kept above the page size of 100 so department 5 cannot come back in one page; the count
     * checks compare against it.
     */
    private static final int BULK_USERS = 150;

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        JSONObject data = DingTalkStub.load("stubs/dingtalk.json");
        // Department 5 holds more users than one page of 100.
        for (int i = 0; i < BULK_USERS; i++) {
            data.getJSONArray("users").add(new JSONObject().fluentPut("userid", "bulk" + i)
                    .fluentPut("name", "Bulk " + i).fluentPut("department", Arrays.asList(5L)));
        }
        server = DingTalkStub.start(0, data);
        // The URL is built only after start because port 0 lets the server choose the port.
        System.setProperty("dingtalk.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void getTokenCachesOnlyARightPair() {
        // The returned map is the cache itself, keyed by appKey followed by appSecret.
        Map<String, String> tokens = DingRequestUtil.getToken(APP_KEY, APP_SECRET);
        assertNotNull(tokens.get(APP_KEY + APP_SECRET));

        // A copy taken before the bad call shows that a wrong secret gives null and adds or
        // replaces nothing in the cache.
        Map<String, String> before = new HashMap<>(DingRequestUtil.token);
        assertNull(DingRequestUtil.getToken(APP_KEY, "wrong-secret"));
        assertEquals(before, DingRequestUtil.token);
    }

    @Test
    public void queryDeptListFetchesChildrenOfChildren() {
        // Department 3 sits under 2, as the next test shows, so getting 3 from parent 1 proves the
        // call asks for every level, not just direct children.
        assertEquals(set(2L, 3L, 4L), ids(DingRequestUtil.queryDeptList(APP_KEY, APP_SECRET, "1")));
    }

    @Test
    public void staleTokenIsRefreshedOnce() {
        // The server never issued this token, so the first call fails with errcode 40014. A
        // correct list and a replaced cache entry show a new token was fetched and the call
        // retried.
        DingRequestUtil.token.put(APP_KEY + APP_SECRET, "stale-token");
        assertEquals(set(3L), ids(DingRequestUtil.queryDeptList(APP_KEY, APP_SECRET, "2")));
        assertNotEquals("stale-token", DingRequestUtil.token.get(APP_KEY + APP_SECRET));
    }

    @Test
    public void queryDeptUserReturnsEachUserOnceOverPages() {
        List<OapiUserListResponse.Userlist> users = DingRequestUtil.queryDeptUser(5L, APP_KEY, APP_SECRET);
        Set<String> userIds = new HashSet<>();
        users.forEach(user -> userIds.add(user.getUserid()));
        // The size alone could hide a lost user balanced by a duplicate. The set of ids catches
        // that.
        assertEquals(BULK_USERS, users.size());
        assertEquals(BULK_USERS, userIds.size());
    }

    /**
     * The timeout turns an endless retry of the unanswered page into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void queryDeptUserStopsWhenAPageGetsNoReply() {
        // The first page says hasMore; each later request is dropped with no reply.
        server.createContext("/user/listbypage", exchange -> {
            if (exchange.getRequestURI().getQuery().contains("&offset=0&")) {
                byte[] body = "{\"errcode\":0,\"userlist\":[{\"userid\":\"first\"}],\"hasMore\":true}"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Requests other than offset 0 are closed without sendResponseHeaders, so the client
            // sees the connection end with no HTTP response.
            exchange.close();
        });
        try {
            // The user from the answered page must be kept, not the whole result thrown away.
            assertEquals(1, DingRequestUtil.queryDeptUser(5L, APP_KEY, APP_SECRET).size());
        } finally {
            server.removeContext("/user/listbypage");
        }
    }

    @Test
    public void getUserFindsOnlyAKnownUser() {
        assertEquals("李四", DingRequestUtil.getUser(APP_KEY, APP_SECRET, "lisi").getName());
        // An unknown userid makes the server answer errcode 60121, which getUser turns into null.
        assertNull(DingRequestUtil.getUser(APP_KEY, APP_SECRET, "nobody"));
    }

    @Test
    public void getUserByCodeNeedsTheRightSecret() {
        // The result is the user_info JSON text. A wrong secret gives a different signature, the
        // server answers 853001, and the method returns null.
        String userInfo = DingRequestUtil.getUserByCode("dingoaexamplelogin", "example-login-secret", "example-login-code");
        assertEquals("union-zhangsan", JSON.parseObject(userInfo).getString("unionid"));
        assertNull(DingRequestUtil.getUserByCode("dingoaexamplelogin", "wrong-secret", "example-login-code"));
    }

    private static Set<Long> ids(List<OapiDepartmentListResponse.Department> departments) {
        Set<Long> ids = new HashSet<>();
        departments.forEach(dept -> ids.add(dept.getId()));
        return ids;
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
