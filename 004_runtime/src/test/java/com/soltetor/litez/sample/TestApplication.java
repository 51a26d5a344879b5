package com.soltetor.litez.sample;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The tests' Spring Boot application: src/test/resources/application.properties holds its litez.* settings.
 */
@SpringBootApplication
public class TestApplication {
}
