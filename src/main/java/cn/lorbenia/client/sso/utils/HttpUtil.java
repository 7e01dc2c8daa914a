/*
 * Wraps Hutool's POST so that a caller of doPost gets either a parsed JSON object or null, and is
 * never thrown an exception.
 */
package cn.lorbenia.client.sso.utils;

import cn.hutool.json.JSONUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求SSO服务端的HTTP工具
 */
public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    private HttpUtil() {
    }

    // POST请求, 返回JSON对象; 请求失败或返回的不是JSON对象时返回null
    public static Map<String, Object> doPost(String url, Map<String, Object> params, int timeout) {
        try {
            String body = cn.hutool.http.HttpUtil.post(url, params, timeout);
            // The body's shape is checked first, so a JSON array, plain text or an empty body is
            // logged and gives null instead of a parse error.
            if (JSONUtil.isTypeJSONObject(body)) {
                return JSONUtil.parseObj(body);
            }
            log.warn("SSO服务端返回的不是JSON对象: {}", body);
        } catch (Exception e) {
            log.warn("请求SSO服务端失败: {}", e.getMessage());
        }
        return null;
    }
}
