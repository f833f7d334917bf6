/*
 * Base class of the integration tests: it starts the example app on a random port and offers
 * helpers that log in and send requests through TestRestTemplate, which already targets that port.
 * Test classes with this same setup reuse one cached context, so sessions and call counters carry
 * over between them.
 */
package com.lx.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The example app on a real embedded server, shared by the tests.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleAppTest {

    @Autowired
    protected TestRestTemplate rest;

    protected String login(String userId, String userType) {
        // Answers the raw token text that the login endpoint returns.
        return rest.postForObject("/login?userId={id}&userType={type}", null, String.class, userId, userType);
    }

    protected ResponseEntity<String> call(HttpMethod method, String path, HttpHeaders headers, String body) {
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    protected String get(String path, String authorization) {
        HttpHeaders headers = new HttpHeaders();
        // With null no Authorization header is sent at all, which is how the tests call
        // anonymously.
        if (authorization != null) {
            headers.set("Authorization", authorization);
        }
        return call(HttpMethod.GET, path, headers, null).getBody();
    }
}
