/*
 * Supplies a fallback LoginSuccessHandler bean, registered only when the context has no other
 * LoginSuccessHandler, so the SSO filter's required handler can be injected; an application's own
 * handler bean takes its place.
 */
package cn.lorbenia.client.sso.config;

import cn.lorbenia.client.sso.handler.LoginSuccessHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoginSuccessConfig {

    private static final Logger log = LoggerFactory.getLogger(LoginSuccessConfig.class);

    @Bean
    @ConditionalOnMissingBean(LoginSuccessHandler.class)
    public LoginSuccessHandler loginSuccessHandler() {
        // The body is empty: the filter calls this right after storing the token cookie, and then
        // redirects on its own.
        return new LoginSuccessHandler() {
            @Override
            public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response) {

            }
        };
    }
}
