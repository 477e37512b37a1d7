/*
 * Runs one query, described by a JSON connection map, against a data source and returns the
 * outcome as a JSON object. The constructor reads the map into fields, obtains the data source and
 * seeds queryResult with echoed fields and row limits. call then holds a connection permit, logs
 * start and end, and runs executeQuery, which either reads CData catalog metadata or goes through
 * executeSelectQueryOrProc. There, command-type queries are screened by leading keyword, and write
 * statements return a row count instead of rows. Failures land in queryResult as runStatus "-1"
 * plus runError, and the static helpers read those same keys back out of any result object.
 */
package com.tordetro.model;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.DatabaseConnectionSemaphoreManager;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;

import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 *
 * The {@code QueryExecutor} class is responsible for executing SQL queries on various types of data sources.
 * It manages the connection and execution for SQL commands, procedures, and table metadata queries,
 * processes query results, and constructs the response in JSON format.
 * It implements {@link Callable} to support asynchronous execution.
 *
 */
public class QueryExecutor implements Callable<JSONObject> {

    private static final CustomLogger logger = CustomLogger.getLogger(QueryExecutor.class);
    /**
     * Maximum number of characters of the whitespace-collapsed query written to non-debug logs;
     * longer text is cut and given "...".
     */
    private static final int QUERY_LOG_TRUNCATE_LENGTH = 100;
    /**
     * Formats log timestamps in the JVM's default zone, with milliseconds and the zone
     * abbreviation.
     */
    private static final DateTimeFormatter QUERY_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z").withZone(ZoneId.systemDefault());
    /**
     * Fetch size applied to the result set of ordinary queries, except for Excel sources and the
     * network analysis flow.
     */
    private static final int DEFAULT_FETCH_SIZE = 10000;
    private static final int NETWORK_ANALYSIS_DEFAULT_FETCH_SIZE = 1000;
    /**
     * Lower and upper bounds that resolveNetworkAnalysisFetchSize clamps the requested network
     * analysis fetch size into.
     */
    private static final int MIN_FETCH_SIZE = 100;
    private static final int MAX_FETCH_SIZE = 5000;
    /**
     * Used only when network_analysis_flow is true: the timeout when none is given, and the
     * ceiling on any timeout that is given.
     */
    private static final int NETWORK_ANALYSIS_DEFAULT_QUERY_TIMEOUT_SEC = 900;
    private static final int NETWORK_ANALYSIS_MAX_QUERY_TIMEOUT_SEC = 7200;
    /**
     * Query types whose SQL is screened for blocked keywords and may run as a write; queryType is
     * lower-cased before lookup.
     */
    private static final Set<String> SQL_COMMAND_QUERY_TYPES = Set.of(
            "execute-sql-query",
            "execute-command"
    );
    /**
     * First words that make a command-type query be refused before any connection is opened.
     */
    private static final Set<String> BLOCKED_SQL_STATEMENT_PREFIXES = Set.of(
            "DELETE", "DROP", "TRUNCATE", "ALTER", "GRANT", "REVOKE"
    );
    /**
     * First words that make a command-type query run through executeWriteQuery and report
     * rowsAffected instead of rows.
     */
    private static final Set<String> DATA_MODIFICATION_STATEMENT_PREFIXES = Set.of(
            "INSERT", "UPDATE", "MERGE", "CREATE"
    );
    /** Blanks, "--" and "#" line comments and block comments before a statement's first word. */
    private static final Pattern LEADING_SQL_COMMENTS = Pattern.compile("(?:\\s+|--[^\\n]*|#[^\\n]*|/\\*.*?\\*/)*+", Pattern.DOTALL);

    /**
     * Correlation id taken from the connection map (see resolveExecutionId); it is paired with
     * queryUuid in every log context.
     */
    private String executionId;
    private String queryUuid;

