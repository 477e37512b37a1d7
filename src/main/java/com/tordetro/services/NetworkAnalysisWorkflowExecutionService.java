package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.workflow.service.WorkflowExecutionService;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts a network-analysis workflow: its JDBC actions read the network flags from the workflow's
 * context (workflow_data_store.context) and pass them to their queries.
 */
@Service
public class NetworkAnalysisWorkflowExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(NetworkAnalysisWorkflowExecutionService.class);

    private static final String[] NETWORK_ANALYSIS_KEYS = {"network_analysis_fetch_size", "timeout_sec", "resultLimit"};

    @Autowired
    private WorkflowExecutionService workflowExecutionService;

    /**
     * The message is the workflow; the fetch size, timeout and result limit given at its top level
     * are copied into its context beside network_analysis_flow.
     */
    @SuppressWarnings("unchecked")
    public void startNetworkAnalysis(JSONObject workflowJson) {
        JSONObject dataStore = (JSONObject) workflowJson.computeIfAbsent("workflow_data_store", key -> new JSONObject());
        JSONObject context = (JSONObject) dataStore.computeIfAbsent("context", key -> new JSONObject());
        context.put("network_analysis_flow", true);
        for (String key : NETWORK_ANALYSIS_KEYS) {
            if (workflowJson.get(key) != null) {
                context.put(key, workflowJson.get(key));
            }
        }
        logger.info("Starting network analysis workflow:", workflowJson.get("workflow_id"));
        workflowExecutionService.startExecution(workflowJson);
    }
}
