/*
 * Checks the servlet filter's CORS answers and, with server.encryptionAuthentication on, its
 * signed request bodies. A signed body holds timestamp, nonce, Base64 data and sign; sign is the
 * MD5 hex of data, nonce, timestamp and the token, sorted by key and joined as key=value with &,
 * the form LX.createLinkString builds. An accepted body reaches the controller as the decoded
 * data, and every signing refusal answers code 20001.
 */
package com.lx.utils.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.lx.example.ExampleAppTest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;

class SecurityFilterTest extends ExampleAppTest {

    @Test
    void preflightGets204WithCorsHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setOrigin("http://client.example");
        ResponseEntity<String> response = call(HttpMethod.OPTIONS, "/user", headers, null);
        // A preflight is answered with 204 and no body; the origin is echoed, credentials are
        // allowed and max-age is 86400 s, one day.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(response.getBody()).isNull();
        assertThat(response.getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://client.example");
        assertThat(response.getHeaders().getAccessControlAllowCredentials()).isTrue();
        assertThat(response.getHeaders().getAccessControlMaxAge()).isEqualTo(86400);
        assertThat(call(HttpMethod.GET, "/user", headers, null).getHeaders().getAccessControlAllowOrigin())
                .isEqualTo("http://client.example");
        // An origin outside server.cors.origin.pattern gets no credentials.
        headers.setOrigin("http://other.example");
        assertThat(call(HttpMethod.GET, "/user", headers, null).getHeaders().getAccessControlAllowCredentials()).isFalse();
    }

    @Nested
    class SignedBody {

        private String token;

        @BeforeEach
        void signingOn() {
            // Set before each test and cleared after it, so tests outside this class run with
            // signing off.
            System.setProperty("server.encryptionAuthentication", "true");
            // The login path matches server.notAuthAndEncryption.url.pattern, so it needs no signature.
            token = login("u1", "user");
        }

        @AfterEach
        void signingOff() {
            System.clearProperty("server.encryptionAuthentication");
        }

        private String post(long timestamp, String sign) {
            // The non-ASCII text checks that decoding keeps UTF-8.
            String data = Base64.getEncoder().encodeToString("{\"hello\":\"世界\"}".getBytes(StandardCharsets.UTF_8));
            if (sign == null) {
                // Keys in alphabetical order without sign, matching the sorted link string; the
                // token is signed though it travels only in the Authorization header.
                String link = "data=" + data + "&nonce=n1&timestamp=" + timestamp + "&token=" + token;
                sign = DigestUtils.md5DigestAsHex(link.getBytes(StandardCharsets.UTF_8));
            }
            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", token);
            headers.setContentType(MediaType.APPLICATION_JSON);
            String body = "{\"timestamp\":" + timestamp + ",\"nonce\":\"n1\",\"data\":\"" + data + "\",\"sign\":\"" + sign + "\"}";
            return call(HttpMethod.POST, "/echo", headers, body).getBody();
        }

        @Test
        void correctSignPassesTheDecodedData() {
            assertThat(post(System.currentTimeMillis(), null)).isEqualTo("{\"hello\":\"世界\"}");
        }

        @Test
        void wrongSignIsRefused() {
            assertThat(post(System.currentTimeMillis(), "0123456789abcdef"))
                    .isEqualTo("{\"code\":20001,\"message\":\"方法签名认证失败!\"}");
        }

        @Test
        void timestampOffByMoreThanFifteenMinutesIsRefused() {
            // 16 minutes behind and 17 ahead both fall outside the 15-minute window on either side
            // of the server clock.
            assertThat(post(System.currentTimeMillis() - 16 * 60 * 1000, null))
                    .isEqualTo("{\"code\":20001,\"message\":\"时间大于15分钟,不能调用接口\"}");
            assertThat(post(System.currentTimeMillis() + 17 * 60 * 1000, null))
                    .isEqualTo("{\"code\":20001,\"message\":\"时间大于15分钟,不能调用接口\"}");
        }

        @Test
        void replayedRequestIsRefused() {
            // Sending the identical request twice, with the same timestamp, nonce and sign, passes
            // once and is refused the second time.
            long timestamp = System.currentTimeMillis();
            assertThat(post(timestamp, null)).isEqualTo("{\"hello\":\"世界\"}");
            assertThat(post(timestamp, null)).isEqualTo("{\"code\":20001,\"message\":\"nonce不能重复使用!\"}");
        }
    }
}
