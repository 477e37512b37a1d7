/*
 * Uses the source credentials kept on the gateway in two ways. getSourceConnectionConfig reads a
 * source's stored JSON file for other services. The connect paths open one JDBC connection through
 * the factory and close it again, to prove a config works or to wake a Databricks cluster.
 * testConnection wraps that in a reply of source_id, status and error sent over the websocket.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The operator keeps each source's credentials on the gateway, as {@code <sourceId>.json} in the
 * connections folder. Also answers test-connection messages.
 */
@Service
public class DataSourceConnectionService {

    private static final CustomLogger logger = CustomLogger.getLogger(DataSourceConnectionService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;

    private final DataSourceFactory dataSourceFactory = new DataSourceFactory();

    /**
     * A fresh object read from the stored file on each call, so callers may change it; null when
     * the file is missing or not a JSON object.
     */
    public JSONObject getSourceConnectionConfig(String sourceId) {
        // The file name is the source id plus .json inside the connections folder, so source s1
        // with folder ./connections reads ./connections/s1.json; the id is used as given.
        Path file = Paths.get(tordeTroProperties.getConnectionsFolder(), sourceId + ".json");
        if (!Files.isRegularFile(file)) {
            logger.warn("No stored connection config for source:", sourceId);
            return null;
        }
        try {
            // Any read or parse exception is logged and turned into null, the same result as a
            // missing file.
            return JsonUtil.parseToJsonObject(Files.readString(file));
        } catch (Exception e) {
            logger.error("Unable to read the stored connection config of source:", sourceId, e);
            return null;
        }
    }

    /**
     * Connecting once wakes the Databricks cluster before the scan's queries run.
     */
    public void connectWithNativeDatabricks(JSONObject connectionConfig, LogFormat logFormat) throws Exception {
        connectOnce(connectionConfig, logFormat);
        logger.info(logFormat.getFormattedLog(), "Connected to Databricks source", connectionConfig.get("source_id"));
    }

    private void connectOnce(JSONObject connectionConfig, LogFormat logFormat) throws Exception {
        DataSource dataSource = dataSourceFactory.getDataSource(ConnectionConfigFactory.createFromJson(connectionConfig), false, logFormat);
        // disconnect runs in finally, so the connection is closed even when connect throws;
        // disconnect returns at once when no connection was opened.
        try {
            dataSource.connect();
        } finally {
            dataSource.disconnect();
        }
    }

    /**
     * Connects with the message's connection_config and answers {source_id, status, error}.
     */
    @SuppressWarnings("unchecked")
    public void testConnection(JSONObject message) {
        // A connection_config that is absent or not a JSON object counts as missing, and the reply
        // reports failed.
        JSONObject connectionConfig = message.get("connection_config") instanceof JSONObject config ? config : null;
        // source_id is taken from the message first, then from inside connection_config, and
        // otherwise stays null in the reply.
        Object sourceId = message.get("source_id") != null ? message.get("source_id")
                : connectionConfig != null ? connectionConfig.get("source_id") : null;
        JSONObject response = new JSONObject();
        response.put("source_id", sourceId);
        try {
            if (connectionConfig == null) {
                throw new IllegalArgumentException("connection_config is required");
            }
            // A blank LogFormat means the connect log line has no job prefix.
            connectOnce(connectionConfig, new LogFormat());
            response.put("status", "success");
            response.put("error", null);
        } catch (Exception e) {
            logger.error("Test connection failed for source:", sourceId, e);
            response.put("status", "failed");
            response.put("error", e.getMessage());
        }
        // The reply is sent after the try, so every test-connection message gets one answer.
        APIGatewayWebsocketClient.sendReply("test-connection", response);
    }
}
