/*
 * Defines the named thread pools that services inject. Four of them share one helper that sets a
 * thread-name prefix, a core and maximum size and a queue of 500. The upload pool is a plain JDK
 * executor that Spring shuts down when the context closes.
 */
package com.tordetro.config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executors the gateway's services inject by name.
 */
@Configuration
public class ExecutorConfig {

	/** Also the default of @Async without a name, so scans run (and are interrupted) here. */
	@Bean(name = { "jobExecutor", "taskExecutor" })
	public ThreadPoolTaskExecutor jobExecutor() {
		return taskExecutor("job-", 4, 8);
	}

	@Bean(name = "websocketExecutor")
	public ThreadPoolTaskExecutor websocketExecutor() {
		return taskExecutor("websocket-", 4, 16);
	}

	@Bean(name = "workflowExecutor")
	public ThreadPoolTaskExecutor workflowExecutor() {
		return taskExecutor("workflow-", 4, 8);
	}

	@Bean(name = "actionExecutor")
	public ThreadPoolTaskExecutor actionExecutor() {
		return taskExecutor("action-", 4, 8);
	}

	@Bean(name = "s3UploadExecutor", destroyMethod = "shutdown")
	public ThreadPoolExecutor s3UploadExecutor() {
		// Core and maximum are both 4 and the queue is unbounded, so this pool never grows past
		// four threads and extra uploads wait in the queue.
		return new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	}

	private ThreadPoolTaskExecutor taskExecutor(String prefix, int coreSize, int maxSize) {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setThreadNamePrefix(prefix);
		executor.setCorePoolSize(coreSize);
		executor.setMaxPoolSize(maxSize);
		// A pool runs up to its core size, then queues up to 500 tasks, and adds threads toward
		// its maximum only once the queue is full; past that a submission is rejected. For the
		// websocket pool that means 4 threads, then 500 queued, then up to 16.
		executor.setQueueCapacity(500);
		return executor;
	}
}
