/*
 * Calls the DingTalk open API over HTTP through HttpUtils to fetch an access token, list
 * departments, page through a department's users, fetch one user, and turn a temporary login code
 * into user info. Tokens sit in the static map token, keyed by appKey concatenated with appSecret.
 * getToken fills that map, and each token-based query reads token.get(key) into its URL, so
 * getToken should run first for that pair. When a reply carries errcode 40014, the query calls
 * getToken once and repeats the same request. I/O errors are logged and reported as a null return.
 */
package com.mibetra.open.connector.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.response.OapiDepartmentListResponse;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserListResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DingRequestUtil {

    private static final Logger log =LoggerFactory.getLogger(DingRequestUtil.class);

    /**
     * Shared by every caller and thread. A later put for the same key replaces the older token.
     * The key is a plain concatenation, so ("ab", "c") and ("a", "bc") share the key "abc".
     */
    public static Map<String,String> token = new ConcurrentHashMap<>();

    public static Long TOKEN_ERROR_CODE = 40014L;

    public static int DING_SUCCESS = 0;
    public static int DING_CALLBACK_REGIST = 71006;
    /**
     * Boxed Integer so that equals can be used against the parsed errcode. equals is type-strict,
     * so it matches only when fastjson returned errcode as an Integer.
     */
    public static Integer TOKEN_ERROR_CODE_2 = 40014;
    public static int DING_TIME_OUT = 853002;

    /**
     * Returns the whole shared map, not the single token; callers read token.get(appKey +
     * appSecret). Returns null when there is no body (no response, or an IOException) or when
     * errcode is nonzero, and in those cases any earlier token for the pair stays in the map.
     */
    public static Map<String, String> getToken(String appKey, String appSecret) throws RuntimeException {
        String url = DingUrl.GET_TOKEN_URL + "?appkey=" + appKey + "&appsecret=" + appSecret;
        CloseableHttpResponse response = null;
        String entity = null;
        try {
            response = HttpUtils.httpGet(url);
            if (response != null) {
                entity = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            log.error("Error getting token", e);
        } finally {
            // Runs on every path, including when reading the body throws.
            HttpUtils.close(response);
        }

        log.info("getToken,appKey={},received={}", appKey, entity != null);
        if(Objects.isNull(entity)){
            log.warn("getProxyToken appKey或appSecret错误.appKey={}",appKey);
            return null;
        }

        JSONObject entityObject = JSONObject.parseObject(entity);
        // Reading errcode through toString and parseInt works whether fastjson parsed it as an
        // Integer or a Long.
        if(DING_SUCCESS != Integer.parseInt(entityObject.get("errcode").toString())){
            log.warn("getProxyToken appKey或appSecret错误.appKey={}",appKey);
            return null;
        }

        // Stored only after a zero errcode, so a failed refresh keeps the previous token.
        token.put(appKey+appSecret, entityObject.getString("access_token"));

        return token;
    }

    /**
     * https://oapi.dingtalk.com/department/list
     */
    public static List<OapiDepartmentListResponse.Department> queryDeptList(String appKey, String appSecret,String id) {
        String key = appKey+appSecret;
        String url = DingUrl.DEPT_LIST + "?access_token=" + token.get(key) + "&lang=zh_CN&fetch_child=true&id=" + id;
        CloseableHttpResponse response = null;
        String entity = null;
        try {
            response = HttpUtils.httpGet(url);
            if(response==null) return null;
            entity = EntityUtils.toString(response.getEntity(), "UTF-8");
            log.info("queryDeptList,entity={}", entity);

            JSONObject entityObject = JSONObject.parseObject(entity);

            if (TOKEN_ERROR_CODE_2.equals(entityObject.get("errcode"))) {
                // Closes the first response before the variable is overwritten, because finally
                // closes only the response held last.
                HttpUtils.close(response);
                DingRequestUtil.getToken(appKey, appSecret);
                url = DingUrl.DEPT_LIST + "?access_token=" + token.get(key) + "&lang=zh_CN&fetch_child=true&id=" + id;
                response = HttpUtils.httpGet(url);
                // If the repeated request gets no response, entityObject still holds the first
                // reply and is parsed below.
                if(response!=null){
                    entity = EntityUtils.toString(response.getEntity(), "UTF-8");
                    entityObject = JSONObject.parseObject(entity);
                }
            }
            log.info("DingRequestUtil.queryDeptList.id={},entityObject={}",id,entityObject);

            String result = entityObject.getString("department");

            // A department field that is null or "" gives null, not an empty list.
            if (StringUtils.isEmpty(result))
                return null;

            return JSONArray.parseArray(result, OapiDepartmentListResponse.Department.class);
        } catch (IOException e) {
            log.error("Error querying department list", e);
        } finally {
            HttpUtils.close(response);
        }
        return null;
    }

    /**
     * https://oapi.dingtalk.com/user/listbypage
     */
    public static List<OapiUserListResponse.Userlist> queryDeptUser(Long deptId, String appKey, String appSecret) {
        try {
        // This outer try catches any Exception, including a null-pointer or parse error on a page.
        // That makes the whole call return null and drops the pages already gathered. For example,
        // a reply without hasMore fails in the loop condition and ends up here.
        Long offset = 0L;
        // Asks for 100 users per page. The loop repeats while this page's parsed reply has
        // hasMore true; a page with no reply ends it.
        Long size = 100L;
        List<OapiUserListResponse.Userlist> list = new ArrayList<OapiUserListResponse.Userlist>();
        JSONObject jsonObject = null;
        String key = appKey+appSecret;

        do {
            String url = DingUrl.USER_LIST + "?access_token=" + token.get(key) + "&lang=zh_CN&department_id="
                    + deptId + "&offset=" + offset + "&size=" + size + "&order=entry_desc";
            CloseableHttpResponse response = null;
            String entity = null;
            // Reset on each pass so that a page with no response or an IOException leaves it null.
            // That stops the loop instead of reusing the previous page's hasMore.
            jsonObject = null;
            try {
                response = HttpUtils.httpGet(url);
                if (response != null) {
                    entity = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("queryDeptUser,entity={}", entity);
                    jsonObject = JSONObject.parseObject(entity);
                    if (TOKEN_ERROR_CODE_2.equals(jsonObject.get("errcode"))) {
                        // Closes the first response before the retry overwrites the variable;
                        // finally closes only the last one.
                        HttpUtils.close(response);
                        DingRequestUtil.getToken(appKey, appSecret);
                        url = DingUrl.USER_LIST + "?access_token=" + token.get(key)
                                + "&lang=zh_CN&department_id=" + deptId + "&offset=" + offset
                                + "&size=" + size + "&order=entry_desc";
                        response = HttpUtils.httpGet(url);
                        if (response != null) {
                            entity = EntityUtils.toString(response.getEntity(), "UTF-8");
                            jsonObject = JSONObject.parseObject(entity);
                        }
                    }

                    // Only pages with errcode 0 add users. A page with a nonzero errcode adds
                    // nothing, but the loop still reads its hasMore.
                    if(DING_SUCCESS == Integer.parseInt(jsonObject.get("errcode").toString())) {

                        String userResult = JSONArray.toJSONString(jsonObject.get("userlist"));

                        List<OapiUserListResponse.Userlist> userlists = JSONArray.parseArray(userResult,OapiUserListResponse.Userlist.class);

                            list.addAll(userlists);
                        }
                    }
                } catch (IOException e) {
                    log.error("Error querying department users", e);
                } finally {
                    HttpUtils.close(response);
                }
                // Advances on every pass, whether or not the page added users, so a failed page is
                // skipped rather than requested again.
                offset += size;
            } while (jsonObject != null && Boolean.parseBoolean(jsonObject.get("hasMore").toString()));
            return list;
        }catch (Exception e){
            log.warn("queryUserList failed",e);
        }
        return null;
    }

    /**
     * https://oapi.dingtalk.com/user/get
     */
    public static OapiUserGetResponse getUser(String appKey, String appSecret, String userId) {
        String key = appKey+appSecret;
        String url = DingUrl.GET_USER + "?access_token=" + token.get(key) + "&userid=" + userId;
        CloseableHttpResponse response = null;
        String entity = null;
        try {
            response = HttpUtils.httpGet(url);
            if(response==null) return null;
            entity = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject entityObject = JSONObject.parseObject(entity);
            if (TOKEN_ERROR_CODE_2.equals(entityObject.get("errcode"))) {
                // Releases the first response before the retry replaces it, for the same reason as
                // in the other queries.
                HttpUtils.close(response);
                DingRequestUtil.getToken(appKey, appSecret);
                url = DingUrl.GET_USER + "?access_token=" + token.get(key) + "&userid=" + userId;
                response = HttpUtils.httpGet(url);
                if(response!=null){
                    entity = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("getUser,entity={}", entity);
                    entityObject = JSONObject.parseObject(entity);
                }
            }

            if(DING_SUCCESS != Integer.parseInt(entityObject.get("errcode").toString())){
                return null;
            }
            // Turns the JSONObject back into text and binds it to the SDK response class, so the
            // fields come from the reply's top-level keys.
            return JSON.parseObject(entityObject.toString(), OapiUserGetResponse.class);
        } catch (IOException e) {
            log.error("Error getting user", e);
        } finally {
            HttpUtils.close(response);
        }
        return null;
    }

    /**
     * Signs the request with the redirect app's secret instead of a cached token, so this method
     * never touches the token map. It posts the temporary code as a JSON body and returns the
     * user_info value as text. Returns null when there is no response, when errcode is nonzero,
     * when user_info is missing, or on an IOException.
     */
    public static String getUserByCode(String redirectAppId,String redirectAppSecret,String code) {
        // Read once so that the same millisecond value feeds both the signature and the timestamp
        // parameter, and the two agree.
        Long timeStamp = new Date().getTime();
        String signatureValue = SignatureUtils.snsInfoSignature(redirectAppSecret, timeStamp);
        String snsInfoUrl = DingUrl.GET_USER_URL + "?accessKey=" + redirectAppId + "&timestamp=" + timeStamp + "&signature=" + signatureValue;
        Map<String, Object> argMap = new HashMap<String, Object>();
        argMap.put("tmp_auth_code", code);
        CloseableHttpResponse response = null;
        String entity = null;
        try {
            response = HttpUtils.httpPost(snsInfoUrl, new Gson().toJson(argMap), new HashMap<>());

            if (response == null) return null;
            entity = EntityUtils.toString(response.getEntity(), "UTF-8");
            log.info("DingRequestUtil.getUserByCode.redirectAppId={},entity={}",redirectAppId,entity);

            JSONObject entityObject = JSONObject.parseObject(entity);

            if(DING_SUCCESS != Integer.parseInt(entityObject.get("errcode").toString())){
                return null;
            }
            Object userInfo = entityObject.get("user_info");
            if(userInfo==null) return null;
            // user_info parses as a JSONObject, and its toString gives JSON text for the caller to
            // parse.
            return userInfo.toString();

        } catch (IOException e) {
            log.error("Error getting user by code", e);
        } finally {
            HttpUtils.close(response);
        }
        return null;
    }
}
