/*
 * Runs each scanned table's profile queries and uploads the table's JSON to S3. For every entry of
 * tablesProfile, in the map's iteration order, it first checks JobTracker for cancellation. It
 * then builds one connection map per profile template, runs each through QueryExecutor and
 * collects the results. Finally it writes the table to a local file and posts that file with the
 * scan's pre-signed POST. The one DataSourceFactory field is handed to every QueryExecutor this
 * instance builds.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.smartscan.SmartScanUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Profiles the tables of a scan and uploads each table's JSON (its catalog row, columns,
 * constraints and profile results) as ./scan_output/<execution_id>/<schema.table>_input.json.
 */
@Service
public class ProfileExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(ProfileExecutionService.class);

    private final DataSourceFactory dataSourceFactory = new DataSourceFactory();

    /**
     * Tables marked profiling_skipped are uploaded without profile queries. Stops between tables
     * once the job's cancellation is requested.
     */
    public void executeProfileQueries(JSONObject scanSourceMetaData, String jobId, JSONObject tablesProfile, LogFormat logFormat, TordeTroProperties tordeTroProperties) throws Exception {
        // String.valueOf turns a missing execution_id into the text "null", which then becomes the
        // folder name in every output path.
        String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
        JSONObject s3PreSignedURLInfo = JsonUtil.getSafeJsonObject(scanSourceMetaData, "s3_pre_signed_post_url");
        JSONArray profileQueries = JsonUtil.getSafeJsonArray(JsonUtil.getSafeJsonObject(scanSourceMetaData, "queries_template"), "profile");
        JSONObject connectionConfig = JsonUtil.getSafeJsonObject(scanSourceMetaData, "connection_config");

        for (Object key : tablesProfile.keySet()) {
            // Checked only between tables, so a table already being profiled is finished, written
            // and uploaded before the stop; no later table is uploaded.
            if (JobTracker.isCancellationRequested(jobId)) {
                logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, stopping profiling.", jobId);
                return;
            }
            JSONObject table = (JSONObject) tablesProfile.get(key);
            String schemaName = String.valueOf(table.get("table_schem"));
            String tableName = String.valueOf(table.get("table_name"));
            // Only a Boolean true skips profiling; the text "true" or a missing flag still runs
            // the queries.
            if (!Boolean.TRUE.equals(table.get("profiling_skipped"))) {
                JSONArray profile = new JSONArray();
                for (Object profileQuery : profileQueries) {
                    // A new map for each query, so keys from one template never carry into the
                    // next; template keys overwrite connection_config keys of the same name
                    // because they are put second.
                    JSONObject connectionInfo = new JSONObject();
                    if (connectionConfig != null) {
                        connectionInfo.putAll(connectionConfig);
                    }
                    connectionInfo.putAll((JSONObject) profileQuery);
                    // QueryExecutor needs a query type; profile entries may carry only a name.
                    connectionInfo.putIfAbsent("queryType", "PROFILE");
                    // Placeholders are replaced as plain text: schema sales and table orders turn
                    // "SELECT COUNT(*) FROM {table_schem}.{table_name}" into "SELECT COUNT(*) FROM
                    // sales.orders". A template without runQuery gets the text "null".
                    connectionInfo.put("runQuery", String.valueOf(connectionInfo.get("runQuery"))
                            .replace("{table_schem}", schemaName).replace("{table_name}", tableName));
                    // Put after the template, so the scan's source_type and source_id win over any
                    // value a template carries.
                    connectionInfo.put("source_type", scanSourceMetaData.get("source_type"));
                    connectionInfo.put("source_id", scanSourceMetaData.get("source_id"));
                    QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, connectionInfo, false, logFormat, tordeTroProperties);
                    profile.add(queryExecutor.call());
                }
                table.put("profile", profile);
            } else {
                logger.info(logFormat.getFormattedLog(), "Profiling skipped for table", key);
            }
            String tableNameWithSchema = SmartScanUtils.composeTableDisplayName(schemaName, tableName);
            String jsonFilePath = "./scan_output/" + executionId + "/" + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_input.json";
            FileUtil.writeJsonToFile(jsonFilePath, table);
            // The uploader logs a failed upload and does not throw, so the loop goes on to the
            // next table.
            MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
        }
    }
}