    private DataSourceFactory dataSourceFactory;
    private JSONObject dataSourceConnectionInfo;
    /**
     * The object returned by call and executeQuery; it collects echoed request fields, row limits,
     * results or runStatus/runError.
     */
    private JSONObject queryResult;
    private JSONObject responseObject;
    private ArrayList<String> resultList;
    /**
     * Never changed in this class, so every result conversion and prepareStatement call receives
     * false.
     */
    private boolean convertResultToList = false;
    private JsonUtil jsonUtil;
    private DataSource dataSource;
    private String queryType;
    private String sourceType;
    private String runQuery;
    private Boolean isCdataSrc;
    /**
     * True for the four metadata query types; combined with isCdataSrc, it routes execution to
     * executeCatalog instead of SQL.
     */
    private Boolean isCatalogQuery;
    /**
     * Analytics queries rethrow execution errors from executeQuery instead of only recording them
     * in queryResult.
     */
    private Boolean isAnalyticsQuery = false;
    private LogFormat logFormat;
    private String queryId;
    private String queryName;
    private TordeTroProperties tordeTroProperties;
    private boolean networkAnalysisFlow;
    private int networkAnalysisFetchSize;
    /**
     * Statement timeout in seconds; 0 means no timeout is configured outside the network analysis
     * flow.
     */
    private int queryTimeoutSec;
    /**
     * Row cap passed to the statement; set only in the network analysis flow when a positive
     * result limit was resolved, otherwise null.
     */
    private Integer queryMaxRows;


    /**
     * Constructs a QueryExecutor instance with the necessary dependencies.
     */
    public QueryExecutor(DataSourceFactory dataSourceFactory, JSONObject connectionInfo, boolean isCataloging, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
        // A fresh random id per instance, so two runs that share an executionId can still be told
        // apart in logs.
        this.queryUuid = UUID.randomUUID().toString();
        this.executionId = resolveExecutionId(connectionInfo);
        this.dataSourceFactory = dataSourceFactory;
        this.dataSourceConnectionInfo = connectionInfo;
        this.jsonUtil = new JsonUtil();

        // Accepts the value in any case and in any type whose string form is "true"; a key that is
        // absent leaves the field false.
        if (connectionInfo.get("is_analytics_query") != null) {
            this.isAnalyticsQuery = "true".equalsIgnoreCase(String.valueOf(connectionInfo.get("is_analytics_query")));
        }

        this.queryId = connectionInfo.containsKey("query_id") ? String.valueOf(connectionInfo.get("query_id")) : "";
        this.queryResult = new JSONObject();
        // queryType and runQuery must be present, because calling toString on a missing value
        // throws NullPointerException before any query runs.
        this.queryResult.put("queryType", connectionInfo.get("queryType").toString());
        this.queryResult.put("queryId", connectionInfo.containsKey("queryId") ? connectionInfo.get("queryId") : null);
        this.queryResult.put("name", connectionInfo.containsKey("name") ? connectionInfo.get("name") : null);
        this.queryResult.put("runQuery", connectionInfo.get("runQuery").toString());
        if (connectionInfo.get("columnName") != null) {
            this.queryResult.put("columnName", connectionInfo.get("columnName").toString());
        }
        if (connectionInfo.get("query_metadata") != null) {
            this.queryResult.put("query_metadata", connectionInfo.get("query_metadata").toString());
        }
        // A positive limit is echoed as resultLimit and also caps JSON conversion. For example,
        // result_limit 500 with no maxResultToJsonLimit stores 500L. A maxResultToJsonLimit of
        // "-5" stores 1, and an unparseable one stores 500.
        int resolvedResultLimit = resolveResultLimit(connectionInfo);
        if (resolvedResultLimit > 0) {
            this.queryResult.put("resultLimit", resolvedResultLimit);
            if (connectionInfo.get("maxResultToJsonLimit") != null) {
                this.queryResult.put("maxResultToJsonLimit", Math.max(1L, parseLong(connectionInfo.get("maxResultToJsonLimit"), resolvedResultLimit)));
            } else {
                this.queryResult.put("maxResultToJsonLimit", (long) resolvedResultLimit);
            }
        }
        this.queryName = connectionInfo.containsKey("name") ? String.valueOf(connectionInfo.get("name")) : "";
        this.queryType = String.valueOf(connectionInfo.get("queryType"));
        // Sample queries keep their column keys in their original case instead of being
        // lower-cased by JsonUtil.
        if ("sample_query".equalsIgnoreCase(this.queryType)) {
            jsonUtil.setKeyToLowercase(false);
        }
        this.logFormat = logFormat;
        // The data source is built here, in the constructor, so a bad connection configuration
        // fails at construction, not inside call.
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(this.dataSourceConnectionInfo);
        this.dataSource = dataSourceFactory.getDataSource(config, isCataloging, logFormat);
        this.runQuery = String.valueOf(this.dataSourceConnectionInfo.get("runQuery"));
        this.sourceType = String.valueOf(this.dataSourceConnectionInfo.get("source_type"));
        this.isCdataSrc = "true".equalsIgnoreCase(String.valueOf(this.dataSourceConnectionInfo.get("is_cdata_src")));
        // Comparison ignores case, so "tbls_meta" also counts as a catalog query.
        this.isCatalogQuery = "COLS_META".equalsIgnoreCase(this.queryType) || "TBLS_META".equalsIgnoreCase(this.queryType)
                || "CONS_META".equalsIgnoreCase(this.queryType) || "CONS_META_FOREIGN".equalsIgnoreCase(this.queryType);
        this.tordeTroProperties = tordeTroProperties;
        // This must be assigned before resolveQueryTimeoutSec runs, because the timeout default
        // and ceiling depend on it.
        this.networkAnalysisFlow = parseBoolean(connectionInfo.get("network_analysis_flow"));
        this.networkAnalysisFetchSize = resolveNetworkAnalysisFetchSize(connectionInfo.get("network_analysis_fetch_size"));
        this.queryTimeoutSec = resolveQueryTimeoutSec(connectionInfo);
        // For example, in the network analysis flow with resultLimit 500, the statement is capped
        // at 500 rows. Outside that flow, no row cap is passed.
        this.queryMaxRows = this.networkAnalysisFlow && resolvedResultLimit > 0 ? Integer.valueOf(resolvedResultLimit) : null;

    }


