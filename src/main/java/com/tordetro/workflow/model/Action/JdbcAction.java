/*
 * Turns the action's source config into the connection settings QueryExecutor reads, then adds the
 * query and any run settings found in the workflow context. It runs the query on the calling
 * thread. A failed run status is raised as an exception, so it goes through handleError like every
 * other failure and yields an empty output. On success the run JSON is returned as text.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Runs its query over JDBC on the action's source (the connection keys of its source config) and
 * gives the result rows as a JSON array.
 */
public class JdbcAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(JdbcAction.class);

    /** Settings of the run (set by the network analysis flow) passed on to the query when present. */
    private static final String[] CONTEXT_QUERY_SETTINGS = {"network_analysis_flow", "network_analysis_fetch_size", "timeout_sec", "resultLimit"};

    @JsonProperty("query")
    private String query;

    @JsonIgnore
    private DataSourceFactory dataSourceFactory;

    /**
     * The factory is not read from JSON, so it must be set before execute, which hands it to
     * QueryExecutor.
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload,
                          TordeTroProperties tordeTroProperties) throws Exception {
        logger.info("Executing JDBC action. Action id:", this.getId());
        try {
            // This is checked first because the mapper turns a null config into null, which the
            // puts below could not use.
            if (sourceConfig == null) {
                throw new IllegalStateException("No source configuration found for JDBC action " + this.getId());
            }
            JSONObject connectionInfo = JsonObjectMapperUtil.getJsonObjectFromObject(sourceConfig);
            // This is put after the conversion, so it replaces any source_id the config
            // serialised.
            connectionInfo.put("source_id", sourceConfig.findEffectiveSourceId());
            connectionInfo.put("queryType", "execute-sql-query");
            connectionInfo.put("runQuery", query);
            Map<String, Object> context = workflow.getWorkflowDataStore().getContext();
            for (String setting : CONTEXT_QUERY_SETTINGS) {
                // Settings that are absent or null in the context are skipped, so the converted
                // config keeps its own value for them, if any.
                if (context.get(setting) != null) {
                    connectionInfo.put(setting, context.get(setting));
                }
            }
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);

            JSONObject queryResult = new QueryExecutor(dataSourceFactory, connectionInfo, false, new LogFormat(), tordeTroProperties).call();
            // A failed run becomes an exception carrying the run's error text, so the catch below
            // reports it.
            if (!QueryExecutor.checkRunStatus(queryResult)) {
                throw new Exception(QueryExecutor.getRunError(queryResult));
            }
            return JSONValue.toJSONString(QueryExecutor.getRunJson(queryResult));
        } catch (Exception e) {
            logger.error("Error while executing JDBC action", e);
            handleError(workflow, state, String.format("Error: Execution of action '%s' for state '%s' failed. %s",
                    this.getId(), state.getId(), e.getMessage()), false);
            return "";
        }
    }
}
