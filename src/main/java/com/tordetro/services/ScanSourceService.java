/*
 * Runs a scan job from start to finish. It fetches the job's requirements from the polling API and
 * downloads the scan-source metadata and any earlier scan metadata through presigned URLs. It then
 * runs catalog queries, narrows and merges their results into one JSON object per table, and
 * uploads catalog files, runs profiling or starts a lineage workflow according to the selected
 * scan options. Finally it posts the execution id and task token to the return-control endpoint.
 * executeScanJob drives the whole path, and the scan-source metadata JSONObject is the shared
 * state: it is mutated along the way (connection_config, existingScanMetaData, is_linage_scan) and
 * read by later steps. Every local file lands under ./scan_output/<executionId>/, while JobTracker
 * cancellation checks and ExecutionTracker progress calls run between the stages.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DatabricksSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.smartscan.SmartScanContext;
import com.tordetro.services.smartscan.SmartScanMetadataNormalizer;
import com.tordetro.services.smartscan.SmartScanUtils;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.SelfSignedHttps;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.AuthInfo;
import com.tordetro.workflow.model.S3PreSignedURLInfo;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.WorkflowExecutionService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose per-job data lives in method locals and in the metadata JSONObject
 * passed between methods, so concurrent jobs meet only in the injected beans, dataSourceFactory
 * and the static JobTracker registry.
 */
@Service
public class ScanSourceService {
    /**
     * Records the start, named progress steps and completion or failure of each execution, keyed
     * by the execution id read from the scan metadata.
     */
    @Autowired
    private ExecutionTracker executionTracker;

    private static final CustomLogger logger = CustomLogger.getLogger(ScanSourceService.class);
    /**
     * Fallback used by getCatalogBatchSize whenever catalog_batch_size is absent, blank, not a
     * number, of another type, or zero or less. Because that method therefore never returns less
     * than 1, the catalog-only flow started from executeScanJob always uploads in batches.
     */
    private static final int DEFAULT_CATALOG_BATCH_SIZE = 20;

    @Autowired
    private DataSourceConnectionService connectionService;

    @Autowired
    private WorkflowExecutionService workflowExecutionService;

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private CatalogExecutionService catalogExecutionService;

    @Autowired
    private ProfileExecutionService profileExecutionService;

    /**
     * Runs every upload task created by the catalog-only flows, both per-table and per-batch, so
     * its pool size bounds how many uploads run at once.
     */
    @Autowired
    @Qualifier("s3UploadExecutor")
    private ThreadPoolExecutor s3UploadExecutor;

    /**
     * Compared with isVersionNewerThan against "2.0.7" in executeScanJob; only a newer value makes
     * the job fetch the source's connection config from connectionService.
     */
    @Value("${saws.version}")
    private String sawsVersion;

    /**
     * Built once in init and used only by addAccessToken to obtain a Databricks data source.
     */
    private DataSourceFactory dataSourceFactory;

    /**
     * Runs once after dependency injection, before any job can reach addAccessToken.
     */
    @PostConstruct
    private void init() {
        dataSourceFactory = new DataSourceFactory();
    }

    /**
     * A value equal to "caSigned", ignoring case, makes getScanJobs use TLSHttpsRequestor; any
     * other value, including null, makes it use SelfSignedHttps.
     */
    @Value("${https.cert.type}")
    private String certType;


