package example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

// The library registers itself: every path is guarded by SSOClientFilter.
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // the user that the SSO server gave for the token
    @GetMapping("/hello")
    public Object hello(HttpServletRequest request) {
        // Null unless the filter has set it; the tests show that a request without a valid token
        // is redirected to sign-in and never gets here.
        return request.getAttribute("userInfo");
    }
}
