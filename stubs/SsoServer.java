// A stand-in for the SSO server, not the server itself: the real sign-in service can't be had here.
// It answers only what SSOClientFilter calls, from the requests it gets and the tokens it has issued.
// Start: java stubs/SsoServer.java [port, default 8081] [token lifetime in seconds, default 1800]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SsoServer {
    private static final byte[] KEY = new SecureRandom().generateSeed(32);
    // each token issued, with its user and exp, until it is refreshed or signed out
    private static final Map<String, Issued> TOKENS = new ConcurrentHashMap<>();
    private static long lifetime;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        lifetime = args.length > 1 ? Long.parseLong(args[1]) : 1800;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SsoServer::handle);
        server.start();
        System.out.println("SSO stand-in on http://localhost:" + port + ", tokens live " + lifetime + "s");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String token = query.getOrDefault("token", "");
        switch (path) {
            case "/auth/preLogin":
                String name = query.getOrDefault("username", "").trim();
                if (name.isEmpty()) {
                    send(exchange, 200, "text/html", form(query));
                    return;
                }
                exchange.getResponseHeaders().set("Location", query.get("setCookieURL") + "&redirect_url="
                        + URLEncoder.encode(query.getOrDefault("redirect_url", ""), "UTF-8") + "&token=" + issue(name));
                send(exchange, 302, "text/plain", "");
                return;
            case "/auth/user/info/":
                Issued issued = TOKENS.get(token);
                boolean valid = issued != null && issued.exp() > System.currentTimeMillis() / 1000;
                send(exchange, 200, "application/json", valid ? "{\"username\":" + json(issued.user())
                        + ",\"systemCode\":" + json(query.getOrDefault("systemCode", "")) + "}" : "{}");
                return;
            case "/auth/refreshToken":
                Issued old = TOKENS.remove(token);
                send(exchange, 200, "application/json",
                        old != null ? "{\"code\":200,\"data\":\"" + issue(old.user()) + "\"}" : "{\"code\":-1}");
                return;
            case "/auth/user/logout":
                send(exchange, 200, "application/json", TOKENS.remove(token) != null ? "{\"code\":200}" : "{\"code\":-1}");
                return;
            default:
                send(exchange, 404, "text/plain", "not found");
        }
    }

    // HS256 JWT: sub is the user, exp is now plus the lifetime
    private static String issue(String user) {
        long exp = System.currentTimeMillis() / 1000 + lifetime;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":" + json(user) + ",\"exp\":" + exp + ",\"jti\":\"" + UUID.randomUUID() + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            String token = body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
            TOKENS.put(token, new Issued(user, exp));
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private record Issued(String user, long exp) {
    }

    private static String form(Map<String, String> query) {
        return "<html><body><h1>Sign in</h1><form action=\"/auth/preLogin\" method=\"get\">"
                + "<input type=\"hidden\" name=\"setCookieURL\" value=\"" + html(query.get("setCookieURL")) + "\">"
                + "<input type=\"hidden\" name=\"redirect_url\" value=\"" + html(query.get("redirect_url")) + "\">"
                + "User name: <input name=\"username\"> <button>Sign in</button></form></body></html>";
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
