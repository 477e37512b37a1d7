package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.LogHandler;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A REST call whose result comes later: the called service posts a callback carrying the
 * tordetro_metadata sent with the request, and the control plane hands it to the gateway as a
 * "webhook" message, which resumes the workflow.
 */
public class WebhookAction extends RestAction {

    private static final CustomLogger logger = CustomLogger.getLogger(WebhookAction.class);

    /**
     * RestAction leaves an action with output_mapping or iterator_params PENDING after its
     * response; a webhook action is not PENDING until its request is sent and it waits.
     */
    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        String response = super.execute(workflow, state, sourceConfig, webhookPayload, tordeTroProperties);
        if (RefExecutionState.isPending(this.getCurrentExecutionState())) {
            this.setCurrentExecutionState(RefExecutionState.NOT_STARTED);
        }
        return response;
    }

    /** The request's payload, whether configured or mapped, carries tordetro_metadata. */
    @Override
    public Map<String, Object> generatePayload(Workflow workflow, State state) throws Exception {
        JSONObject tordetroMetadata = new JSONObject();
        tordetroMetadata.put("execution_id", workflow.getWorkflowDataStore().findExecutionId());
        tordetroMetadata.put("workflow_id", workflow.getWorkflowId());
        tordetroMetadata.put("state_id", state.getId());
        tordetroMetadata.put("action_id", this.getId());

        Map<String, Object> payload = super.generatePayload(workflow, state);
        payload.put("tordetro_metadata", tordetroMetadata);
        return payload;
    }

    /**
     * Just executed: the action, its state and the state machine become PENDING, so traversal
     * stops and a callback may resume it. PENDING: the callback payload completes the action.
     */
    public void saveActionResultsHandler(Workflow workflow, State state, String actionResults, String workflowStateGetUrlApi,
                                         TordeTroProperties tordeTroProperties) {
        if (RefExecutionState.isPending(this.getCurrentExecutionState())) {
            this.executeActionCompletionFlow(workflow, state, actionResults, tordeTroProperties);
        } else {
            logger.info("Webhook request sent for action", this.getId(), "- waiting for its callback.");
            workflow.getStateMachine().findState(state.getId()).updateStateMetadata(RefExecutionState.PENDING, "SUCCESS");
            this.updateActionMetadata(workflow.getWorkflowDataStore(), this.getOutputFilePath(), null, RefExecutionState.PENDING, "SUCCESS");
            workflow.getStateMachine().setCurrentExecutionState(RefExecutionState.PENDING);
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(),
                    String.format("Action '%s' of state '%s' is waiting for its webhook callback.", this.getId(), state.getId()));
        }
    }
}
