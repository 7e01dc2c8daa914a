/*
 * Servlet filter that puts requests behind an SSO server. Paths matching the ignore patterns pass
 * straight through, /logout ends the session, /setCookie stores a token sent back by the server,
 * and any other request needs a token cookie or is redirected to the server's preLogin page. A
 * present token is checked against the server's user-info endpoint. On an empty reply, a token
 * whose JWT expiry has passed is refreshed once. If that also fails, control goes to a
 * LogoutSuccessHandler or a redirect. A successful check stores the user info as a request
 * attribute and continues the chain.
 */
package cn.lorbenia.client.sso.filter;

import cn.lorbenia.client.sso.config.IgnoreConfig;
import cn.lorbenia.client.sso.config.LogoutSuccessHandler;
import cn.lorbenia.client.sso.handler.LoginSuccessHandler;
import cn.lorbenia.client.sso.utils.CookiesUtil;
import cn.lorbenia.client.sso.utils.HttpUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

import static cn.lorbenia.client.sso.constants.SSOConstants.*;

@Component
public class SSOClientFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(SSOClientFilter.class);

    /**
     * Base URL of the SSO server; every server call and login redirect starts with it.
     */
    @Value("${sso.server.url}")
    private String ssoServerUrl;

    @Value("${sso.client.system.code}")
    private String clientSystemCode;

    /**
     * Appended to this host's origin in the default logout redirect; defaults to /.
     */
    @Value("${local.logout.suffix:/}")
    private String logoutSuffix;

    @Autowired
    private IgnoreConfig ignoreConfig;

    /**
     * Optional; when set and no logout handler exists, a failed token check redirects here instead
     * of to the login address.
     */
    @Value("${p3.to.sso.url:}")
    private String completeLogoutUrl;

    @Autowired
    private LoginSuccessHandler loginSuccessHandler;

    /**
     * Optional, so a null value makes the filter fall back to its own redirects.
     */
    @Autowired(required = false)
    private LogoutSuccessHandler logoutSuccessHandler;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        log.info("=====================doFilter==============================");
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String servletPath = request.getServletPath();
        // Splitting /app/page on / gives ["", "app", "page"], so index 1 is the first segment;
        // fromPath is only logged.
        String[] suffixPaths = servletPath.split("/");
        String fromPath = "";
        if (suffixPaths.length >= 2){
            fromPath = suffixPaths[1];
        }
        log.info("---------------------------------------path:{},fromPath:{}-------------------------", servletPath, fromPath);
        if (PatternMatchUtils.simpleMatch(ArrayUtil.toArray(ignoreConfig.getIgnored(), String.class), servletPath)){
            filterChain.doFilter(request, response);
            return;
        }
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        Integer serverPort = request.getServerPort();
        String requestURI = request.getRequestURI();
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(scheme).append(COLON).append(SLANTING_BAR).append(serverName).append(COLON).append(serverPort).append(requestURI);
        String url = urlBuilder.toString();
        String path = request.getContextPath();
        // url是当前请求的url
        String redirectURL = request.getParameter(REDIRECT_URL);
        // Without a redirect_url parameter, the user returns to the current URL after login.
        if (redirectURL == null){
            redirectURL = url;
        }
        StringBuilder ssoLoginAddr = new StringBuilder();
        ssoLoginAddr.append(ssoServerUrl).append(PRE_LOGIN).append(scheme).append(COLON).append(SLANTING_BAR).append(serverName).append(COLON).append(serverPort).append(path);
        String token = CookiesUtil.getCookieValue(request, TOKEN);
        log.info("uri================>{}", request.getRequestURI());
        log.info("path=================>{}", path);
        log.info("redirectURL=========>{}", redirectURL);
        log.info("token=========>{}", StrUtil.isNotBlank(token) ? "******" : token);
        // Completes the callback path that the server is sent back to after login.
        String cookieCode = SET_COOKIE_CODE.replace(SYSTEM_CODE + "Value", clientSystemCode);
        // Both special paths are compared with the full URI including the context path, so only
        // exact matches take these branches.
        if ((path + LOGOUT).equals(requestURI)){
            ssoLoginAddr.append(cookieCode);
            doLogout(ssoServerUrl, ssoLoginAddr.toString() ,token, request, response);
        }else if((path + SET_COOKIE_VALUE).equals(requestURI)){
            log.info("请求URI: " + requestURI);
            log.info("设置cookie");
            doSetCookie(redirectURL, request, response);
        }else {
            if (StrUtil.isBlank(token)){
                log.info("默认返回: " + token);
                ssoLoginAddr.append(cookieCode);
                // Final login address: preLogin URL, setCookie callback, then the return URL.
                String loginAddr = ssoLoginAddr.append(redirectURL).toString();
                response.sendRedirect(loginAddr);
                return;
            }else{
                log.info("获取到用户token");
                ssoLoginAddr.append(cookieCode);
                // The same login address serves as the fallback redirect if the token proves
                // invalid.
                doCheckUser(ssoServerUrl, ssoLoginAddr.append(redirectURL).toString(), token, request, response, filterChain);
            }
        }
    }

    @Override
    public void destroy() {

    }

    // 校验token获取用户信息，token过期时尝试刷新，失败则退出或跳转登录
    private void doCheckUser(String ssoServerUrl, String ssoUrl, String token, HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        log.info("ssoServerUrl: " + ssoServerUrl);
        // A null or empty map from the server counts as a rejected token.
        Map<String, Object> ret = HttpUtil.doPost(ssoServerUrl + USER_INFO + PARAMETER_TOKEN + token + "&systemCode=" + clientSystemCode, null, TIME_OUT);
        log.info("返回值: " + ret);
        if (ret == null || ret.isEmpty()){
            // The cookie is dropped first; a successful refresh writes the new token back below.
            CookiesUtil.deleteCookie(request, response, TOKEN);
            Date oldTokenExpiredDate = null;
            try {
                // JWT.decode reads the expiry claim without checking the signature. Only an
                // expired token is refreshed; an unexpired one the server rejected goes straight
                // to the logout path.
                DecodedJWT jwt = JWT.decode(token);
                oldTokenExpiredDate = jwt.getExpiresAt();
                if(oldTokenExpiredDate.before(new Date())) {// token已经过期
                    log.info("doCheckUser--Token已经过期进行刷新token");
                    String newToken = refreshToken(token);
                    if(newToken != null) {
                        // The result of this second query decides the check below.
                        ret = HttpUtil.doPost(ssoServerUrl + USER_INFO + PARAMETER_TOKEN + newToken + "&systemCode=" + clientSystemCode, null, TIME_OUT);
                        log.info("refreshToken设置cookie");
                        CookiesUtil.setCookie(request, response, TOKEN, newToken, COOKIE_MAXAGE, true);
                    }
                }
            }catch (JWTDecodeException e){
                e.printStackTrace();
                log.info("解析token失败");
            }
            if (ret == null || ret.isEmpty()){
                CookiesUtil.deleteCookie(request, response, TOKEN);
                // Order of fallbacks: custom logout handler, then the configured logout URL, then
                // the SSO login address.
                if (logoutSuccessHandler != null){
                    logoutSuccessHandler.logout(request, response);
                }else{
                    if (!StringUtils.isEmpty(completeLogoutUrl)){
                        response.sendRedirect(completeLogoutUrl);
                    }else{
                        response.sendRedirect(ssoUrl);
                    }
                }
                return;
            }
        }
        // Code after the filter reads the user-info map from this attribute.
        request.setAttribute(USERINFO, ret);
        filterChain.doFilter(request, response);
    }

    //刷新Token
    private String refreshToken(String token) {
        Map<String, Object> ret = null;
        try {
            // Asks the server to exchange the token; a non-null data entry is taken as the new
            // token.
            ret = HttpUtil.doPost(ssoServerUrl + REFRESH_TOKEN + PARAMETER_TOKEN + token + "&systemCode=" + clientSystemCode, null, TIME_OUT);
            log.info("返回值为空: {}", ret == null || ret.isEmpty());
            if(ret == null || ret.isEmpty()) {
                return null;
            }else if(ret.get("data") != null){//刷新token成功直接取data
                // A data value that is not a String throws here and is caught below, giving null.
                return (String)ret.get("data");

            }else {
                log.info("token刷新异常或已经过期不可以刷新");
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            log.info("刷新token异常");
            return null;
        }
    }

    private void doSetCookie(String redirectURL, HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("设置cookie");
        // Stores the token query parameter in the cookie that later requests are checked against.
        CookiesUtil.setCookie(request, response, TOKEN, request.getParameter(TOKEN), COOKIE_MAXAGE, true);
        loginSuccessHandler.onAuthenticationSuccess(request, response);
        // 只跳转回本系统, 不把token带到别的站点
        String origin = request.getScheme() + COLON + SLANTING_BAR + request.getServerName() + COLON + request.getServerPort() + "/";
        // With a missing or off-origin target, no redirect is sent and the response is left as the
        // handler made it.
        if (redirectURL != null && redirectURL.startsWith(origin)){
            response.sendRedirect(redirectURL + PARAMETER_TOKEN + request.getParameter(TOKEN));
            return;
        }
    }

    private void doLogout(String ssoServerUrl, String logoutUrl, String token, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The server reply is only logged and passed on, and local logout goes ahead even when it
        // is empty.
        Map<String, Object> logoutRet = HttpUtil.doPost(ssoServerUrl + SSO_LOGOUT + token, null, TIME_OUT);
        if (logoutRet == null || logoutRet.isEmpty()){
            log.warn("退出登录出错");
        }
        log.info("退出登录,返回信息: {}",logoutRet);
        CookiesUtil.deleteCookie(request, response, TOKEN);
        // A handler takes over fully and finds the server reply in the logoutRet attribute.
        if (logoutSuccessHandler != null){
            request.setAttribute(LOGOUT_RET, logoutRet);
            logoutSuccessHandler.logout(request, response);
            return;
        }
        StringBuilder finalLogoutUrl = new StringBuilder();
        finalLogoutUrl.append(logoutUrl)
                .append(request.getScheme()).append(COLON).append(SLANTING_BAR)
                .append(request.getServerName()).append(COLON)
                .append(request.getServerPort())
                .append(logoutSuffix);
        response.sendRedirect(finalLogoutUrl.toString());
    }
}
