/*
 * Runs a caller-supplied piece of code remotely on the output of the parent data processing. The
 * action posts a JSON body with "code" and "payload" to its url and stores the response as its
 * output. Any failure in that call is caught and reported through handleError, and the action
 * returns an empty string. saveActionResultsHandler runs afterwards and completes the action with
 * the output held in the data store, unless the action or its state errored.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.LogHandler;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.simple.JSONObject;

/**
 * Code run on the control plane: the data shaped by the output_mapping is posted with the code to
 * the action's url, and the answer is the action's output.
 */
public class LambdaCodeExecutionAction extends DataProcessorAction {

    private static final CustomLogger logger = CustomLogger.getLogger(LambdaCodeExecutionAction.class);

    @JsonProperty("url")
    private String url;

    @JsonProperty("code")
    private String code;

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        // The parent's processing comes first; its result becomes the payload, and an error there
        // ends the action before any request is made.
        String processedData = super.execute(workflow, state, sourceConfig, webhookPayload, tordeTroProperties);
        if (RefExecutionState.isErrored(this.getCurrentExecutionState())) {
            return processedData;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("payload", JsonUtil.parseToJsonOrReturn(processedData));
            String response = TLSHttpsRequestor.postJsonData(url, body.toJSONString(), tordeTroProperties);
            // A null reply or the literal text "error" counts as no answer, and the throw routes
            // it to the same error handling as any other failure.
            if (response == null || "error".equals(response)) {
                throw new Exception("No answer from " + url);
            }
            // The output path is set only when missing, so an action that already has one keeps
            // writing to the same file.
            if (this.getOutputFilePath() == null) {
                this.setOutputFilePath(workflow.generateBaseFilePath() + this.generateActionResultsFilePath(state));
            }
            saveOutput(workflow.getWorkflowDataStore(), response, workflow.getS3PreSignedURLInfo(), new LogFormat(), tordeTroProperties);
            return response;
        } catch (Exception e) {
            logger.error("Error while executing lambda code execution action", e);
            handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. %s",
                    this.getId(), state.getId(), e.getMessage()), false);
            // Failure yields an empty string rather than null; the errored state is what callers
            // check.
            return "";
        }
    }

    /** Completes the action and its state with the saved output, unless either errored. */
    public void saveActionResultsHandler(Workflow workflow, State state) {
        // Both the action and its state are checked, so an error recorded on the state alone also
        // blocks completion.
        if (RefExecutionState.isErrored(this.getCurrentExecutionState()) || RefExecutionState.isErrored(state.getCurrentExecutionState())) {
            logger.info("Lambda action", this.getId(), "errored; not completed.");
            return;
        }
        // The completion data is the entry under this action's id in the data store outputs, which
        // may be null if nothing was stored there.
        this.updateWorkflowForActionCompletion(workflow, state, workflow.getWorkflowDataStore().getOutputs().get(this.getId()),
                this.getOutputFilePath());
        LogHandler.sendActionCompletionLogToUI(workflow, state, this);
    }
}