    @Async
    public void executeScanJob(String jobId, String apiKey, ExecutorService executorService) {
        LogFormat logFormat = new LogFormat();
        logger.debug("Executing Job : " + jobId);
        // Registration lets cancellation requests for this job id be seen by the
        // isCancellationRequested checks below; the finally block unregisters it on every exit.
        JobTracker.registerJob(jobId, "SCAN");
        long startTime = System.currentTimeMillis();
        // Stays null until the scan metadata has been parsed, so a failure before that point skips
        // failExecution.
        String executionId = null;

        try {

            JsonUtil jsonUtil = new JsonUtil();
            // Yields an empty string when the API answered with nothing, "error" or "Forbidden",
            // which sends control to the else branch that only logs.
            String scanRequirements = getScanJobMetadata(jobId, apiKey);
            if (StringUtils.isNotNullOrEmpty(scanRequirements)) {
                JSONObject scanRequirementsJson = jsonUtil.parseStringToJsonObject(scanRequirements);
                // String.valueOf turns a missing key into the text "null", which is then passed on
                // as a URL to the download call.
                String scanSourceMetadataUrl = String.valueOf(scanRequirementsJson.get("scan_source_metadata_url"));
                String existingScanMetadataUrl = String.valueOf(scanRequirementsJson.get("existing_scan_metadata_url"));

                String scanSourceMetaDataStr = TLSHttpsRequestor.downloadWithPresignedUrl(scanSourceMetadataUrl, tordeTroProperties);
                String existingScanMetaDataStr = TLSHttpsRequestor.downloadWithPresignedUrl(existingScanMetadataUrl, tordeTroProperties);

                JSONObject scanSourceMetaData = jsonUtil.parseStringToJsonObject(scanSourceMetaDataStr);
                // The normalized earlier-scan metadata is attached only when non-empty, so
                // smart-scan logic later finds no prior timestamps on a first scan.
                JSONObject normalizedExistingScanMetaData = SmartScanMetadataNormalizer.normalize(existingScanMetaDataStr);
                if (normalizedExistingScanMetaData != null && !normalizedExistingScanMetaData.isEmpty()) {
                    scanSourceMetaData.put("existingScanMetaData", normalizedExistingScanMetaData);
                }

                String sourceId = String.valueOf(scanSourceMetaData.get("source_id"));
                String sourceName = String.valueOf(scanSourceMetaData.get("sourceName"));
                executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
                // Kept as text; tablesProfileJSON compares it with "true" ignoring case, so a
                // missing key ("null") counts as false.
                String isCDataSrc = String.valueOf(scanSourceMetaData.get("is_cdata_src"));
                String scanType = String.valueOf(scanSourceMetaData.get("scan_type"));
                // A value that is present but not a JSON array throws ClassCastException here,
                // which the outer catch turns into a failed execution.
                JSONArray tableFilters = (JSONArray) scanSourceMetaData.get("table_names_filter");
                JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMetaData.get("s3_pre_signed_post_url");
                tableFilters = tableFilters == null ? new JSONArray() : tableFilters;
                // Example: "2.1.0" or "2.0.10" against "2.0.7" fetches the connection config,
                // while "2.0.7" or "2.0" does not, and then connection_config keeps whatever the
                // downloaded metadata held.
                if (isVersionNewerThan(sawsVersion, "2.0.7")) {
                    logger.info("Getting connection configs for source: " + sourceId);
                    JSONObject connectionConfig = connectionService.getSourceConnectionConfig(sourceId);
                    scanSourceMetaData.put("connection_config", connectionConfig);
                }
                // Built from the scan metadata after connection_config is attached, so every later
                // log line through getFormattedLog carries this scan's context.
                logFormat.setLogFormat("scan", scanSourceMetaData);

                logger.info(logFormat.getFormattedLog(), "***************** Processing on Gateway started for Execution id: " + executionId + "  ********************");

                // Start execution tracking
                Map<String, Object> execMetadata = new HashMap<>();
                execMetadata.put("jobId", jobId);
                execMetadata.put("scanType", scanType);
                execMetadata.put("sourceId", scanSourceMetaData.get("source_id"));
                execMetadata.put("sourceName", sourceName);
                executionTracker.startExecution(executionId, "SCAN", execMetadata);

                // Must run before the catalog step, because every file written later (catalog
                // JSON, table and batch files, error output, lineage workflow) goes into this
                // directory.
                createOutputDirectory(executionId, logFormat);
                executionTracker.updateProgress(executionId, "output_directory_created", null);

                // A cancellation return skips returnControlToStepFunction and completeExecution;
                // only the finally block still runs.
                if (JobTracker.isCancellationRequested(jobId)) {
                    logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled before catalog execution.", jobId);
                    return;
                }

                // Runs the source-specific pre-execution call (crawler wait or Databricks connect)
                // before the catalog queries themselves.
                JSONArray catalogInfo = executeCatalogQueries(scanSourceMetaData, jobId, logFormat);
                executionTracker.updateProgress(executionId, "catalog_queries_executed",
                        Collections.singletonMap("catalogInfoSize", catalogInfo != null ? catalogInfo.size() : 0));

                if (JobTracker.isCancellationRequested(jobId)) {
                    logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled after catalog execution.", jobId);
                    return;
                }
                // Narrows TBLS_META rows to the schemas listed in connection_config.schema_names,
                // if that key exists.
                JSONArray modifiedCatalogInfo = getFilteredCatalogInfo(catalogInfo, scanSourceMetaData, scanType, tableFilters, logFormat);
                // Collapses the per-query results into one object keyed by query type, such as
                // TBLS_META and COLS_META, plus Error when any query failed.
                JSONObject catalogResults = convertArrayToObject(modifiedCatalogInfo, logFormat);

                // Both table and column metadata are required to build the table profile. When
                // either is missing and no Error key exists, nothing is uploaded and the job still
                // returns control below.
                if (catalogResults.containsKey("COLS_META") && catalogResults.containsKey("TBLS_META")) {

                    // Step 1. Accumulate Column and Table metadata.
                    JSONObject tablesProfile = tablesProfileJSON(catalogResults, isCDataSrc, scanSourceMetaData, logFormat);
                    logger.info(logFormat.getFormattedLog(), "Total number of tables found for execution_id: " + executionId + " = " + tablesProfile.size());
                    // Read once here and used only by the catalog-only flow.
                    int catalogBatchSize = getCatalogBatchSize(scanSourceMetaData);

                    // Determine execution flow based on scan options
                    JSONArray optionsIncluded = (JSONArray) scanSourceMetaData.get("scan_options_included");
                    // A missing option list leaves all three flags false, so only the catalog
                    // files saved while building tablesProfile are produced.
                    boolean isCatalogSelected = optionsIncluded != null && optionsIncluded.contains("CTG");
                    boolean isProfilingSelected = optionsIncluded != null && optionsIncluded.contains("PRF");
                    boolean isLineageSelected = optionsIncluded != null && optionsIncluded.contains("LIN");

                    // Step 2: Execute flows based on selected options
                    // Flow A: Catalog-only (when only CTG selected)
                    if (isCatalogSelected && !isProfilingSelected) {
                        if (JobTracker.isCancellationRequested(jobId)) {
                            logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping catalog-only flow.", jobId);
                            return;
                        }
                        executionTracker.updateProgress(executionId, "catalog_only_flow_started",
                                Collections.singletonMap("tableCount", tablesProfile.size()));
                        executeCatalogOnlyFlow(tablesProfile, executionId, s3PreSignedURLInfo, logFormat, jobId, catalogBatchSize);
                        executionTracker.updateProgress(executionId, "catalog_only_flow_completed", null);
                    }
                    // With both catalog and profiling selected, the per-table catalog upload is
                    // left to the profiling service, so only this log line runs here.
                    if (isCatalogSelected && isProfilingSelected) {
                        logger.info(logFormat.getFormattedLog(), "Catalog table metadata upload deferred to profiling completion for each table.");
                    }

                    // Step 3: Execute profiling (works independently of catalog flow)
                    if (isProfilingSelected) {
                        if (JobTracker.isCancellationRequested(jobId)) {
                            logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping profile execution.", jobId);
                            return;
                        }
                        Map<String, Object> profileMetadata = new HashMap<>();
                        profileMetadata.put("tableCount", tablesProfile.size());
                        executionTracker.updateProgress(executionId, "profile_execution_started", profileMetadata);
                        // The profiling service receives tablesProfile, including each table's
                        // profiling_skipped flag set while it was built.
                        executeProfileQueries(scanSourceMetaData, jobId, tablesProfile, executorService, logFormat);
                        executionTracker.updateProgress(executionId, "profile_execution_completed", null);
                    }
                    // Step 4: Execute lineage workflow
                    if (isLineageSelected) {
                        // Sets is_linage_scan in the metadata, which returnControlToStepFunction
                        // reads, so this call must come before returning control.
                        executeLineageWorkflow(scanSourceMetaData);
                    }

                } else if (catalogResults.containsKey("Error")) {
                    // The query error text is copied into error_msg and the object is written as
                    // error_output.json. The execution id ties the error file to this run.
                    catalogResults.put("is_errored", true);
                    catalogResults.put("error_msg", String.valueOf(catalogResults.get("Error")));
                    catalogResults.put("error_type", "catalog");
                    catalogResults.put("execution_id", executionId);
                    loadScanErrorsToS3(catalogResults, scanSourceMetaData, logFormat);
                }

                // Stays empty unless the service runs as a cloud deployment, and is sent as
                // task_id in the return-control payload.
                String taskId = "";

                // Only CSaws will have task-level info; otherwise set empty string
                if (tordeTroProperties.isCloudSaws()) {
                    TaskMetadataService taskMetadataService = new TaskMetadataService();
                    taskId = taskMetadataService.taskId;
                }
                // Reached after the normal flows and after the catalog-error path alike. A failed
                // upload call or an interrupted sleep throws into the catch below, so
                // completeExecution is skipped.
                returnControlToStepFunction(scanSourceMetaData, apiKey, taskId);

                long endTime = System.currentTimeMillis();
                // Milliseconds are divided by 1000f to give seconds, so a run of 12500 ms logs
                // 12.5.
                float executionTime = (endTime - startTime) / 1000f;
                logger.info(logFormat.getFormattedLog(), "Total Execution Time for Execution Id : " + executionId + " is : " + executionTime);

                logger.info(logFormat.getFormattedLog(), "***************** Processing on Gateway completed for Execution id: " + executionId + " ********************");
                
                // Complete execution tracking
                executionTracker.completeExecution(executionId);

            } else {
                logger.error(logFormat.getFormattedLog(), "Scan source metadata is null");
            }
        } catch (Exception e) {
            // Any exception in the whole job lands here, including ones thrown by
            // returnControlToStepFunction, and the job then ends without returning control.
            logger.error(logFormat.getFormattedLog(), "Error ", e);
            // Fail execution tracking
            if (executionId != null) {
                executionTracker.failExecution(executionId, e);
            }
        } finally {
            // Reset on every exit path, including the cancellation returns and the exception path,
            // before the job is unregistered.
            System.setProperty("IsJobRunning", "false");
            JobTracker.unregisterJob(jobId);
        }

    }

