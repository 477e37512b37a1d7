/*
 * Answers an analytics-query message. It loads the stored connection config for the message's
 * source_id, merges it over the message, runs the query through a QueryExecutor and sends one
 * analytics-query reply over the websocket. The reply always carries query_id and execution_id,
 * plus either status success with the run's result or status failed with the error text.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs an analytics-query message's runQuery on its stored source and answers
 * {query_id, execution_id, status, result or error}.
 */
@Service
public class AnalyticsQueryExecutorService {

    private static final CustomLogger logger = CustomLogger.getLogger(AnalyticsQueryExecutorService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private DataSourceConnectionService dataSourceConnectionService;

    private final DataSourceFactory dataSourceFactory = new DataSourceFactory();

    /**
     * The message's keys (runQuery, query_id, limits ...) go to the query; the stored source
     * config's keys win over them, as for execute-command.
     */
    @SuppressWarnings("unchecked")
    public void executeAnalyticsQuery(JSONObject message) {
        Object sourceId = message.get("source_id");
        JSONObject response = new JSONObject();
        response.put("query_id", message.get("query_id"));
        response.put("execution_id", message.get("execution_id"));
        try {
            // A missing source_id and a stored config that cannot be read both end in the same
            // IllegalArgumentException and a failed reply.
            JSONObject sourceConfig = sourceId == null ? null : dataSourceConnectionService.getSourceConnectionConfig(String.valueOf(sourceId));
            if (sourceConfig == null) {
                throw new IllegalArgumentException("Unable to resolve connection config for source_id: " + sourceId);
            }
            // The message is copied first and the stored config is laid over it, so a key present
            // in both keeps the stored value; a url sent in the message, for example, is replaced
            // by the stored url.
            JSONObject queryConnection = new JSONObject(message);
            queryConnection.putAll(sourceConfig);
            // These keys are set last, so they override any key of the same name from the message
            // or the stored config.
            queryConnection.put("queryType", "analytics-query");
            queryConnection.put("queryId", message.get("query_id"));
            queryConnection.put("is_analytics_query", true);
            LogFormat logFormat = new LogFormat();
            // The log prefix takes execution_id and source_id from the merged object, so every
            // line logged for this query carries them.
            logFormat.setLogFormat("analytics-query", queryConnection);
            JSONObject queryResult = new QueryExecutor(dataSourceFactory, queryConnection, false, logFormat, tordeTroProperties).call();
            response.put("status", "success");
            response.put("result", QueryExecutor.getRunJson(queryResult));
        } catch (Exception e) {
            logger.error("Analytics query failed. Query id:", message.get("query_id"), e);
            response.put("status", "failed");
            response.put("error", e.getMessage());
        }
        // The reply is sent outside the try, so it goes out on success and on failure.
        APIGatewayWebsocketClient.sendReply("analytics-query", response);
    }
}
