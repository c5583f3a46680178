/*
 * Lists the outcome codes, each with a numeric code, an English short message and a Chinese
 * description, which Result copies into its fields. SUCCESS is 0 and every other constant is
 * negative, grouped by range: -1 to -9 system, -101 parameters, -2xx configuration and sync, -3xx
 * DingTalk calls, -401 token, -6xx employee, -7xx org. getEnumsByErrorCode maps a number back to
 * its constant.
 */
package com.mibetra.open.connector.result;

public enum  ResultCode {
    /**
     * Result.isSuccess compares codes against this constant's 0, so no other constant may reuse 0.
     */
    SUCCESS(0,"success","成功"),
    // 系统原因

    SERVER_BUSY(-1,"server is busy","系统繁忙"),
    SYSTEM_ERROR(-2,"system error","系统错误"),
    NOT_APP_MANAGER(-3,"not app manager","用户不是应用管理员"),
    NOT_CLOUD_MANAGER(-4,"not cloud manager","Cloud用户名或密码不正确"),
    ENTERPRISE_NOT_BIND(-5,"the enterprise not bind","企业未绑定"),
    NOT_WHITE_USER(-6,"client ip not in white user list","调用方不在ip白名单内"),
    TOKEN_ERROR(-7,"token error","口令错误"),
    CLIENT_POST_FAILED(-8,"client post error","中转客户端post请求钉钉openapi失败"),
    CLIENT_GET_FAILED(-9,"client get error","中转客户端get请求钉钉openapi失败"),

    // 参数异常
    PARAMS_ERROR(-101,"params error","参数错误"),

    CONFIGURATION_NOT_EXIST(-201,"configuration not exist","对接配置不存在"),
    CONFIGURATION_ALREADY_EXIST(-202,"configuration already exist","对接配置已存在"),
    SYNC_TASK_ALREADY_RUNNING(-203,"sync task is already running","同步任务正在运行，请等待结果通知"),
    NOT_SUPPORT_MANUAL_SYNC(-204,"not support manual sync","不支持手动同步"),
    ALREADY_BIND_ACCOUNT(-206,"already bind account","已存在绑定账号"),
    NOT_BIND_EMP(-207,"emp not bind","员工未绑定"),

    //  钉钉接口异常
    CLOUD_HAS_CONNECTED(-300,"cloud has connected","已经有企业与该cloud已经建立连接"),
    DING_SERVER_EXCEPTION(-301,"dingding server exception","钉钉接口异常"),
    /**
     * The same errorMessage text is used by DING_CALL_BACK_URL_EXIST, so only the code and the
     * description tell these two apart.
     */
    DING_REGIST_FAILED(-304,"regist call back failed","注册回调业务接口失败"),
    DING_CONNECT_PARAM_ERROR(-305,"dingding params error","钉钉appKey或appSecret错误"),
    SAVE_ENTERPRISE_ERROR(-306,"save enterprise failed","保存企业映射关系失败"),
    DEPT_LIST_ERROR(-308,"query dingding dept list failed","查询钉钉部门列表失败"),
    INIT_DING_EMP(-310,"dingding employee is initing","正在初始化钉钉用户，请稍后"),
    GET_DING_EMP_FAILED(-312,"get dingding user failed","查询钉钉员工失败"),
    TO_USER_EMPTY(-314,"message receiver is empty","消息接收人员为空"),

    //token
    TOKEN_NOT_EXIST(-401,"token not exist","token不存在"),


    //职员
    EMP_HAS_BIND(-601,"employee has been binded","该纷享职员已被绑定"),
    FIELD_INIT_ERROR(-602,"bind field failed","字段初始化失败"),
    GET_FXEMP_FAILED(-603,"get fx employee failed","获取纷享职员信息失败"),
    CREATE_FXEMP_FAILED(-604,"create fx employee failed","创建纷享职员失败"),
    MODIFY_FXEMP_FAILED(-605,"modify fx employee failed","修改纷享职员失败"),
    STOP_FXEMP_FAILED(-606,"stop fx employee failed","停用纷享职员失败"),


    // Org
    GET_ORG_BY_OWNER_FAILED(-701,"get org by owner failed","根据负责人查询其一级部门失败"),


    //回调接口地址已经存在
    DING_CALL_BACK_URL_EXIST(-705,"regist call back failed","企业回调地址已经存在"),

    /**
     * This lone semicolon ends the constant list, so a new constant goes above it and the constant
     * before it needs a trailing comma.
     */
    ;

    /**
     * Fixed when each constant is built and never changed afterwards; the class has getters and no
     * setters.
     */
    private int errorCode;
    private String errorMessage;
    private String description;

    private ResultCode(int errorCode,String errorMessage,String description){
        this.errorCode=errorCode;
        this.errorMessage=errorMessage;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches. Every
     * code in the list is distinct, so at most one can match. A code that is not listed, such as
     * -100, returns null, so callers must check for null before calling a getter.
     */
    public static ResultCode getEnumsByErrorCode(int errorCode) {
        ResultCode[] resultCodesEnums = values();
        for(int i = 0; i < resultCodesEnums.length; i++) {
            if(resultCodesEnums[i].errorCode == errorCode)
                return resultCodesEnums[i];
        }
        return null;
    }

}
