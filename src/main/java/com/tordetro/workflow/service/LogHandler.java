package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;

import org.json.simple.JSONObject;

/**
 * Sends a workflow's log lines to the UI over the websocket:
 * {"context":"workflow-log","source":"tordetroConnector","message":{execution_id, state_id, action_id, message, is_last_msg}}.
 * The UI takes a message with is_last_msg true as the end of the run.
 */
public class LogHandler {

    private static final CustomLogger logger = CustomLogger.getLogger(LogHandler.class);

    /** The state and action ids are the ones the data store's context holds. */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message) {
        sendLogMessageToUI(workflowDataStore, message, false, 0);
    }

    /** A last message is sent after a pause of timeDelay ms. */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message, boolean isLastMsg, int timeDelay) {
        Object stateId = workflowDataStore.getContext().get("state_id");
        Object actionId = workflowDataStore.getContext().get("action_id");
        if (isLastMsg) {
            try {
                Thread.sleep(timeDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sendMessage(workflowDataStore.findExecutionId(), stateId, actionId, message, isLastMsg);
    }

    public static void sendActionStartLogToUI(Workflow workflow, State state, Action action) {
        sendMessage(workflow.getWorkflowDataStore().findExecutionId(), state.getId(), action.getId(),
                String.format("Executing action '%s' of state '%s'.", actionName(action), state.getId()), false);
    }

    /**
     * The completion of the last action of a state leading to END is the run's last message.
     */
    public static void sendActionCompletionLogToUI(Workflow workflow, State state, Action action) {
        boolean isLastMsg = "END".equalsIgnoreCase(state.getNextState()) && state.getActions().stream()
                .allMatch(stateAction -> RefExecutionState.isCompleted(stateAction.getCurrentExecutionState()));
        sendMessage(workflow.getWorkflowDataStore().findExecutionId(), state.getId(), action.getId(),
                String.format("Action '%s' of state '%s' completed.", actionName(action), state.getId()), isLastMsg);
    }

    /** For a workflow refused before it is mapped: the execution id is read from its JSON. */
    public static void sendInvalidWFLogMessageToUI(JSONObject workflowJson, String message) {
        JSONObject context = JsonUtil.getSafeJsonObject(JsonUtil.getSafeJsonObject(workflowJson, "workflow_data_store"), "context");
        Object executionId = context != null ? context.get("execution_id") : null;
        sendMessage(executionId, null, null, message, true);
    }

    private static String actionName(Action action) {
        return action.getLabel() != null ? action.getLabel() : action.getId();
    }

    private static void sendMessage(Object executionId, Object stateId, Object actionId, String message, boolean isLastMsg) {
        JSONObject logMessage = new JSONObject();
        logMessage.put("execution_id", executionId);
        logMessage.put("state_id", stateId);
        logMessage.put("action_id", actionId);
        logMessage.put("message", message);
        logMessage.put("is_last_msg", isLastMsg);
        logger.info("Workflow log to UI:", message);
        APIGatewayWebsocketClient.sendReply("workflow-log", logMessage);
    }
}
