/*
 * Starts a small Spring Boot app with the SSO client library on the classpath, points
 * sso.server.url at an in-process HTTP server, and drives the filter through MockMvc. The server
 * records each request URI in CALLS and answers from ANSWERS, so a test scripts the replies first,
 * sends a request, and may then check which calls were made. Both collections are static and
 * shared by the outer class and the nested classes; reset clears them before each test. Each
 * nested class adds its own property, so Spring builds a separate context for it.
 */
package app;

import cn.lorbenia.client.sso.config.LogoutSuccessHandler;
import cn.lorbenia.client.sso.handler.LoginSuccessHandler;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

// The library is reached only through spring.factories, as an application reaches it.
@SpringBootTest(classes = SSOClientFilterTest.App.class, properties = {"sso.client.system.code=demo", "sso.client.ignored=/favicon.ico"})
@AutoConfigureMockMvc
class SSOClientFilterTest {

    // The application under test serves only /hello, which echoes the userInfo request attribute
    // back as the response body.
    @SpringBootApplication
    @RestController
    static class App {
        @GetMapping("/hello")
        Object hello(HttpServletRequest request) {
            return request.getAttribute("userInfo");
        }

        /**
         * The setCookie test checks the X-Login header this handler sets, which shows that the
         * application's own handler ran on a request carrying the token parameter.
         */
        @Bean
        LoginSuccessHandler ownLoginSuccessHandler() {
            return (request, response) -> response.setHeader("X-Login", request.getParameter("token"));
        }

        /**
         * This bean is created only when test.logout-handler is set, which only OwnLogoutHandler
         * does; it writes the logoutRet attribute as the response body.
         */
        @Bean
        @ConditionalOnProperty("test.logout-handler")
        LogoutSuccessHandler logoutSuccessHandler() {
            return (request, response) -> {
                try {
                    response.getWriter().print(request.getAttribute("logoutRet"));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            };
        }
    }

    // A small SSO server: answers by request URI ("{}" when unset), "close" drops the connection.
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    // These are thread-safe collections because the HttpServer handler runs on the server's own
    // thread while the tests read and write them.
    static final List<String> CALLS = new CopyOnWriteArrayList<>();
    static final String SSO;

    static {
        try {
            // Port 0 lets the operating system pick a free port; the real port is read back after
            // start and kept in SSO.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // Keys are full request URIs including the query, as in
                // /auth/user/info/?token=good&systemCode=demo, so an answer matches only when the
                // client sends exactly those parameters in that order.
                String uri = exchange.getRequestURI().toString();
                CALLS.add(uri);
                // An unscripted URI gets "{}", a JSON object with no user in it; the tests treat
                // this as a rejected token, as with token=bad.
                String answer = ANSWERS.getOrDefault(uri, "{}");
                if (answer.equals("close")) {
                    // Closing without sending headers drops the connection, so the client's
                    // request fails; the second half of rejectedTokenIsDeletedAndSentToSignIn
                    // relies on this.
                    exchange.close();
                    return;
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            SSO = "http://localhost:" + server.getAddress().getPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final String SIGN_IN = "/auth/preLogin?setCookieURL=http://localhost:80/setCookie?systemCode=demo&redirect_url=";

    // The URL can only be registered once the static block has chosen a port, so it cannot be a
    // fixed entry in the @SpringBootTest properties.
    @DynamicPropertySource
    static void ssoServer(DynamicPropertyRegistry registry) {
        registry.add("sso.server.url", () -> SSO);
    }

    @Autowired
    MockMvc mvc;

    @BeforeEach
    void reset() {
        ANSWERS.clear();
        CALLS.clear();
    }

    // With no token cookie the filter redirects to sign-in. The target is the request's own URL
    // unless a redirect_url parameter is given, in which case that parameter replaces it.
    @Test
    void signInRedirectWithoutToken() throws Exception {
        mvc.perform(get("/hello"))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl(SSO + SIGN_IN + "http://localhost:80/hello"));
        mvc.perform(get("/hello").param("redirect_url", "http://app/home"))
                .andExpect(redirectedUrl(SSO + SIGN_IN + "http://app/home"));
    }

    @Test
    void setCookieStoresTokenCallsOwnHandlerAndRedirects() throws Exception {
        mvc.perform(get("/setCookie").param("token", "T").param("redirect_url", "http://localhost:80/home"))
                .andExpect(cookie().value("token", "T"))
                .andExpect(cookie().path("token", "/"))
                .andExpect(cookie().maxAge("token", -1))
                .andExpect(header().string("X-Login", "T"))
                .andExpect(redirectedUrl("http://localhost:80/home?token=T"));
        // another host is not sent to, nor handed the token
        mvc.perform(get("/setCookie").param("token", "T").param("redirect_url", "http://app/home"))
                .andExpect(status().isOk())
                .andExpect(redirectedUrl(null));
    }

    @Test
    void signedInRequestGetsUserInfo() throws Exception {
        ANSWERS.put("/auth/user/info/?token=good&systemCode=demo", "{\"username\":\"alice\"}");
        mvc.perform(get("/hello").cookie(new Cookie("token", "good")))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"username\":\"alice\"}"));
    }

