package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the thread each running job started on. Cancellation is requested when that thread has
 * been interrupted (shutdown, restart), so checks made from other threads see it too.
 */
public class JobTracker {

    private static final CustomLogger logger = CustomLogger.getLogger(JobTracker.class);
    private static final Map<String, Thread> jobThreads = new ConcurrentHashMap<>();

    public static void registerJob(String jobId, String type) {
        jobThreads.put(jobId, Thread.currentThread());
        logger.info("Registered {} job {} on thread {}", type, jobId, Thread.currentThread().getName());
    }

    public static boolean isCancellationRequested(String jobId) {
        Thread thread = jobThreads.get(jobId);
        return thread != null && thread.isInterrupted();
    }

    public static void unregisterJob(String jobId) {
        jobThreads.remove(jobId);
        logger.info("Unregistered job {}", jobId);
    }
}