    /**
     * Uploads catalog metadata for the catalog-only option: one file per table when
     * catalogBatchSize is zero or less, otherwise grouped files via executeCatalogBatchUploads. An
     * empty or null profile uploads nothing.
     */
    private void executeCatalogOnlyFlow(JSONObject tablesProfile,
                                        String executionId,
                                        JSONObject s3PreSignedURLInfo,
                                        LogFormat logFormat,
                                        String jobId,
                                        int catalogBatchSize) {
        if (tablesProfile == null || tablesProfile.isEmpty()) {
            return;
        }

        // When called from executeScanJob the size comes from getCatalogBatchSize, which is always
        // at least 1, so this branch is taken there.
        if (catalogBatchSize > 0) {
            executeCatalogBatchUploads(tablesProfile, executionId, s3PreSignedURLInfo, logFormat, jobId, catalogBatchSize);
            return;
        }

        List<CompletableFuture<Void>> uploadFutures = new ArrayList<>();
        // Atomic counters because the upload tasks increment them from s3UploadExecutor threads
        // while this thread later reads the totals.
        AtomicInteger uploadedCount = new AtomicInteger(0);
        AtomicInteger failedCount = new AtomicInteger(0);
        int totalTables = tablesProfile.size();

        logger.info(logFormat.getFormattedLog(), "Starting parallel upload of {} table metadata files to S3", totalTables);

        // Process each table metadata file in parallel
        for (Object key : tablesProfile.keySet()) {
            // Returns without waiting for the tasks already queued; each of those checks
            // cancellation again before it uploads.
            if (JobTracker.isCancellationRequested(jobId)) {
                logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping S3 uploads.", jobId);
                return;
            }
            JSONObject profileJson = (JSONObject) tablesProfile.get(key);
            String tableName = String.valueOf(profileJson.get("table_name"));
            String schemaName = String.valueOf(profileJson.get("table_schem"));
            // Example: schema "sales" with table "orders" gives "sales.orders", and a table
            // already named "sales.orders" is kept as is. An empty schema keeps the bare table
            // name, while a missing schema becomes the text "null" through String.valueOf and is
            // prefixed.
            String tableNameWithSchema = StringUtils.isNotNullOrEmpty(schemaName) &&
                    !tableName.startsWith(schemaName + ".") ? schemaName + "." + tableName : tableName;

            // Create async task for each table upload
            CompletableFuture<Void> uploadFuture = CompletableFuture.runAsync(
                    () -> {
                        if (JobTracker.isCancellationRequested(jobId)) {
                            logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping upload for table: {}", jobId, tableNameWithSchema);
                            return;
                        }
                        try {
                            uploadTableJsonToS3(profileJson, executionId, tableNameWithSchema, s3PreSignedURLInfo, logFormat);
                            int completed = uploadedCount.incrementAndGet();
                            // Logs after every tenth completed upload and after the last one; a
                            // count that reaches 10 only after some failures is still logged by
                            // this rule.
                            if (completed % 10 == 0 || completed == totalTables) {
                                logger.info(logFormat.getFormattedLog(), "S3 upload progress: {}/{} tables completed", completed, totalTables);
                            }
                        } catch (Exception e) {
                            failedCount.incrementAndGet();
                            logger.error(logFormat.getFormattedLog(), "Failed to upload table metadata for: {}", tableNameWithSchema, e);
                        }
                    }, s3UploadExecutor);
            uploadFutures.add(uploadFuture);
        }

        // Wait for all uploads to complete
        try {
            // Each task catches its own exceptions, so the join normally completes, and the
            // counters are final once it returns.
            CompletableFuture.allOf(uploadFutures.toArray(new CompletableFuture[0])).join();
            int succeeded = uploadedCount.get();
            int failed = failedCount.get();
            logger.info(logFormat.getFormattedLog(), "S3 upload completed - Total tables: {}, Succeeded: {}, Failed: {}", totalTables, succeeded, failed);
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error waiting for S3 uploads to complete", e);
        }
    }

    /**
     * Groups table objects, in tablesProfile key order, into arrays of catalogBatchSize and
     * uploads each array as one file. Example: 45 tables with a size of 20 give batches 1 and 2
     * with 20 tables each and batch 3 with 5, and the final log reports 3 batches.
     */
    private void executeCatalogBatchUploads(JSONObject tablesProfile,
                                            String executionId,
                                            JSONObject s3PreSignedURLInfo,
                                            LogFormat logFormat,
                                            String jobId,
                                            int catalogBatchSize) {
        List<CompletableFuture<Void>> uploadFutures = new ArrayList<>();
        AtomicInteger succeeded = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        AtomicInteger batchCounter = new AtomicInteger(1);
        JSONArray batchBuffer = new JSONArray();

        for (Object key : tablesProfile.keySet()) {
            if (JobTracker.isCancellationRequested(jobId)) {
                logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping batch uploads.", jobId);
                return;
            }
            JSONObject profileJson = (JSONObject) tablesProfile.get(key);
            batchBuffer.add(profileJson);

            // Flushes as soon as the buffer reaches the batch size; queueBatchUpload empties the
            // buffer, so it never grows past that size.
            if (batchBuffer.size() >= catalogBatchSize) {
                queueBatchUpload(batchBuffer, executionId, s3PreSignedURLInfo, logFormat, jobId, batchCounter, uploadFutures, succeeded, failed);
            }
        }
        // Sends the final partial batch; when the table count is an exact multiple of the size the
        // buffer is already empty and no empty batch is queued.
        if (!batchBuffer.isEmpty()) {
            queueBatchUpload(batchBuffer, executionId, s3PreSignedURLInfo, logFormat, jobId, batchCounter, uploadFutures, succeeded, failed);
        }

        try {
            CompletableFuture.allOf(uploadFutures.toArray(new CompletableFuture[0])).join();
            // batchCounter starts at 1 and is incremented once per queued batch, so subtracting 1
            // gives the number of batches queued.
            logger.info(logFormat.getFormattedLog(), "Catalog batch upload completed - Batches: {}, Succeeded: {}, Failed: {}", batchCounter.get() - 1, succeeded.get(), failed.get());
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error waiting for catalog batch uploads to complete", e);
        }
    }

    /**
     * Hands one batch to s3UploadExecutor. The buffer's contents are copied into a new array
     * before the buffer is cleared, because the task runs later while the caller keeps refilling
     * the same buffer; without the copy a task could upload a cleared or refilled list.
     */
    private void queueBatchUpload(JSONArray batchBuffer,
                                  String executionId,
                                  JSONObject s3PreSignedURLInfo,
                                  LogFormat logFormat,
                                  String jobId,
                                  AtomicInteger batchCounter,
                                  List<CompletableFuture<Void>> uploadFutures,
                                  AtomicInteger succeeded,
                                  AtomicInteger failed) {
        JSONArray batchPayload = new JSONArray();
        batchPayload.addAll(batchBuffer);
        batchBuffer.clear();
        // Batch numbers are 1, 2, 3 and so on in queue order and name the file batch_N_input.json,
        // so each batch of an execution gets its own file.
        int batchNumber = batchCounter.getAndIncrement();

        CompletableFuture<Void> uploadFuture = CompletableFuture.runAsync(
                () -> {
                    if (JobTracker.isCancellationRequested(jobId)) {
                        logger.info(logFormat.getFormattedLog(), "Scan job {} cancelled, skipping catalog batch {} upload.", jobId, batchNumber);
                        return;
                    }
                    try {
                        uploadCatalogBatchToS3(batchPayload, executionId, s3PreSignedURLInfo, logFormat, batchNumber);
                        succeeded.incrementAndGet();
                    } catch (Exception e) {
                        failed.incrementAndGet();
                        logger.error(logFormat.getFormattedLog(), "Failed to upload catalog batch {}", batchNumber, e);
                    }
                }, s3UploadExecutor);
        uploadFutures.add(uploadFuture);
    }