    /**
     * Executes the query while holding a database connection permit.
     *
     * @return A JSONObject containing the results of the query execution.
     * @throws Exception If there is an error during query execution.
     */
    @Override
    public JSONObject call() throws Exception {
        // source_type must be present in the map, or toString throws before the permit is
        // requested.
        String dbType = this.dataSourceConnectionInfo != null
                ? this.dataSourceConnectionInfo.get("source_type").toString() : null;
        DatabaseConnectionSemaphoreManager semaphoreManager = DatabaseConnectionSemaphoreManager.getInstance();
        long startTime = System.currentTimeMillis();
        logger.info(logFormat.getFormattedLog(), "QUERY_START"
                + " | startTime=" + formatEpochMillis(startTime)
                + " | queryContext=" + getQueryContextForLogs()
                + " | truncatedQuery=" + getTruncatedQueryForLogs());
        // The permit is closed when the try block exits, whether executeQuery returns or throws;
        // the data source is disconnected inside executeQuery's finally, while the permit is still
        // held.
        try (DatabaseConnectionSemaphoreManager.DatabasePermit ignored = semaphoreManager.acquire(this.dataSourceConnectionInfo)) {

            executeQuery(dbType);

            long endTime = System.currentTimeMillis();
            long totalTimeMs = endTime - startTime;
            logger.info(logFormat.getFormattedLog(), "QUERY_END | endTime=" + formatEpochMillis(endTime)
                    + " | durationMs=" + totalTimeMs
                    + " | queryContext=" + getQueryContextForLogs());

        } catch (Exception e) {
            // This is reached only when executeQuery rethrows, as it does for analytics queries,
            // so such a failure is logged here as well as inside executeQuery.
            long errorEndTime = System.currentTimeMillis();
            long totalTimeMs = errorEndTime - startTime;
            logger.error(logFormat.getFormattedLog(), "QUERY_FAILED | endTime=" + formatEpochMillis(errorEndTime)
                    + " | durationMs=" + totalTimeMs
                    + " | queryContext=" + getQueryContextForLogs()
                    + " | truncatedQuery=" + getTruncatedQueryForLogs(), e);
            throw e;
        }
        // Runs only on success, because the catch block rethrows; it requests a JVM garbage
        // collection.
        cleanUp();
        return queryResult;
    }