    @Test
    void expiredTokenIsRefreshed() throws Exception {
        // This token's exp is one minute in the past. The test expects it to be exchanged through
        // /auth/refreshToken for "fresh", whose user info is then served and whose value is set
        // back as the token cookie.
        String expired = JWT.create().withExpiresAt(new Date(System.currentTimeMillis() - 60000)).sign(Algorithm.HMAC256("k"));
        ANSWERS.put("/auth/refreshToken?token=" + expired + "&systemCode=demo", "{\"code\":200,\"data\":\"fresh\"}");
        ANSWERS.put("/auth/user/info/?token=fresh&systemCode=demo", "{\"username\":\"bob\"}");
        mvc.perform(get("/hello").cookie(new Cookie("token", expired)))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"username\":\"bob\"}"))
                .andExpect(header().stringValues("Set-Cookie", hasItem("token=fresh; Path=/")));
    }

    @Test
    void rejectedTokenIsDeletedAndSentToSignIn() throws Exception {
        // token=bad has no scripted answer, so the server replies {}. The filter must then expire
        // the cookie (maxAge 0) and redirect to sign-in.
        mvc.perform(get("/hello").cookie(new Cookie("token", "bad")))
                .andExpect(cookie().maxAge("token", 0))
                .andExpect(redirectedUrl(SSO + SIGN_IN + "http://localhost:80/hello"));
        // the SSO server failing falls to the same path
        ANSWERS.put("/auth/user/info/?token=down&systemCode=demo", "close");
        mvc.perform(get("/hello").cookie(new Cookie("token", "down")))
                .andExpect(redirectedUrl(SSO + SIGN_IN + "http://localhost:80/hello"));
    }

    @Test
    void logoutSignsOutAndRedirects() throws Exception {
        mvc.perform(get("/logout").cookie(new Cookie("token", "good")))
                .andExpect(cookie().maxAge("token", 0))
                .andExpect(redirectedUrl(SSO + SIGN_IN + "http://localhost:80/"));
        // The logout call is checked through CALLS because the default {} answer leaves nothing to
        // see in the response.
        assertTrue(CALLS.contains("/auth/user/logout?token=good"));
    }

    @Test
    void ignoredPathSkipsTheFilter() throws Exception {
        // servletPath is set explicitly because MockMvc leaves it empty by default. The 404 from
        // the missing handler, together with the empty CALLS, shows the request passed through
        // without any SSO call.
        mvc.perform(get("/favicon.ico").servletPath("/favicon.ico")).andExpect(status().isNotFound());
        assertTrue(CALLS.isEmpty());
    }

    @Nested
    @TestPropertySource(properties = "p3.to.sso.url=http://p3/signin")
    class CompleteLogoutUrl {
        @Autowired
        MockMvc mvc;

        @Test
        void rejectedTokenGoesToCompleteLogoutUrl() throws Exception {
            // With p3.to.sso.url set, a rejected token is sent straight to that URL instead of to
            // the usual sign-in redirect.
            mvc.perform(get("/hello").cookie(new Cookie("token", "bad"))).andExpect(redirectedUrl("http://p3/signin"));
        }
    }

    @Nested
    @TestPropertySource(properties = "test.logout-handler=true")
    class OwnLogoutHandler {
        @Autowired
        MockMvc mvc;

        @Test
        void logoutHandlerReceivesLogoutRet() throws Exception {
            // This scripted reply is expected to reach the handler as the logoutRet attribute and
            // to be written out as the response body unchanged.
            ANSWERS.put("/auth/user/logout?token=good", "{\"code\":200}");
            mvc.perform(get("/logout").cookie(new Cookie("token", "good")))
                    .andExpect(cookie().maxAge("token", 0))
                    .andExpect(content().string("{\"code\":200}"));
        }
    }
}
