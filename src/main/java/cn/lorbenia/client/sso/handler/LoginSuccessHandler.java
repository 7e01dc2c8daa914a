package cn.lorbenia.client.sso.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 关于账户登录成功后的处理实现接口
 */
public interface LoginSuccessHandler {

    /**
     * 登录成功后的处理方法
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response);

}