    /**
     * Returns queryResult in every case except analytics failures, which are rethrown.
     * Non-analytics failures are reported only through runStatus "-1" and runError.
     */
    public JSONObject executeQuery(String dbType) throws Exception {
        try {
            // CData sources answer metadata requests through executeCatalog(queryType); no SQL
            // text is involved in that path.
            if (isCdataSrc && isCatalogQuery) {
                dataSource.connect();
                ResultSet resultSet = dataSource.executeCatalog(queryType);
                jsonUtil.updateJsonWithResult(queryResult, resultSet, convertResultToList, resultList, isAnalyticsQuery);
            } else {
                try {
                    executeSelectQueryOrProc(dbType);
                } catch (Exception e) {
                    logger.error("Failed to execute select query or procedure", e);
                    String exceptionMessage = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
                    // Only a timeout-like message from an Amazon S3 source gets a retry; every
                    // other error propagates to the outer catch. The message is lower-cased, so
                    // "Timeout" and "TIMEOUT" both match.
                    if (!exceptionMessage.contains("timeout") || !RefDBType.isAmazonS3(dbType)) {
                        throw e;
                    }
                    logger.info(logFormat.getFormattedLog(), "Timeout exception, applying query limit");
                    // Property lookup whose default is "10000000"; its value is appended verbatim
                    // after " limit ".
                    String limitOnTimeout = tordeTroProperties.getAthenaQueryTimeoutSeconds("10000000");
                    logger.info(logFormat.getFormattedLog(), this.runQuery);
                    // The retry appends a LIMIT clause to the original text and runs it through
                    // executeSelectQuery, skipping the blocked-keyword screening and statement
                    // configuration.
                    String query = this.runQuery + " limit " + limitOnTimeout;
                    logger.info(logFormat.getFormattedLog(), query);
                    jsonUtil.updateJsonWithResult(queryResult, this.dataSource.executeSelectQuery(query), convertResultToList, resultList, isAnalyticsQuery);
                }
            }
        } catch (Exception e) {
            long errorEndTime = System.currentTimeMillis();
            logger.error(logFormat.getFormattedLog(), "QUERY_FAILED | endTime=" + formatEpochMillis(errorEndTime)
                    + " | queryContext=" + getQueryContextForLogs()
                    + " | truncatedQuery=" + getTruncatedQueryForLogs()
                    + " | runError=" + safeForLog(e.getMessage()), e);
            logger.error(logFormat.getFormattedLog(), " runError : " + e.getMessage());
            logger.error(logFormat.getFormattedLog(), " Error Trace : ", e);
            if (isCdataSrc && isCatalogQuery) {
                logger.error(logFormat.getFormattedLog(), "There are no queries running to get the cataloging data by CDATA");
            } else {
                logger.error(logFormat.getFormattedLog(), " Errored query : " + this.runQuery);
            }
            if (isAnalyticsQuery) {
                logger.error("Errored query id : ", queryId);
            }
            // Failure markers that checkRunStatus and getRunStatus read: runStatus "-1" and the
            // exception message, which may be null.
            queryResult.put("runStatus", "-1");
            queryResult.put("runError", e.getMessage());
            if (isAnalyticsQuery) {
                throw e;
            }
        } finally {
            // Disconnect runs on success, on recorded failure and on rethrow. Both execution paths
            // call connect first, so every connect gets a matching disconnect.
            if (dataSource != null) {
                dataSource.disconnect();
            }
        }
        return queryResult;
    }

    private boolean isSqlCommandQueryType() {
        // A null queryType maps to the empty string, which is never in the set, so such queries
        // are never screened or run as writes.
        return SQL_COMMAND_QUERY_TYPES.contains(queryType == null ? "" : queryType.toLowerCase());
    }

