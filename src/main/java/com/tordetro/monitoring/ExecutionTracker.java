/*
 * Writes one log line for each point in an execution's life (started, step reached, completed,
 * failed), keyed by execution id. It keeps no state, so the calls need no particular order.
 */
package com.tordetro.monitoring;

import com.tordetro.logger.CustomLogger;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Logs each change of an execution's status (started, last step reached, completed, failed).
 */
@Component
public class ExecutionTracker {

    private static final CustomLogger logger = CustomLogger.getLogger(ExecutionTracker.class);

    public void startExecution(String executionId, String type, Map<String, Object> metadata) {
        logger.info("Execution {} of type {} started: {}", executionId, type, metadata);
    }

    public void updateProgress(String executionId, String step, Map<String, Object> metadata) {
        logger.info("Execution {} reached {}: {}", executionId, step, metadata);
    }

    public void completeExecution(String executionId) {
        logger.info("Execution {} completed", executionId);
    }

    public void failExecution(String executionId, Exception e) {
        // The exception is passed twice: its message fills the second placeholder, and the
        // exception itself becomes the logged Throwable and is left out of the text.
        logger.error("Execution {} failed: {}", executionId, e.getMessage(), e);
    }
}
