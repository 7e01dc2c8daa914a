/*
 * Parameter names, the cookie name, SSO server path fragments and numbers that the client filter
 * joins into login, cookie-setting, user-info, refresh and logout URLs.
 */
package cn.lorbenia.client.sso.constants;

public class SSOConstants {
    //:和//
    public static final String SLANTING_BAR = "//";
    public static final String COLON = ":";
    //系統標識
    public static final String SYSTEM_CODE = "systemCode";
    //请求参数-重定向URL
    public static final String REDIRECT_URL = "redirect_url";
    //预登录设置cookie值
    public static final String PRE_LOGIN = "/auth/preLogin?setCookieURL=";

    public static final String SET_COOKIE = "/setCookie&redirect_url=";

    /**
     * The literal systemCodeValue is a placeholder: the filter replaces SYSTEM_CODE + "Value" with
     * the configured code, so code ABC gives /setCookie?systemCode=ABC&redirect_url=.
     */
    public static final String SET_COOKIE_CODE = "/setCookie?systemCode=systemCodeValue&redirect_url=";

    public static final String TOKEN = "token";
    //退出登录
    public static final String LOGOUT = "/logout";
    //设置cookie
    public static final String SET_COOKIE_VALUE = "/setCookie";

    public static final String SSO_LOGOUT = "/auth/user/logout?token=";
    //超时时间
    public static final int TIME_OUT = 4000;

    public static final String LOGOUT_SUCCESS = "/auth/success/logout";

    /**
     * Max age used whenever the filter sets the token cookie; its effect is decided by
     * CookiesUtil.setCookie.
     */
    public static final int COOKIE_MAXAGE = 0;

    /**
     * Opens a query string, after which the filter appends the token and then &systemCode=.
     */
    public static final String PARAMETER_TOKEN = "?token=";
    //获取用户信息
    public static final String USER_INFO = "/auth/user/info/";

    /**
     * Request attribute holding the user-info map for code behind the filter.
     */
    public static final String USERINFO = "userInfo";

    /**
     * Request attribute that carries the SSO logout reply to a LogoutSuccessHandler.
     */
    public static final String LOGOUT_RET = "logoutRet";

    public static final String REFRESH_TOKEN = "/auth/refreshToken";
    //刷新token成功
    public static final int REFRESH_TOKEN_SUCCESS = 200;
    //刷新token已经过期
    public static final int REFRESH_TOKEN_EXPIRE = -1;

}
