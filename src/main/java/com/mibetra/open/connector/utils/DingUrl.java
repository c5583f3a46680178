package com.mibetra.open.connector.utils;

/**
 * DingTalk open API endpoints. Callers append a query string beginning with "?", so none of these
 * may carry one.
 */
public interface DingUrl {
    public static final String GET="GET";
    public static final String POST="POST";

    public static final String GET_TOKEN_URL = "https://oapi.dingtalk.com/gettoken";
    public static final String REGISTER_URL = "https://oapi.dingtalk.com/call_back/register_call_back";
    public static final String DEPT_LIST = "https://oapi.dingtalk.com/department/list";
    public static final String USER_LIST = "https://oapi.dingtalk.com/user/listbypage";
    public static final String GET_USER = "https://oapi.dingtalk.com/user/get";
    public static final String CORP_MESSAGE = "https://oapi.dingtalk.com/topapi/message/corpconversation/asyncsend_v2";
    public static final String GET_USER_URL ="https://oapi.dingtalk.com/sns/getuserinfo_bycode";
}
