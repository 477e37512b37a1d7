/*
 * Starts the gateway as a Spring Boot application with scheduling turned on, so @Scheduled methods
 * in the scanned components run.
 */
package com.tordetro;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class TordeTroApplication {

	public static void main(String[] args) {
		SpringApplication.run(TordeTroApplication.class, args);
	}
}
