/*
 * Static helpers that read a named cookie from the request and add or expire cookies on the
 * response; both setCookie and deleteCookie use path "/", so deleteCookie removes what setCookie
 * wrote.
 */
package cn.lorbenia.client.sso.utils;

import cn.hutool.core.util.URLUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie读写工具
 */
public class CookiesUtil {

    private CookiesUtil() {
    }

    // 取cookie的值(已解码), 没有时返回null
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // The servlet API gives null rather than an empty array when the request has no cookies,
        // so this guard has to come before the loop.
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // The first cookie whose name matches wins. A null name throws NullPointerException
            // here.
            if (name.equals(cookie.getName())) {
                return URLUtil.decode(cookie.getValue());
            }
        }
        return null;
    }

    // maxAge<=0 时为浏览器会话cookie
    public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int maxAge, boolean isEncode) {
        // A null value becomes an empty string so the Cookie can still be built. With isEncode
        // set, encodeAll percent-encodes the value, and getCookieValue decodes it again on read.
        String cookieValue = value == null ? "" : value;
        Cookie cookie = new Cookie(name, isEncode ? URLUtil.encodeAll(cookieValue) : cookieValue);
        cookie.setPath("/");
        // For zero or negative maxAge no max age is set, so the servlet default of -1 stays and
        // the browser drops the cookie when it closes.
        if (maxAge > 0) {
            cookie.setMaxAge(maxAge);
        }
        response.addCookie(cookie);
    }

    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath("/");
        // Max age 0 tells the browser to drop the cookie at once; the path must be the same as
        // when the cookie was set.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }
}
