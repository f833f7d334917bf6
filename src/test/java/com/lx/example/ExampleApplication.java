package com.lx.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example app: the library joins it from the classpath.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Lets the example run on its own, outside the tests.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
