/*
 * Callback that, when such a bean exists, replaces the filter's own redirects on logout and on a
 * failed token check.
 */
package cn.lorbenia.client.sso.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

@Component
public interface LogoutSuccessHandler {

    /**
     * Owns the response; the filter returns right after the call.
     */
    void logout(HttpServletRequest request, HttpServletResponse response);
}
