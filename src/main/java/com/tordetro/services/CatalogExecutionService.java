/*
 * Runs each catalog query listed in a scan's metadata against the scan's source and collects the
 * results in list order. For each entry it builds a fresh connection object from the scan's
 * connection_config, the entry itself and the scan's source fields. It then runs a QueryExecutor
 * on it synchronously, one entry after another.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Runs the catalog queries of a scan (queries_template.catalog) against the scan's source.
 */
@Service
public class CatalogExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(CatalogExecutionService.class);

    private final DataSourceFactory dataSourceFactory = new DataSourceFactory();

    /**
     * Each entry runs in turn with the scan's connection_config, source_type, source_id and
     * is_cdata_src. Failed queries come back with runStatus "-1" and their runError.
     */
    public JSONArray executeCatalogQueries(JSONObject scanSourceMetaData, LogFormat logFormat, TordeTroProperties tordeTroProperties) throws Exception {
        JSONArray catalogInfo = new JSONArray();
        JSONArray catalogQueries = JsonUtil.getSafeJsonArray(JsonUtil.getSafeJsonObject(scanSourceMetaData, "queries_template"), "catalog");
        for (Object catalogQuery : catalogQueries) {
            JSONObject connectionInfo = new JSONObject();
            // The config is copied into a new object for each entry, so keys added for one query
            // do not carry over to the next.
            JSONObject connectionConfig = JsonUtil.getSafeJsonObject(scanSourceMetaData, "connection_config");
            if (connectionConfig != null) {
                connectionInfo.putAll(connectionConfig);
            }
            // The order of the putAll calls sets precedence: entry keys override connection_config
            // keys, and the three scan fields set after them override both. An entry that is not
            // an object throws ClassCastException and stops the whole run.
            connectionInfo.putAll((JSONObject) catalogQuery);
            connectionInfo.put("source_type", scanSourceMetaData.get("source_type"));
            connectionInfo.put("source_id", scanSourceMetaData.get("source_id"));
            connectionInfo.put("is_cdata_src", scanSourceMetaData.get("is_cdata_src"));
            logger.info(logFormat.getFormattedLog(), "Running catalog query", connectionInfo.get("queryType"));
            QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, connectionInfo, true, logFormat, tordeTroProperties);
            catalogInfo.add(queryExecutor.call());
        }
        return catalogInfo;
    }
}
