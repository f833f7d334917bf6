/*
 * Checks the interceptor's refusals through the example app; each comes back as a JSON Result with
 * its code: 20006 for a missing, unknown or expired token, 20003 for a user type that does not
 * match, 50008 for an IP outside the whitelist, 50006 past the call limit. Properties changed with
 * System.setProperty take effect on the next request, so each test clears them in finally to leave
 * the shared context as it found it.
 */
package com.lx.utils.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.lx.example.ExampleAppTest;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

class DefaultSecurityInterceptorTest extends ExampleAppTest {

    private static final String TOKEN_PAST = "{\"code\":20006,\"message\":\"token过期\"}";

    @Test
    void loginTokenGivesTheUserAndFirmId() {
        assertThat(get("/user", null)).isEqualTo(TOKEN_PAST);
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", login("u1", "user"));
        headers.set("firmId", "F1");
        assertThat(call(HttpMethod.GET, "/user", headers, null).getBody())
                .isEqualTo("{\"userInfo\":{\"userId\":\"u1\",\"userType\":\"user\"},\"firmId\":\"F1\"}");
    }

    @Test
    void tokenExpiresAfterTimeout() {
        // With 0 minutes expiresAt equals the creation time, and getUserInfo treats now >=
        // expiresAt as expired, so the token is dead at once; the property only matters while
        // createToken runs.
        System.setProperty("server.token.timeout.minutes", "0");
        String token;
        try {
            token = login("u2", "user");
        } finally {
            System.clearProperty("server.token.timeout.minutes");
        }
        assertThat(get("/user", token)).isEqualTo(TOKEN_PAST);
    }

    @Test
    void anonymousPassesOnlyWhereExempt() {
        assertThat(get("/user", "unknown-token")).isEqualTo(TOKEN_PAST);
        assertThat(get("/user", "0")).contains("\"userInfo\":null");
        assertThat(get("/internal", null)).isEqualTo("internal");
        System.setProperty("server.notAuth.url.pattern", "^/user$");
        try {
            assertThat(get("/user", null)).contains("\"userInfo\":null");
        } finally {
            System.clearProperty("server.notAuth.url.pattern");
        }
    }

    @Test
    void ipWhiteListRefusesOtherAddresses() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Forwarded-For", "10.1.2.3, 127.0.0.1");
        assertThat(call(HttpMethod.GET, "/internal", headers, null).getBody())
                .isEqualTo("{\"code\":50008,\"message\":\"调用IP异常:10.1.2.3\"}");
    }

    @Test
    void userTypeMustMatch() {
        assertThat(get("/admin", login("u3", "user"))).isEqualTo("{\"code\":20003,\"message\":\"权限不足\"}");
        assertThat(get("/admin", login("a1", "admin"))).isEqualTo("admin");
    }

    @Test
    void callNumberIsCountedPerUser() {
        // Random ids keep the count clean, since counters persist in the shared context. With 2/60
        // the first two calls are stored; the third finds 2 >= 2 within 60 s and is refused, while
        // a second user starts at zero.
        String first = login(UUID.randomUUID().toString(), "user");
        assertThat(get("/limited", first)).isEqualTo("limited");
        assertThat(get("/limited", first)).isEqualTo("limited");
        assertThat(get("/limited", first)).isEqualTo("{\"code\":50006,\"message\":\"调用次数超过限制:2/60\"}");
        assertThat(get("/limited", login(UUID.randomUUID().toString(), "user"))).isEqualTo("limited");
    }

    @Test
    void methodAuthOverridesClassAuth() {
        String guest = login("g1", "guest");
        assertThat(get("/user", guest)).contains("\"code\":20003");
        assertThat(get("/limited", guest)).isEqualTo("limited");
    }
}
