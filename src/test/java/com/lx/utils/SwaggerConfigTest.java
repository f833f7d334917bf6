/*
 * Checks the springfox API docs under two profiles. The first test reads the docs from the shared
 * app without a token and expects the title, an optional firmId header parameter on GET /user and
 * an x-openapi extension; the second starts a separate app with profile prod and expects a 404 for
 * the same docs URL.
 */
package com.lx.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.example.ExampleAppTest;
import com.lx.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class SwaggerConfigTest extends ExampleAppTest {

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void devServesApiDocsWithoutLogin() throws Exception {
        // Passing null sends no Authorization header, so this also shows the docs need no login.
        JsonNode docs = new ObjectMapper().readTree(get("/v2/api-docs", null));
        assertThat(docs.at("/info/title").asText()).isEqualTo("security-example");
        // In a JSON Pointer ~1 stands for a slash, so this selects the first parameter of GET
        // /user.
        JsonNode header = docs.at("/paths/~1user/get/parameters/0");
        assertThat(header.get("name").asText()).isEqualTo("firmId");
        assertThat(header.get("in").asText()).isEqualTo("header");
        assertThat(header.get("required").asBoolean()).isFalse();
        assertThat(docs.has("x-openapi")).isTrue();
        // doc.html reads the groups here first.
        assertThat(get("/swagger-resources", null)).contains("/v2/api-docs");
    }

    @Test
    void outsideDevListsNoPaths() {
        // Port 0 takes a free port, so this app runs beside the shared server; try-with-resources
        // closes it when the test ends.
        try (ServletWebServerApplicationContext prod = (ServletWebServerApplicationContext) new SpringApplicationBuilder(ExampleApplication.class)
                .run("--server.port=0", "--spring.profiles.active=prod")) {
            // With the docket disabled springfox holds no documentation and answers 404.
            ResponseEntity<String> docs = new TestRestTemplate().getForEntity("http://localhost:" + prod.getWebServer().getPort() + "/v2/api-docs", String.class);
            assertThat(docs.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        } finally {
            // OS holds the last context started; point it back at the shared one.
            new OS().initialize(context);
        }
    }
}
