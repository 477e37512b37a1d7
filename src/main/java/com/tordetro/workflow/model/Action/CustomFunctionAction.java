/*
 * Builds a request for the local python service from three parts: the action's code, its payload
 * resolved against the workflow's data, and the run's execution id. It posts the request and turns
 * the response into the action's output through WorkflowRequestHandler. The target URL is not read
 * from JSON and comes only from setPythonCodeExecutionApiUrl, which must run before execute. Any
 * failure is logged, reported through handleError and yields an empty output instead of an
 * exception.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.WorkflowRequestHandler;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Python code run by the local python service: its main(payload) gives the action's output.
 */
public class CustomFunctionAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(CustomFunctionAction.class);

    @JsonProperty("code")
    private String code;

    @JsonProperty("payload")
    private Map<String, Object> payload;

    @JsonIgnore
    private String pythonCodeExecutionApiUrl;

    public void setPythonCodeExecutionApiUrl(String pythonCodeExecutionApi, String pythonServicePort) {
        this.pythonCodeExecutionApiUrl = "http://127.0.0.1:" + pythonServicePort + pythonCodeExecutionApi;
    }

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        logger.info("Executing custom function action. Action id:", this.getId());
        try {
            // This runs first, so the context names this state and action while the payload is
            // resolved and the request is made.
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("payload", DynamicParamExtractor.resolveMap(payload, workflow));
            body.put("execution_id", workflow.getWorkflowDataStore().findExecutionId());
            // A longer timeout is capped at Integer.MAX_VALUE instead of wrapping to a negative
            // int, and the same value is passed for both timeout arguments.
            int timeoutMillis = (int) Math.min(findHttpTimeoutMillis(workflow), Integer.MAX_VALUE);
            HttpResponseData responseData = HttpRequestUtil.sendPostRequest(pythonCodeExecutionApiUrl, body.toJSONString(),
                    new HashMap<>(), timeoutMillis, timeoutMillis);
            return WorkflowRequestHandler.validateResponseData(workflow, state, this, responseData);
        } catch (Exception e) {
            logger.error("Error while executing custom function action", e);
            handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. %s",
                    this.getId(), state.getId(), e.getMessage()), false);
            return "";
        }
    }
}
