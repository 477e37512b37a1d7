package com.tordetro.workflow.model;

import com.tordetro.util.core.IdentifierUtils;
import com.tordetro.workflow.model.Action.Action;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The run's data: context (execution_id, the state and action being run, settings of the run),
 * the outputs of the actions by action id ("$$." params read them) and the extracted properties.
 * The actions of one state run in parallel and the workflow is saved while they write, so the
 * maps are concurrent; a null value is not stored.
 */
public class WorkflowDataStore {

    private final Map<String, Object> context = new ConcurrentHashMap<>();

    private final Map<String, Object> outputs = new ConcurrentHashMap<>();

    private final Map<String, Object> extractedProps = new ConcurrentHashMap<>();

    @JsonProperty("context")
    public Map<String, Object> getContext() {
        return context;
    }

    @JsonProperty("context")
    private void setContext(Map<String, Object> values) {
        putAllNonNull(context, values);
    }

    @JsonProperty("outputs")
    public Map<String, Object> getOutputs() {
        return outputs;
    }

    @JsonProperty("outputs")
    private void setOutputs(Map<String, Object> values) {
        putAllNonNull(outputs, values);
    }

    @JsonProperty("extracted_props")
    private Map<String, Object> getExtractedProps() {
        return extractedProps;
    }

    @JsonProperty("extracted_props")
    private void setExtractedProps(Map<String, Object> values) {
        putAllNonNull(extractedProps, values);
    }

    private static void putAllNonNull(Map<String, Object> target, Map<String, Object> values) {
        if (values != null) {
            values.forEach((key, value) -> {
                if (value != null) {
                    target.put(key, value);
                }
            });
        }
    }

    public void setOutput(String id, Object output) {
        if (output == null) {
            outputs.remove(id);
        } else {
            outputs.put(id, output);
        }
    }

    public void clearOutput(String id) {
        outputs.remove(id);
    }

    public void clearOutputs() {
        outputs.clear();
    }

    public void putExtractedProp(String alias, Object value) {
        extractedProps.put(alias, value);
    }

    /** The context's execution_id, null when absent. */
    public String findExecutionId() {
        Object executionId = context.get("execution_id");
        return executionId != null ? String.valueOf(executionId) : null;
    }

    /** Makes a new execution id, stores it as the context's execution_id and returns it. */
    public String generateContextExecutionId() {
        String executionId = IdentifierUtils.getUniqueId();
        context.put("execution_id", executionId);
        return executionId;
    }

    public void updateStateIdAndActionIdInContext(State state, Action action) {
        context.put("state_id", state.getId());
        context.put("action_id", action.getId());
    }
}
