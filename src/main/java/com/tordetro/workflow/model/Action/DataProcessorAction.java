/*
 * Records the current state and action in the workflow's context, then builds the output from the
 * output mappings alone, without any outside call. A failure is logged, reported through
 * handleError and gives an empty string, so execute does not throw for it.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;

import org.json.simple.JSONObject;

/**
 * Shapes the outputs of earlier actions into its own output with its output_mapping.
 */
public class DataProcessorAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(DataProcessorAction.class);

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        try {
            // This runs before mapping, so the context names this action while its mappings are
            // applied.
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
            return applyOutputMappings(workflow, 1);
        } catch (Exception e) {
            logger.error("Error while processing data of action", this.getId(), e);
            handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. %s",
                    this.getId(), state.getId(), e.getMessage()), false);
            return "";
        }
    }
}