    private String getBlockedStatementType(String query) {
        if (StringUtils.isNullOrEmpty(query)) {
            return null;
        }
        // Each statement is checked from its first word, at the text's start and after every
        // ";"; a common table expression is refused when a blocked word follows its WITH.
        int start = 0;
        // For example, with "SELECT 1; drop table t", the first pass sees "SELECT 1; DROP TABLE T"
        // and matches nothing. Then start becomes 9, just after the ";", and that pass sees "DROP
        // TABLE T" and returns "DROP". The loop ends when indexOf finds no further ";" and returns
        // -1, which makes start 0.
        do {
            String trimmedUpper = statementFrom(query, start);
            for (String blockedPrefix : BLOCKED_SQL_STATEMENT_PREFIXES) {
                // Set.of has no fixed iteration order, so when several blocked words occur, which
                // one is reported is not fixed. The WITH test searches the whole upper-cased
                // remainder for the word as a whole word.
                if (trimmedUpper.startsWith(blockedPrefix) || trimmedUpper.startsWith("WITH")
                        && Pattern.compile("\\b" + blockedPrefix + "\\b").matcher(trimmedUpper).find()) {
                    return blockedPrefix;
                }
            }
            start = query.indexOf(';', start) + 1;
        } while (start > 0);
        return null;
    }

