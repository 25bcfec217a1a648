/*
 * Boots the log platform Spring Boot application and turns on Spring's scheduled-task support.
 */
package com.quanovio.logplatform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class LogPlatformApplication {
    public static void main(String[] args) {
        SpringApplication.run(LogPlatformApplication.class,args);
    }
}
