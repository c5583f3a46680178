package com.mibetra.open.connector.utils;

/**
 * DingTalk open API endpoints. Callers append a query string beginning with "?", so none of these
 * may carry one.
 */
public interface DingUrl {
    public static final String GET="GET";
    public static final String POST="POST";

    /**
     * Base address of the API, from the system property dingtalk.url. Read once, when the
     * endpoints below are first used.
     */
    public static final String BASE_URL = System.getProperty("dingtalk.url", "https://oapi.dingtalk.com");

    public static final String GET_TOKEN_URL = BASE_URL + "/gettoken";
    public static final String REGISTER_URL = BASE_URL + "/call_back/register_call_back";
    public static final String DEPT_LIST = BASE_URL + "/department/list";
    public static final String USER_LIST = BASE_URL + "/user/listbypage";
    public static final String GET_USER = BASE_URL + "/user/get";
    public static final String CORP_MESSAGE = BASE_URL + "/topapi/message/corpconversation/asyncsend_v2";
    public static final String GET_USER_URL = BASE_URL + "/sns/getuserinfo_bycode";
}