    private boolean isDataModificationQuery(String query) {
        if (StringUtils.isNullOrEmpty(query)) {
            return false;
        }
        String trimmedUpper = statementFrom(query, 0);
        for (String prefix : DATA_MODIFICATION_STATEMENT_PREFIXES) {
            if (trimmedUpper.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The upper-cased text from the first word at or after start, past blanks and comments. */
    private String statementFrom(String query, int start) {
        // The region makes lookingAt anchor at start, not at the beginning of the text. The
        // possessive pattern consumes every leading blank and comment without backtracking. For
        // example, "  -- note\n drop t" yields "DROP T". The substring runs to the end of the
        // whole query, so it includes any later statements.
        Matcher leadingComments = LEADING_SQL_COMMENTS.matcher(query).region(start, query.length());
        leadingComments.lookingAt();
        return query.substring(leadingComments.end()).toUpperCase();
    }

    private void executeSelectQueryOrProc(String dbType) throws Exception {
        // Screening happens before connect, so a refused query never opens a connection and only
        // reaches the outer catch as an IllegalArgumentException.
        if (isSqlCommandQueryType() && StringUtils.isNotNullOrEmpty(runQuery)) {
            String blockedStatementType = getBlockedStatementType(runQuery);
            if (blockedStatementType != null) {
                throw new IllegalArgumentException(blockedStatementType + " queries are not allowed");
            }
        }

        dataSource.connect();
        // An empty runQuery connects and then leaves queryResult without results or runStatus.
        if (StringUtils.isNotNullOrEmpty(runQuery)) {
            dataSource.prepareStatement(runQuery, convertResultToList, sourceType);
            if (isSqlCommandQueryType() && isDataModificationQuery(runQuery)) {
                // executeWriteQuery takes no query text, so it works on what prepareStatement
                // received just above; on success, runJson holds only rowsAffected and runStatus
                // is "0".
                int rowsAffected = dataSource.executeWriteQuery();
                JSONObject runJson = new JSONObject();
                runJson.put("rowsAffected", rowsAffected);
                queryResult.put("runJson", runJson);
                queryResult.put("runStatus", "0");
                return;
            }
            if (networkAnalysisFlow) {
                // The fetch size is already clamped to at least 100 by
                // resolveNetworkAnalysisFetchSize. A non-positive timeout is passed as null.
                int fetchSize = Math.max(MIN_FETCH_SIZE, networkAnalysisFetchSize);
                Integer statementTimeoutSec = queryTimeoutSec > 0 ? Integer.valueOf(queryTimeoutSec) : null;
                dataSource.configureStatementExecution(statementTimeoutSec, queryMaxRows, fetchSize);
            } else if (queryTimeoutSec > 0) {
                dataSource.configureStatementExecution(queryTimeoutSec, null, null);
            }
            ResultSet resultSet = dataSource.executeStatement(runQuery);
            // Here the fetch size is set on the returned result set after execution, rather than
            // being configured on the statement beforehand.
            if (!networkAnalysisFlow && !RefDBType.isExcel(dbType)) {
                resultSet.setFetchSize(DEFAULT_FETCH_SIZE);
            }
            jsonUtil.updateJsonWithResult(queryResult, resultSet, convertResultToList, resultList, isAnalyticsQuery);
        }

    }

    private int resolveQueryTimeoutSec(JSONObject connectionInfo) {
        // timeout_sec wins when it is positive; otherwise query_timeout is tried. For example,
        // query_timeout "9000" gives 9000, or 7200 in the network analysis flow. With neither key,
        // the result is 900 in that flow and 0 outside it.
        int timeout = parseInt(connectionInfo != null ? connectionInfo.get("timeout_sec") : null, -1);
        if (timeout <= 0) {
            timeout = parseInt(connectionInfo != null ? connectionInfo.get("query_timeout") : null, -1);
        }
        if (timeout > 0) {
            timeout = Math.max(1, timeout);
            if (networkAnalysisFlow && timeout > NETWORK_ANALYSIS_MAX_QUERY_TIMEOUT_SEC) {
                return NETWORK_ANALYSIS_MAX_QUERY_TIMEOUT_SEC;
            }
            return timeout;
        }
        if (networkAnalysisFlow) {
            return NETWORK_ANALYSIS_DEFAULT_QUERY_TIMEOUT_SEC;
        }
        return 0;
    }

    private int resolveResultLimit(JSONObject connectionInfo) {
        if (connectionInfo == null) {
            return 0;
        }
        // The first positive value among resultLimit, result_limit and maxResultToJsonLimit is
        // used. For example, resultLimit "0" with result_limit "500" gives 500. Missing, zero,
        // negative or unparseable values all give 0.
        int resultLimit = parseInt(connectionInfo.get("resultLimit"), -1);
        if (resultLimit <= 0) {
            resultLimit = parseInt(connectionInfo.get("result_limit"), -1);
        }
        if (resultLimit <= 0) {
            resultLimit = parseInt(connectionInfo.get("maxResultToJsonLimit"), -1);
        }
        return resultLimit > 0 ? resultLimit : 0;
    }

    /**
     * Trims the value's string form before parsing, so " 42 " gives 42; null and unparseable
     * values give defaultValue, and so do values outside int range.
     */
    private int parseInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignore) {
            return defaultValue;
        }
    }

    private long parseLong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignore) {
            return defaultValue;
        }
    }

    /**
     * A string "1" or "0" maps directly; any other string is true only for "true" in any case, so
     * "yes" is false. A number is true when its intValue is non-zero, and any other type is false.
     */
    private boolean parseBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String text) {
            if ("1".equals(text.trim())) {
                return true;
            }
            if ("0".equals(text.trim())) {
                return false;
            }
            return Boolean.parseBoolean(text.trim());
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return false;
    }

    /**
     * The value is not trimmed, so " 200" fails to parse and falls back to 1000. Otherwise the
     * value is clamped into 100..5000: "50" gives 100, and "8000" gives 5000.
     */
    private int resolveNetworkAnalysisFetchSize(Object value) {
        int resolved = NETWORK_ANALYSIS_DEFAULT_FETCH_SIZE;
        if (value != null) {
            try {
                resolved = Integer.parseInt(String.valueOf(value));
            } catch (Exception ignore) {
                resolved = NETWORK_ANALYSIS_DEFAULT_FETCH_SIZE;
            }
        }
        if (resolved < MIN_FETCH_SIZE) {
            return MIN_FETCH_SIZE;
        }
        if (resolved > MAX_FETCH_SIZE) {
            return MAX_FETCH_SIZE;
        }
        return resolved;
    }

    private void cleanUp() {
        System.gc();
    }

    private String formatEpochMillis(long epochMillis) {
        return QUERY_TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    private String getQueryContextForLogs() {
        // The result has the form "sourceId=7, queryId=q1, queryName=n, queryType=t,
        // {exec__uuid}"; missing values appear as empty text.
        String sourceId = dataSourceConnectionInfo != null && dataSourceConnectionInfo.containsKey("source_id")
                ? safeForLog(String.valueOf(dataSourceConnectionInfo.get("source_id"))) : "";
        return "sourceId=" + sourceId
                + ", queryId=" + safeForLog(queryId)
                + ", queryName=" + safeForLog(queryName)
                + ", queryType=" + safeForLog(queryType)
                + ", {" + safeForLog(executionId) + "__" + queryUuid + "}";
    }

    private String getTruncatedQueryForLogs() {
        if (StringUtils.isNullOrEmpty(runQuery)) {
            return "";
        }
        // Debug logging gets the full, uncompacted query. Otherwise, a compacted query of 150
        // characters is logged as its first 100 characters plus "...".
        if (logger.logger.isDebugEnabled()) {
            return runQuery;
        }
        String compactQuery = runQuery.replaceAll("\\s+", " ").trim();
        if (compactQuery.length() <= QUERY_LOG_TRUNCATE_LENGTH) {
            return compactQuery;
        }
        return compactQuery.substring(0, QUERY_LOG_TRUNCATE_LENGTH) + "...";
    }

    private String safeForLog(String value) {
        return StringUtils.isNotNullOrEmpty(value) ? value : "";
    }

    /**
     * The id is searched for in this order: top-level keys, then the metadata, callback_metadata
     * and query_metadata entries (only when they hold JSON objects, not strings), then queryId.
     * When none yields a value, "unknownExecutionId" is used.
     */
    private String resolveExecutionId(JSONObject connectionInfo) {
        if (connectionInfo == null) {
            return "unknownExecutionId";
        }
        String executionId = extractExecutionIdFromJson(connectionInfo);
        if (StringUtils.isNotNullOrEmpty(executionId)) {
            return executionId;
        }
        String[] nestedKeys = {"metadata", "callback_metadata", "query_metadata"};
        for (String nestedKey : nestedKeys) {
            Object nestedObj = connectionInfo.get(nestedKey);
            if (nestedObj instanceof JSONObject nestedJson) {
                executionId = extractExecutionIdFromJson(nestedJson);
                if (StringUtils.isNotNullOrEmpty(executionId)) {
                    return executionId;
                }
            }
        }
        String fallbackQueryId = connectionInfo.containsKey("queryId")
                ? String.valueOf(connectionInfo.get("queryId")) : "";
        if (StringUtils.isNotNullOrEmpty(fallbackQueryId) && !"null".equalsIgnoreCase(fallbackQueryId)) {
            return fallbackQueryId;
        }
        return "unknownExecutionId";
    }

    private String extractExecutionIdFromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        // The keys are tried in this order, and the first usable one wins. The "null" check
        // rejects present keys whose value is null, since String.valueOf turns those into "null".
        String[] executionIdKeys = {"execution_id", "executionId", "job_execution_id", "job_id"};
        for (String key : executionIdKeys) {
            if (obj.containsKey(key)) {
                String value = String.valueOf(obj.get(key));
                if (StringUtils.isNotNullOrEmpty(value) && !"null".equalsIgnoreCase(value)) {
                    return value;
                }
            }
        }
        return null;
    }



    /**
     * Retrieves the response object.
     *
     * @return The response object.
     */
    public JSONObject getResponseObject() {
        return responseObject;
    }

    /**
     * Retrieves the result list.
     *
     * @return The result list.
     */
    public ArrayList<String> getResultList() {
        return resultList;
    }

    /**
     * Returns the value's string form, or null when the key is absent or maps to null.
     */
    public String getProperty(JSONObject obj, String prop) {
        return obj.get(prop) != null? String.valueOf(obj.get(prop)): null;
    }


    /**
     * Retrieves the data source factory.
     *
     * @return The data source factory.
     */
    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /**
     * Retrieves the connection information.
     *
     * @return The connection information.
     */
    public JSONObject getDataSourceConnectionInfo() {
        return dataSourceConnectionInfo;
    }

    /**
     * Retrieves the query results.
     *
     * @return The query results.
     */
    public JSONObject getQueryResults() {
        return queryResult;
    }

    /**
     * Checks if the results should be converted to a list.
     *
     * @return True if results should be converted to a list, false otherwise.
     */
    public boolean getConvertResultToList() {
        return convertResultToList;
    }


    /**
     * The result is the larger of EXPORT_LIMIT from the exportConfigs JSON and resultLimit, which
     * defaults to 300. For example, EXPORT_LIMIT 1000 with resultLimit 500 gives 1000, and
     * EXPORT_LIMIT 200 gives 500. The value 70000 is returned only when parsing throws, including
     * when metaData is null.
     */
    public Long maxResultToJsonLimit(JSONObject metaData) {
        Long maxResultLimit = Long.valueOf(70000);
        try {
            JsonUtil jsonUtil = new JsonUtil();
           JSONObject exportJSONOption = jsonUtil.parseStringToJsonObject(String.valueOf(metaData.get("exportConfigs")));
            Long exportLimit = (exportJSONOption != null && exportJSONOption.get("EXPORT_LIMIT") != null) ? Long.valueOf(
                    exportJSONOption.get("EXPORT_LIMIT").toString()): null;
            Long resultLimit = (metaData != null && metaData.get("resultLimit") != null) ?
                    Long.valueOf(getProperty(metaData, "resultLimit")): Long.valueOf(300);
            maxResultLimit = (exportLimit != null && exportLimit > resultLimit) ? exportLimit : resultLimit;
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Exception: ", e);
        }
        return maxResultLimit;
    }

    /**
     * Results are returned only when runStatus is "0" and runJson exists; a cast failure is logged
     * and yields an empty array. A write result's runJson holds no "results" entry, so this
     * returns null for it.
     */
    public static JSONArray getRunJson(JSONObject jsonObject) {
        try {
            String runStatus = getRunStatus(jsonObject);
            if (runStatus.equalsIgnoreCase("0") && jsonObject.get("runJson") != null) {
                JSONObject runJson = (JSONObject) jsonObject.get("runJson");
                return (JSONArray) runJson.get("results");
            }
            return new JSONArray(); // Return empty array if execution failed or has no results
        } catch (Exception e) {
            logger.error("Failed to parse run JSON from query result", e);
            return new JSONArray();
        }
    }

    /**
     * A count is returned only for a "0" status whose runJson holds a numeric rowsAffected; every
     * other shape gives 0.
     */
    public static int getRowsAffected(JSONObject jsonObject) {
        try {
            if (!"0".equalsIgnoreCase(getRunStatus(jsonObject))) {
                return 0;
            }
            if (!(jsonObject.get("runJson") instanceof JSONObject runJson)) {
                return 0;
            }
            if (!(runJson.get("rowsAffected") instanceof Number rowsAffected)) {
                return 0;
            }
            return rowsAffected.intValue();
        } catch (Exception e) {
            logger.error("Failed to extract rows affected from query result", e);
            return 0;
        }
    }


    /**
     * A missing runStatus yields the string "null", not null.
     */
    public static String getRunStatus(JSONObject jsonObject) {
        return String.valueOf(jsonObject.get("runStatus"));
    }


    public static String getKeyOrders(JSONObject jsonObject) {
        // runJson must be present, because a missing one makes the get call on null throw
        // NullPointerException.
        JSONObject runJson = (JSONObject) jsonObject.get("runJson");
        return String.valueOf(runJson.get("keysOrder"));
    }

    public static String getRunError(JSONObject jsonObject) {
        return String.valueOf(jsonObject.get("runError"));
    }
    /**
     * Only an explicit "-1" counts as failure, so a result with no runStatus at all passes this
     * check.
     */
    public static boolean checkRunStatus(JSONObject jsonObject) {
        return !getRunStatus(jsonObject).equalsIgnoreCase("-1");
    }

}
