/*
 * Example: calls each job of DingRequestUtil in turn and prints what it returns. Run it with
 * -Ddingtalk.url pointing at the API, such as the stand-in in this folder.
 * Arguments: appKey appSecret deptId userId loginAppId loginAppSecret loginCode
 */
package dingtalk;

import com.alibaba.fastjson.JSON;
import com.mibetra.open.connector.utils.DingRequestUtil;

public class DingTalkExample {

    public static void main(String[] args) {
        String appKey = args[0], appSecret = args[1], deptId = args[2];
        System.out.println("token: " + DingRequestUtil.getToken(appKey, appSecret).get(appKey + appSecret));
        System.out.println("departments: " + JSON.toJSONString(DingRequestUtil.queryDeptList(appKey, appSecret, deptId)));
        System.out.println("users: " + JSON.toJSONString(DingRequestUtil.queryDeptUser(Long.valueOf(deptId), appKey, appSecret)));
        System.out.println("user: " + JSON.toJSONString(DingRequestUtil.getUser(appKey, appSecret, args[3])));
        System.out.println("user_info: " + DingRequestUtil.getUserByCode(args[4], args[5], args[6]));
    }
}
