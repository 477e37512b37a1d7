package com.tordetro.monitoring;

import com.tordetro.logger.CustomLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * In-memory status of each execution (type, status, last step, metadata); every change is logged.
 */
@Component
public class ExecutionTracker {

    private static final CustomLogger logger = CustomLogger.getLogger(ExecutionTracker.class);
    private final Map<String, Map<String, Object>> executions = new ConcurrentHashMap<>();

    public void startExecution(String executionId, String type, Map<String, Object> metadata) {
        Map<String, Object> status = new HashMap<>();
        status.put("type", type);
        status.put("status", "RUNNING");
        status.put("metadata", metadata);
        executions.put(executionId, status);
        logger.info("Execution {} of type {} started: {}", executionId, type, metadata);
    }

    public void updateProgress(String executionId, String step, Map<String, Object> metadata) {
        Map<String, Object> status = executions.computeIfAbsent(executionId, id -> new HashMap<>());
        status.put("step", step);
        if (metadata != null) {
            status.put("progress", metadata);
        }
        logger.info("Execution {} reached {}: {}", executionId, step, metadata);
    }

    public void completeExecution(String executionId) {
        executions.computeIfAbsent(executionId, id -> new HashMap<>()).put("status", "COMPLETED");
        logger.info("Execution {} completed", executionId);
    }

    public void failExecution(String executionId, Exception e) {
        Map<String, Object> status = executions.computeIfAbsent(executionId, id -> new HashMap<>());
        status.put("status", "FAILED");
        status.put("error", e.getMessage());
        logger.error("Execution {} failed: {}", executionId, e.getMessage(), e);
    }
}
