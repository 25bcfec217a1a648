package com.quanovio.logplatform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LogPlatformApplication {
    public static void main(String[] args) {
        SpringApplication.run(LogPlatformApplication.class,args);
    }
}