    /**
     * Writes one table's profile JSON to ./scan_output/<executionId>/<cleaned name>_input.json and
     * posts that file to the presigned URL. Exceptions propagate to the calling task, which counts
     * them as failures.
     */
    private void uploadTableJsonToS3(JSONObject profileJson,
                                     String executionId,
                                     String tableNameWithSchema,
                                     JSONObject s3PreSignedURLInfo,
                                     LogFormat logFormat) {
        String baseFilePath = "./scan_output/" + executionId + "/";
        String jsonFilePath = baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_input.json";
        FileUtil.writeJsonToFile(jsonFilePath, profileJson);

        MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
        logger.info(logFormat.getFormattedLog(), "Metadata file uploaded to S3.", tordeTroProperties.isCloudSaws() ? "" : "File path :" + jsonFilePath);
    }

    /**
     * Writes one batch array to batch_<n>_input.json and posts it. A null or empty batch returns
     * without writing, and the caller still counts it as succeeded.
     */
    private void uploadCatalogBatchToS3(JSONArray batchRecords,
                                        String executionId,
                                        JSONObject s3PreSignedURLInfo,
                                        LogFormat logFormat,
                                        int batchNumber) {
        if (batchRecords == null || batchRecords.isEmpty()) {
            return;
        }
        String baseFilePath = "./scan_output/" + executionId + "/";
        String jsonFilePath = baseFilePath + "batch_" + batchNumber + "_input.json";
        FileUtil.writeJsonToFile(jsonFilePath, batchRecords);

        MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
        logger.info(logFormat.getFormattedLog(), "Catalog batch file uploaded to S3.", tordeTroProperties.isCloudSaws() ? "" : "File path :" + jsonFilePath);
    }

    /**
     * Writes one catalog array (tables, columns or constraints) under the given file name and
     * posts it. Any error is logged and swallowed, so a failed upload does not stop
     * tablesProfileJSON from building the profile.
     */
    private void saveCatalogInfoInS3(JSONArray catalogInfo, String fileName, JSONObject scanSourceMetaData, LogFormat logFormat) {
        try {
            String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
            JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMetaData.get("s3_pre_signed_post_url");
            String baseFilePath = "./scan_output/" + executionId + "/";
            String jsonFilePath = baseFilePath + fileName;
            FileUtil.writeJsonToFile(jsonFilePath, catalogInfo);
            MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
            logger.info(logFormat.getFormattedLog(), "Catalog metadata file uploaded to S3.", tordeTroProperties.isCloudSaws() ? "" : "File path :" + jsonFilePath);
        } catch (Exception e) {
            logger.error("Error while saving catalog information in S3. ", e);
        }
    }

    /**
     * Builds {"output": <Payload as a JSON string>, "taskToken": ...} and posts it to the
     * return-control API. The inner payload is serialized to text before being placed under
     * "output", not nested as an object, and is_linage_scan defaults to false when lineage never
     * ran.
     */
    private void returnControlToStepFunction(JSONObject scanSourceMeta, String apiKey, String taskId) throws Exception {
        logger.info(" Return control to step function .... ");
        JSONObject payload = new JSONObject();
        JSONObject payloadObj = new JSONObject();
        payloadObj.put("execution_id", String.valueOf(scanSourceMeta.get("execution_id")));
        payloadObj.put("task_id", taskId);
        payloadObj.put("is_linage_scan", scanSourceMeta.get("is_linage_scan") != null ? scanSourceMeta.get("is_linage_scan") : false);
        payload.put("Payload", payloadObj);
        JSONObject output = new JSONObject();
        output.put("output", payload.toJSONString());
        output.put("taskToken",  String.valueOf(scanSourceMeta.get("task_token")));
        // Blocks this async worker for five seconds; it throws InterruptedException to
        // executeScanJob if the thread is interrupted.
        Thread.sleep(5000);

        TLSHttpsRequestor.postJsonData(pollingUrls.getReturnControlToSfnApi(), output.toJSONString(), tordeTroProperties);
    }

    /**
     * Source-specific step before catalog queries: AS3 sources may wait for a crawler, and
     * Databricks sources connect natively with connection_config. Every exception, including the
     * one from a missing source_type, is logged and swallowed, so catalog queries still run.
     */
    private void preExecutionCallForDatasource(JSONObject scanSourceMetaData, LogFormat logFormat) {
        try {

            String sourceType = (String) scanSourceMetaData.get("source_type");
            if (sourceType.equals("AS3")) {
                executeCrawler(scanSourceMetaData, logFormat);
            } else if (RefDBType.isDatabricks(sourceType)) {
                connectionService.connectWithNativeDatabricks((JSONObject) scanSourceMetaData.get("connection_config"), logFormat);
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error ", e);
        }
    }

    /**
     * When connection_config.useGlueCrawler is true, polls the crawler-status API every ten
     * seconds with the configured keys until the returned body.State equals "Ready", ignoring
     * case. The loop ends only on Ready or when a call, parse or cast throws.
     */
    private void executeCrawler(JSONObject scanSourceMetaData, LogFormat logFormat) throws Exception {
        String crawlerState = null;
        JSONObject connectionConfig = scanSourceMetaData.get("connection_config") != null ? (JSONObject) scanSourceMetaData.get("connection_config") : new JSONObject();
        // The flag must already be a JSON boolean; a string value such as "true" would throw
        // ClassCastException, which preExecutionCallForDatasource logs.
        Boolean useGlueCrawler = connectionConfig.get("useGlueCrawler") != null ? (Boolean) connectionConfig.get("useGlueCrawler") : false;
        if (useGlueCrawler) {
            String accessKey = (String) connectionConfig.get("accessKey");
            String secretKey = (String) connectionConfig.get("secretKey");
            String region = (String) connectionConfig.get("region");
            String crawlerName = (String) connectionConfig.get("glueCrawler");
            String apiKey = tordeTroProperties.getApiKey();
            JSONObject crawlerRequest = new JSONObject();
            crawlerRequest.put("region", region);
            crawlerRequest.put("crawler-name", crawlerName);
            while (true) {
                String response = TLSHttpsRequestor.executePost(pollingUrls.getPostCrawlerStatusApi(), crawlerRequest.toJSONString(), tordeTroProperties, accessKey, secretKey, logFormat);
                JSONParser parser = new JSONParser();
                JSONObject responseJson = (JSONObject) parser.parse(response);
                JSONObject body = (JSONObject) responseJson.get("body");
                crawlerState = (String) body.get("State");
                logger.info(logFormat.getFormattedLog(), "Crawler state : " + crawlerState);
                if (crawlerState.equalsIgnoreCase("Ready")) {
                    logger.info(logFormat.getFormattedLog(), "Crawler is ready");
                    break;
                }
                Thread.sleep(10000); // wait for 10 seconds
            }
        }

    }

    /**
     * Runs the pre-execution call first so a crawler has finished or a Databricks connection
     * exists before the catalog service queries the source.
     */
    private JSONArray executeCatalogQueries(JSONObject scanSourceMetaData, String jobId, LogFormat logFormat) throws Exception {
        preExecutionCallForDatasource(scanSourceMetaData, logFormat);
        return catalogExecutionService.executeCatalogQueries(scanSourceMetaData, logFormat, tordeTroProperties);
    }

    /**
     * Delegates to the profiling service with the per-table profile built by tablesProfileJSON.
     */
    private void executeProfileQueries(JSONObject scanSourceMetaData, String jobId, JSONObject tablesProfile, ExecutorService mainExecutorService, LogFormat logFormat) throws Exception {
        profileExecutionService.executeProfileQueries(scanSourceMetaData, jobId, tablesProfile, logFormat, tordeTroProperties);
    }

    /**
     * Starts the lineage workflow described by queries_template.lineage, if present. The template
     * is mapped to a Workflow, and one WorkflowSourceConfig is built from connection_config with
     * its domain and auth_info. The source id is stamped on every action and the execution id
     * stored in the workflow context. The result is saved as lineage_workflow1.json and then
     * handed to the workflow execution service.
     */
    private void executeLineageWorkflow(JSONObject scanSourceMetaData) {
        JSONObject queriesTemplate = JsonUtil.getSafeJsonObject(scanSourceMetaData, "queries_template");
        JSONObject lineageWorkflow = JsonUtil.getSafeJsonObject(queriesTemplate, "lineage");
        JSONObject connectionConfig = JsonUtil.getSafeJsonObject(scanSourceMetaData, "connection_config");
        JSONObject s3PreSignedURLInfo = JsonUtil.getSafeJsonObject(scanSourceMetaData, "s3_pre_signed_post_url");
        // Read before connection_config is modified below; a missing source_id becomes the text
        // "null", and that text is what every action receives.
        String sourceId = String.valueOf(connectionConfig.get("source_id"));
        String srcType = String.valueOf(scanSourceMetaData.get("source_type"));
        // Set before the branch so returnControlToStepFunction reports false when no lineage
        // template exists and true when one does.
        scanSourceMetaData.put("is_linage_scan",lineageWorkflow!=null);
        if (lineageWorkflow != null) {
            Workflow workflow = JsonObjectMapperUtil.getObjectFromJsonObject(lineageWorkflow, Workflow.class);
            // Build the connection config for the workflow source
            connectionConfig.put("source_type", srcType);
            connectionConfig.put("source_id", sourceId);
            BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(connectionConfig);
            // Must run before the WorkflowSourceConfig mapping below so a generated token stored
            // as secret_key is carried into the workflow source.
            addAccessToken(srcType, connectionConfig, config);
            connectionConfig.put("src_id", sourceId);
            WorkflowSourceConfig workflowSourceConfig = JsonObjectMapperUtil.getObjectFromJsonObject(connectionConfig, WorkflowSourceConfig.class);
            String resolvedDomain = workflowSourceConfig.getDomain();
            // Falls back to domain, host or URL only when the mapped config has no domain; see
            // resolveWorkflowDomain for the order.
            if (StringUtils.isNullOrEmpty(resolvedDomain)) {
                resolvedDomain = resolveWorkflowDomain(connectionConfig);
                if (StringUtils.isNotNullOrEmpty(resolvedDomain)) {
                    workflowSourceConfig.setDomain(resolvedDomain);
                    connectionConfig.put("domain", resolvedDomain);
                }
            }
            List<WorkflowSourceConfig> sourceConfigs = new ArrayList<>();

            // Extract auth_info from state_machine level and add it to WorkflowSourceConfig
            JSONObject authInfoJson = JsonUtil.getSafeJsonObject(
                    JsonUtil.getSafeJsonObject(lineageWorkflow, "state_machine"),
                    "auth_info");
            // auth_info is read from the template's state_machine level and attached to the single
            // source config, so every action sharing sourceId uses it.
            if (authInfoJson != null) {
                AuthInfo authInfo = JsonObjectMapperUtil.getObjectFromJsonObject(authInfoJson, AuthInfo.class);
                workflowSourceConfig.setAuthInfo(authInfo);
            }

            sourceConfigs.add(workflowSourceConfig);
            workflow.setSourceConfigs(sourceConfigs);
            // Update source IDs for all actions
            List<State> states = workflow.getStateMachine().getStates();
            // Every action of every state gets the same source id, matching the one source config
            // added above.
            states.stream()
                    .map(State::getActions)
                    .flatMap(List::stream)
                    .forEach(action -> action.setSourceId(sourceId));

            // Set additional workflow parameters
            String executionId = String.valueOf(scanSourceMetaData.get("execution_id"));
            workflow.getWorkflowDataStore().getContext().put("execution_id", executionId);
            workflow.setS3PreSignedURLInfo(JsonObjectMapperUtil.getObjectFromJsonObject(s3PreSignedURLInfo, S3PreSignedURLInfo.class));
            // Convert workflow back to JSON, save it locally and start execution
            lineageWorkflow = JsonObjectMapperUtil.getJsonObjectFromObject(workflow);
            FileUtil.writeToFile("./scan_output/" + executionId + "/" + "lineage_workflow1.json", lineageWorkflow.toJSONString());
            workflowExecutionService.startExecution(lineageWorkflow);
        }
    }

    /**
     * Only for Databricks sources using the AzureServicePrincipal auth scheme with a non-empty
     * OAuthSecret: generates an access token and stores it under secret_key in connection_config.
     * An empty token leaves connection_config unchanged.
     */
    private void addAccessToken(String srcType, JSONObject connectionConfig, BaseConnectionConfig config) {
        if (RefDBType.isDatabricks(srcType)
                && connectionConfig.containsKey("auth_scheme")
                && "AzureServicePrincipal".equalsIgnoreCase(String.valueOf(connectionConfig.get("auth_scheme")))
                && connectionConfig.containsKey("OAuthSecret") && StringUtils.isNotNullOrEmpty(String.valueOf(connectionConfig.get("OAuthSecret")))) {

            // The cast relies on the factory returning a DatabricksSource for a Databricks config;
            // the fresh LogFormat carries no scan context.
            DatabricksSource databricksSource = (DatabricksSource) dataSourceFactory.getDataSource(config, false, new LogFormat());
            String accessToken = databricksSource.generateAccessToken(tordeTroProperties);

            if (StringUtils.isNotNullOrEmpty(accessToken)) {
                connectionConfig.put("secret_key", accessToken);
            }
        }
    }


    /**
     * Builds the per-table profile keyed as in addTables. Skip flags are annotated first, so the
     * uploaded table catalog file already carries profiling_skipped. Tables are added before
     * columns and constraints because those attach only to keys that already exist. Example:
     * schema "sales" and table "Orders" give key "sales_orders", with columns under cols and
     * constraints under cons.
     */
    private JSONObject tablesProfileJSON(JSONObject catalogResults, String isCDataSrc, JSONObject scanSourceMetaData, LogFormat logFormat) {
        JSONObject tables = new JSONObject();
        JSONArray tablesMeta = (JSONArray) catalogResults.get("TBLS_META");
        JSONArray colsMeta = (JSONArray) catalogResults.get("COLS_META");
        annotateProfilingSkipMetadata(tablesMeta, scanSourceMetaData);

        saveCatalogInfoInS3(tablesMeta, "table_catalog_metadata.json", scanSourceMetaData, logFormat);
        saveCatalogInfoInS3(colsMeta, "column_catalog_metadata.json", scanSourceMetaData, logFormat);
        addTables(tables, tablesMeta, logFormat);
        addColumns(tables, colsMeta, logFormat);
        if (catalogResults.get("CONS_META") != null) {
            JSONArray consMeta = (JSONArray) catalogResults.get("CONS_META");
            saveCatalogInfoInS3(consMeta, "constraint_catalog_metadata.json", scanSourceMetaData, logFormat);
            addConstraints(tables, consMeta, logFormat);
        }
        // Foreign-key constraint metadata is merged only for CData sources; for other sources a
        // CONS_META_FOREIGN entry is neither saved nor merged.
        if ("true".equalsIgnoreCase(isCDataSrc)) {
            if (catalogResults.get("CONS_META_FOREIGN") != null) {
                JSONArray consForeignMeta = (JSONArray) catalogResults.get("CONS_META_FOREIGN");
                saveCatalogInfoInS3(consForeignMeta, "constraint_foreign_catalog_metadata.json", scanSourceMetaData, logFormat);
                addConstraints(tables, consForeignMeta, logFormat);
            }
        }
        return tables;
    }

    /**
     * Picks a domain for the lineage source in this order: domain, host, the host parsed from url,
     * the url itself, or null. A URL with a scheme and authority yields its host. An opaque one
     * such as a jdbc: string has no parsed host, so the whole url is returned.
     */
    private String resolveWorkflowDomain(JSONObject connectionConfig) {
        String domain = safeString(connectionConfig.get("domain"));
        if (StringUtils.isNotNullOrEmpty(domain)) {
            return domain;
        }

        String host = safeString(connectionConfig.get("host"));
        if (StringUtils.isNotNullOrEmpty(host)) {
            return host;
        }

        String url = safeString(connectionConfig.get("url"));
        if (StringUtils.isNotNullOrEmpty(url)) {
            try {
                URI uri = new URI(url);
                String uriHost = safeString(uri.getHost());
                return StringUtils.isNotNullOrEmpty(uriHost) ? uriHost : url;
            } catch (URISyntaxException e) {
                logger.warn("Unable to parse connection URL while resolving workflow domain: {}", url, e);
                return url;
            }
        }

        return null;
    }

    /**
     * Trims the value and maps null, blank and the text "null" in any case to null, because
     * String.valueOf elsewhere turns missing values into "null".
     */
    private String safeString(Object value) {
        if (value == null) {
            return null;
        }
        String strValue = String.valueOf(value).trim();
        return StringUtils.isNullOrEmpty(strValue) || "null".equalsIgnoreCase(strValue) ? null : strValue;
    }

    /**
     * Sets profiling_skipped on every JSON object in the table metadata, always false when smart
     * scan is disabled; entries that are not JSON objects are left alone.
     */
    private void annotateProfilingSkipMetadata(JSONArray tablesMeta, JSONObject scanSourceMetaData) {
        if (tablesMeta == null || tablesMeta.isEmpty()) {
            return;
        }

        SmartScanContext smartScanContext = SmartScanContext.from(scanSourceMetaData);
        boolean smartScanEnabled = smartScanContext.isEnabled();

        for (Object tableObj : tablesMeta) {
            if (!(tableObj instanceof JSONObject tableJson)) {
                continue;
            }
            boolean skipped = smartScanEnabled && shouldSkipProfilingForTable(tableJson, smartScanContext);
            tableJson.put("profiling_skipped", skipped);
        }
    }

    /**
     * A table is skipped when smart scan lists it as excluded, or when its last-modified timestamp
     * from the earlier scan equals the one in the current catalog row. When either timestamp is
     * missing the table is profiled, and a table with no usable name is never skipped.
     */
    private boolean shouldSkipProfilingForTable(JSONObject tableJson, SmartScanContext smartScanContext) {
        if (tableJson == null || smartScanContext == null || !smartScanContext.isEnabled()) {
            return false;
        }
        String schemaName = SmartScanUtils.safeString(tableJson.get("table_schem"));
        String tableName = SmartScanUtils.safeString(tableJson.get("table_name"));
        String tableDisplayName = SmartScanUtils.composeTableDisplayName(schemaName, tableName);
        // Falls back to the bare table name when composing a display name with the schema gives
        // nothing.
        if (StringUtils.isNullOrEmpty(tableDisplayName)) {
            tableDisplayName = tableName;
        }
        if (StringUtils.isNullOrEmpty(tableDisplayName)) {
            return false;
        }
        if (smartScanContext.isTableExcluded(tableDisplayName)) {
            return true;
        }
        String previousLastModified = smartScanContext.getExistingLastModifiedTimestamp(tableDisplayName);
        String catalogLastModified = SmartScanUtils.resolveCatalogLastModifiedTimestamp(tableJson);
        return StringUtils.isNotNullOrEmpty(previousLastModified)
                && StringUtils.isNotNullOrEmpty(catalogLastModified)
                && previousLastModified.equals(catalogLastModified);
    }

    /**
     * Keys each table as schema + "_" + lower-cased table name, keeping the schema's case, and
     * skips INFORMATION_SCHEMA in any case. Each row gets fresh empty cons and cols maps,
     * replacing any it had. A row whose key repeats replaces the earlier one. A missing table_name
     * throws on toString, so that row is logged and dropped.
     */
    private void addTables(JSONObject tables, JSONArray table_results, LogFormat logFormat) {
        for (Object table_result : table_results) {
            try {
                JSONObject table_result_json = (JSONObject) table_result;
                String table_name = table_result_json.get("table_name").toString();
                String table_schema = String.valueOf(table_result_json.get("table_schem"));
                // Continue if it is INFORMATION_SCHEMA
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(table_schema)) {
                    continue;
                }
                table_result_json.put("cons", new JSONObject());
                table_result_json.put("cols", new JSONObject());
                tables.put(table_schema + "_" + table_name.toLowerCase(), table_result_json);
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), "Error ", e);
            }
        }
    }

    /**
     * Attaches each column row to its table's cols map, keyed by column name, using the same key
     * scheme as addTables. column_name wins over col_name and is copied into col_name, so
     * consumers can read col_name alone. Rows for unknown or INFORMATION_SCHEMA tables are
     * dropped.
     */
    private void addColumns(JSONObject tables, JSONArray cols_results, LogFormat logFormat) {
        for (Object cols_result : cols_results) {

            String table_name = null;
            String table_schema = null;
            try {
                JSONObject cols_result_json = (JSONObject) cols_result;

                table_name = String.valueOf(cols_result_json.get("table_name"));
                table_schema = String.valueOf(cols_result_json.get("table_schem"));

                if ("INFORMATION_SCHEMA".equalsIgnoreCase(table_schema)) {
                    continue;
                }
                String column_name = null;
                if (cols_result_json.get("col_name") != null) {
                    column_name = cols_result_json.get("col_name").toString();
                }

                if (cols_result_json.get("column_name") != null) {
                    column_name = cols_result_json.get("column_name").toString();
                    cols_result_json.put("col_name", column_name);
                }
                String modifiedTableNameWithSchema = table_schema + "_" + table_name.toLowerCase();

                //Add to table if table in table metadata
                if (tables.containsKey(modifiedTableNameWithSchema)) {
                    JSONObject table = (JSONObject) tables.get(modifiedTableNameWithSchema);
                    JSONObject cols = (JSONObject) table.get("cols");
                    if (cols != null)
                        cols.put(column_name, cols_result_json);
                }

            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), "add colum error: " + table_name, e);
            }
        }
    }

    /**
     * Attaches each constraint row to its table's cons map under column + "_" + constraint name.
     * Table, schema, name and column each fall back through the key alternatives checked below,
     * and missing values become "". Example: column "id" with pk_name "pk_orders" is stored as
     * "id_pk_orders"; rows for unknown tables are dropped.
     */
    private void addConstraints(JSONObject tables, JSONArray cons_results, LogFormat logFormat) {
        for (Object cons_result_object : cons_results) {
            JSONObject cons_result = (JSONObject) cons_result_object;
            String table_name = "";
            String table_schema = "";

            try {
                if (cons_result.containsKey("table_name")) {
                    table_name = cons_result.get("table_name").toString();
                } else if (cons_result.containsKey("fktable_name")) {
                    table_name = cons_result.get("fktable_name").toString();
                }
                if (cons_result.containsKey("table_schem")) {
                    table_schema = String.valueOf(cons_result.get("table_schem"));
                } else if (cons_result.containsKey("fktable_schem")) {
                    table_schema = String.valueOf(cons_result.get("fktable_schem"));
                }
                // Precedence is constraint_name, then fk_name, then pk_name; when none exists the
                // lookup below finds nothing and the name part becomes "".
                String constraintsKey = "constraint_name";
                if (cons_result.containsKey("constraint_name")) {
                    constraintsKey = "constraint_name";
                } else if (cons_result.containsKey("fk_name")) {
                    constraintsKey = "fk_name";
                } else if (cons_result.containsKey("pk_name")) {
                    constraintsKey = "pk_name";
                }
                String colKey = "col_name";
                if (cons_result.containsKey("col_name")) {// col_name takes precedence over column_name
                    colKey = "col_name";
                } else if (cons_result.containsKey("fkcolumn_name")) {
                    colKey = "fkcolumn_name";
                } else if (cons_result.containsKey("column_name")) {
                    colKey = "column_name";
                }

                String constraint_name = cons_result.get(constraintsKey) != null ? cons_result.get(constraintsKey).toString() : "";
                String column_name = cons_result.get(colKey) != null ? cons_result.get(colKey).toString() : "";

                JSONObject table = (JSONObject) tables.get(table_schema + "_" + table_name.toLowerCase());

                if (table != null && !table.isEmpty()) {
                    JSONObject cons = (JSONObject) table.get("cons");
                    if (cons != null)
                        cons.put(column_name + "_" + constraint_name, cons_result);
                }
            } catch (Exception e) {
                logger.error("Error ", e);
                if (cons_result != null) {
                    logger.error("add constraints error: " + cons_result.toJSONString());
                }
            }
        }
    }

    /**
     * Without schema_names in connection_config, returns the input unchanged. Otherwise the value
     * is split on commas and single quotes are stripped from each part, so "'sales','hr'" gives
     * sales and hr. Each successful TBLS_META result keeps only the rows whose table_schem matches
     * one of them ignoring case, and its results and runResult count are replaced in place. The
     * clone is shallow, so those edits also change the entries of catalogInfo.
     */
    private JSONArray getFilteredCatalogInfo(JSONArray catalogInfo, JSONObject scanSourceMetadata, String scanType, JSONArray tableFilters, LogFormat logFormat) {
        JSONObject catalogResults = new JSONObject();
        JSONArray modifiedCatalogInfoList = new JSONArray();
        JSONArray modifiedCatalogInfo = (JSONArray) catalogInfo.clone();
        JSONObject connectionConfig = (JSONObject) scanSourceMetadata.get("connection_config");
        if (!connectionConfig.containsKey("schema_names")) {
            return catalogInfo;
        }

        String schemaNames = (String) connectionConfig.get("schema_names");
        String[] schemaArr = schemaNames.split(",");
        for (Object result : catalogInfo) {
            JSONObject resultJSON = (JSONObject) result;
            try {
                String runStatus = String.valueOf(resultJSON.get("runStatus"));


                if ("0".equalsIgnoreCase(runStatus)) {
                    JSONObject runJson = (JSONObject) resultJSON.getOrDefault("runJson", new JSONObject());
                    JSONArray resultRows = (JSONArray) runJson.getOrDefault("results", new JSONArray());

                    if (resultRows != null && !resultRows.isEmpty()) {
                        if (String.valueOf(resultJSON.getOrDefault("queryType", "")).equalsIgnoreCase("TBLS_META")) {
                            for (Object tableObj : resultRows) {
                                JSONObject tableJson = (JSONObject) tableObj;
                                String tableSchem = (String) tableJson.get("table_schem");
                                String tableName = (String) tableJson.get("table_name");


                                for (String schema : schemaArr) {
                                    schema = org.apache.commons.lang3.StringUtils.strip(schema, "'");
                                    if (StringUtils.isNullOrEmpty(schema)) {
                                        return catalogInfo;
                                    }
                                    if (tableSchem.equalsIgnoreCase(schema)) {

                                        String tableNameWithSchema = tableName.startsWith(tableSchem + ".") ? tableName : tableSchem + "." + tableName;
                                        modifiedCatalogInfoList.add(tableJson);
                                    }
                                }
                            }
                            catalogResults.put("TBLS_META", modifiedCatalogInfoList);
                            ((JSONObject) resultJSON.get("runJson")).replace("results", modifiedCatalogInfoList);
                            ((JSONObject) resultJSON.get("runJson")).replace("runResult", modifiedCatalogInfoList.size());
                            // The edited result is moved to the end of the returned list; the
                            // other entries keep their order.
                            modifiedCatalogInfo.remove(result);
                            modifiedCatalogInfo.add(resultJSON);
                        }
                    }
                } else if (resultJSON.containsKey("runError")) {
                    String runError = String.valueOf(resultJSON.get("runError"));
                    catalogResults.put("Error", runError);
                }
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), resultJSON.toJSONString());
                logger.error(logFormat.getFormattedLog(), e);
            }
        }
        return modifiedCatalogInfo;
    }

    /**
     * Turns the query result list into one object keyed by queryType, holding each successful
     * query's results array; a later result of the same type replaces an earlier one. Any entry
     * whose runStatus is not "0" stores its runError text as Error ("null" if absent). Error can
     * coexist with the metadata keys, and executeScanJob checks those first.
     */
    private JSONObject convertArrayToObject(JSONArray catalogInfo, LogFormat logFormat) {
        JSONObject catalogResults = new JSONObject();
        for (Object result : catalogInfo) {
            JSONObject resultJSON = (JSONObject) result;
            try {
                String runStatus = String.valueOf(resultJSON.get("runStatus"));
                if ("0".equalsIgnoreCase(runStatus)) {
                    JSONObject runJson = (JSONObject) resultJSON.getOrDefault("runJson", new JSONObject());
                    JSONArray arr = (JSONArray) runJson.getOrDefault("results", new JSONArray());

                    if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("COLS_META")) {
                        catalogResults.put("COLS_META", arr);
                    } else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("CONS_META_FOREIGN")) {
                        catalogResults.put("CONS_META_FOREIGN", arr);
                    } else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("TBLS_META")) {
                        catalogResults.put("TBLS_META", arr);
                    } else if (String.valueOf(resultJSON.get("queryType")).equalsIgnoreCase("CONS_META")) {
                        catalogResults.put("CONS_META", arr);
                    }
                } else {
                    String runError = String.valueOf(resultJSON.get("runError"));
                    catalogResults.put("Error", runError);
                }
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), resultJSON.toJSONString());
                logger.error(logFormat.getFormattedLog(), e);
            }
        }
        return catalogResults;
    }

    /**
     * Returns false as soon as any entry has runStatus "-1", ignoring case; every other status
     * value counts as success.
     */
    private Boolean isCatalogSuccess(JSONArray catalogInfo) {
        Boolean catalogSucceeded = true;
        for (Object result : catalogInfo) {
            JSONObject resultJSON = (JSONObject) result;
            String runStatus = String.valueOf(resultJSON.get("runStatus"));
            if ("-1".equalsIgnoreCase(runStatus)) {
                catalogSucceeded = false;
            }
        }
        return catalogSucceeded;
    }

    /**
     * Posts the job id to the start-scan API and returns its body, or an empty string when the
     * body is empty or equals "error" or "Forbidden", ignoring case.
     */
    public String getScanJobMetadata(String jobId, String apiKey) {
        String jobDetails = TLSHttpsRequestor.executePostScanSource(pollingUrls.getStartScanJobApi(), jobId, tordeTroProperties);
        return StringUtils.isNotNullOrEmpty(jobDetails) && !jobDetails.equalsIgnoreCase("error") && !jobDetails.equalsIgnoreCase("Forbidden") ? jobDetails : "";
    }

    /**
     * Returns null when no API key is configured, an empty string when the response is empty or
     * contains the lower-case text "error" anywhere, and the raw response otherwise. certType
     * selects the HTTP client.
     */
    public String getScanJobs(String apiKey) {
        if (StringUtils.isNotNullOrEmpty(apiKey)) {
            String resp;
            boolean isCASignedCert = isCASignedCertConfigured(certType);
            if (isCASignedCert) {
                resp = TLSHttpsRequestor.executeGet(pollingUrls.getGetJobIdsApi(), new Object[0], new Object[0], tordeTroProperties, true);
            } else {
                resp = SelfSignedHttps.executeGetRequest(pollingUrls.getGetJobIdsApi(), new Object[0], new Object[0], tordeTroProperties);
            }
            return !StringUtils.isNullOrEmpty(resp) && !resp.contains("error") ? resp : "";
        } else {
            logger.info("API Key is missing in configuration file");
            return null;
        }
    }

    private boolean isCASignedCertConfigured(String certType) {
        return "caSigned".equalsIgnoreCase(certType);
    }


    /**
     * mkdirs also creates ./scan_output when it is missing. A failure is only logged, so later
     * file writes into the directory are where problems would surface.
     */
    private void createOutputDirectory(String executionId, LogFormat logFormat) {
        try {
            File dir = new File("./scan_output/" + executionId);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), e);
        }
    }

    /**
     * Writes the error object to error_output.json and posts it. Unlike saveCatalogInfoInS3, this
     * method catches nothing, so anything thrown here reaches executeScanJob's handler and return
     * control is skipped.
     */
    private void loadScanErrorsToS3(JSONObject errorObj, JSONObject scanSourceMeta, LogFormat logFormat) {
        logger.debug(logFormat.getFormattedLog(), "Loading scan error to s3");
        String executionId = String.valueOf(scanSourceMeta.get("execution_id"));
        String baseFilePath = "./scan_output/" + executionId + "/";
        String fileName = "error_output.json";
        String jsonFilePath = baseFilePath + fileName;
        FileUtil.writeJsonToFile(jsonFilePath, errorObj);

        JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMeta.get("s3_pre_signed_post_url");
        MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);
    }

    /**
     * Examples: 50 gives 50, "35" gives 35 and 12.9 gives 12 through intValue. A blank string,
     * "abc", 0, -5 or a value of another type such as a boolean gives 20.
     */
    private int getCatalogBatchSize(JSONObject scanSourceMetaData) {
        if (scanSourceMetaData == null) {
            return DEFAULT_CATALOG_BATCH_SIZE;
        }
        Object batchSizeValue = scanSourceMetaData.get("catalog_batch_size");
        if (batchSizeValue == null) {
            return DEFAULT_CATALOG_BATCH_SIZE;
        }
        try {
            int parsedValue;
            if (batchSizeValue instanceof Number number) {
                parsedValue = number.intValue();
            } else if (batchSizeValue instanceof String text) {
                String trimmedValue = text.trim();
                if (StringUtils.isNullOrEmpty(trimmedValue)) {
                    return DEFAULT_CATALOG_BATCH_SIZE;
                }
                parsedValue = Integer.parseInt(trimmedValue);
            } else {
                return DEFAULT_CATALOG_BATCH_SIZE;
            }
            return parsedValue > 0 ? parsedValue : DEFAULT_CATALOG_BATCH_SIZE;
        } catch (NumberFormatException ex) {
            logger.info("Invalid catalog_batch_size value provided: " + batchSizeValue);
            return DEFAULT_CATALOG_BATCH_SIZE;
        }
    }
    /**
     * Compares dotted versions part by part as numbers, treating missing parts as 0, and returns
     * true only when the current version is strictly newer. Example: "2.0.10" against "2.0.7" is
     * newer because 10 > 7 numerically, "2.1.0-SNAPSHOT" is newer, and "2.0" against "2.0.7" is
     * not, because its third part counts as 0.
     */
    private boolean isVersionNewerThan(String currentVersion, String targetVersion) {
        if (currentVersion == null || targetVersion == null) {
            return false; // Return false for invalid input instead of throwing exception
        }

        String[] currentParts = currentVersion.split("\\.");
        String[] targetParts = targetVersion.split("\\.");

        int maxLength = Math.max(currentParts.length, targetParts.length);

        // A part counts by its leading digits, so "0-SNAPSHOT" is 0 and a part without digits is 0.
        for (int i = 0; i < maxLength; i++) {
            int currentPart = i < currentParts.length ? Integer.parseInt("0" + currentParts[i].replaceFirst("\\D.*", "")) : 0;
            int targetPart = i < targetParts.length ? Integer.parseInt("0" + targetParts[i].replaceFirst("\\D.*", "")) : 0;

            if (currentPart > targetPart) {
                return true;
            }
            if (currentPart < targetPart) {
                return false;
            }
        }

        return false; // Versions are equal
    }

}
