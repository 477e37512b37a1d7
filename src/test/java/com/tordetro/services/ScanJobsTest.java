/*
 * Boots the Spring application against an in-process CloudControlPlaneStandIn and PostgreSQL, and
 * drives the scan and ready-job pollers through JobExecutorService. It checks what they leave
 * behind: files under the store directory, callbacks listed at /admin/return-control, and messages
 * at /admin/received. The static block starts the server before Spring reads its ports through the
 * dynamic properties. runScans seeds data, writes connection configs and five scan job files, runs
 * the scan poller once and waits until every execution has called back. The first test to call it
 * does this work, and scansStartedAt makes later calls return at once.
 */
package com.tordetro.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.tordetro.schedule.JobExecutorService;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import standin.CloudControlPlaneStandIn;

/**
 * Scan jobs and ready jobs as the pollers take them from the cloud stand-in (in-process) and run
 * them against the PostgreSQL test database (.ci/setup-db.sh). The scan jobs are variants of
 * stubs/data/scan_jobs/scan-local-postgres.json, all started by one poller run.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class ScanJobsTest {

    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/tordetro_test";
    static final Path DIR;
    static final CloudControlPlaneStandIn STAND_IN;
    static final JSONParser PARSER = new JSONParser();
    /**
     * Set when the scan poller is started. Zero means the scans have not run yet, and the crawler
     * case measures catalog file times from this value.
     */
    static long scansStartedAt;

    static {
        // Runs at class load, before Spring asks for the dynamic properties, so the ports exist
        // when they are read. Ports 0 choose free ports. The scan_jobs and ready_jobs folders must
        // exist before job files are written into them. The last argument, which the websocket
        // test points at its python process, gets port 1 here.
        try {
            DIR = Files.createTempDirectory("scan-jobs-test");
            Files.createDirectories(DIR.resolve("data/scan_jobs"));
            Files.createDirectories(DIR.resolve("data/ready_jobs"));
            STAND_IN = new CloudControlPlaneStandIn(0, 0, DIR.resolve("data"), DIR.resolve("store"), "http://127.0.0.1:1");
            STAND_IN.start();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any start-up failure is
            // rethrown unchecked and the class fails to load.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    JobExecutorService jobExecutorService;

    /**
     * Points the control plane and websocket URLs at the running server, and the connections
     * folder at the temp directory, where connection() writes the configs the application reads.
     */
    @DynamicPropertySource
    static void standInSettings(DynamicPropertyRegistry registry) {
        registry.add("control.plane.base.url", ScanJobsTest::base);
        registry.add("websocket.url", () -> "ws://127.0.0.1:" + STAND_IN.getWsPort());
        registry.add("tordetro.api.key", () -> "test-api-key");
        registry.add("https.cert.type", () -> "selfSigned");
        registry.add("tordetro.connections.folder", () -> DIR.resolve("connections").toString());
        // A version with a suffix still compares by its numbers: newer than 2.0.7, so the stored connection config is read.
        registry.add("saws.version", () -> "2.0.8-rc1");
    }

    @AfterAll
    static void stopStandIn() {
        // The server was started once in the static block, so it is stopped once, after all tests.
        STAND_IN.stop();
    }

    /**
     * Covers the unchanged stub job, whose files and callback use its own execution id
     * scan-exec-local-postgres rather than the job name. It expects table, column and constraint
     * catalog files, five per-table input files, foreign-key edges from the lineage query, and a
     * callback with a task token whose payload marks a lineage scan. scan-batches lost its lineage
     * template in scanJob, so it must report false.
     */
    @Test
    void scanJobRunsFromPollerToStepFunctionCallback(CapturedOutput output) throws Exception {
        runScans(output);
        String scan = "scans/scan-exec-local-postgres/";
        for (String file : List.of("table", "column", "constraint")) {
            assertThat(DIR.resolve("store/" + scan + file + "_catalog_metadata.json")).exists();
        }
        JSONObject customers = stored(scan + "scan_sales.customers_input.json");
        assertThat((JSONObject) customers.get("cols")).containsKeys("id", "name", "email");
        assertThat((JSONObject) customers.get("cons")).containsKey("id_customers_pkey");
        JSONObject rowCount = (JSONObject) ((JSONArray) customers.get("profile")).get(0);
        // Checked through the JSON text, so the test does not depend on the Java number type of
        // row_count.
        assertThat(rowCount.toJSONString()).contains("\"row_count\":3");
        assertThat(inputFiles("scan-exec-local-postgres")).hasSize(5);
        assertThat(Files.readString(DIR.resolve("store/" + scan + "response_fk_edges_read_foreign_keys.json")))
                .contains("orders_customer_id_fkey", "employees_department_id_fkey");

        JSONObject callback = callback("scan-exec-local-postgres");
        assertThat(String.valueOf(callback.get("taskToken"))).isNotBlank().isNotEqualTo("null");
        assertThat(payload(callback).get("is_linage_scan")).isEqualTo(true);
        assertThat(payload(callback("scan-batches")).get("is_linage_scan")).isEqualTo(false);
    }

    @Test
    void failedCatalogQueryUploadsErrorAndStillReturnsControl(CapturedOutput output) throws Exception {
        runScans(output);
        JSONObject error = stored("scans/scan-bad-query/error_output.json");
        assertThat(error.get("is_errored")).isEqualTo(true);
        assertThat(String.valueOf(error.get("error_msg"))).contains("scan_missing");
        assertThat(payload(callback("scan-bad-query")).get("execution_id")).isEqualTo("scan-bad-query");
    }

    @Test
    void glueCrawlerSourceWaitsForReadyBeforeCatalog(CapturedOutput output) throws Exception {
        runScans(output);
        Path catalog = DIR.resolve("store/scans/scan-crawler/table_catalog_metadata.json");
        // The stand-in answers RUNNING to the first status call; the gateway asks again 10 s later.
        assertThat(Files.getLastModifiedTime(catalog).toMillis() - scansStartedAt).isGreaterThanOrEqualTo(9_000);
        assertThat(post("/gateway/crawler-status", "{\"region\":\"local\",\"crawler-name\":\"orders-crawler\"}"))
                .contains("READY");
    }

    @Test
    void readyJobsAreExecutedAndTheirWorkflowRuns(CapturedOutput output) throws Exception {
        // Skips runScans. It waits for a connection id and the poller's first "Ready Jobs:" log,
        // so the start-up tick is over before the job file appears. The stub's URL is rewritten to
        // this server's port.
        await().atMost(Duration.ofSeconds(60)).until(() -> APIGatewayWebsocketClient.connectionId != null
                && output.getOut().contains("Ready Jobs:"));
        String job = Files.readString(Path.of("stubs/data/ready_jobs/ready-job-ecs-task.json"))
                .replace("http://127.0.0.1:9090", base());
        Files.writeString(DIR.resolve("data/ready_jobs/ready-job-ecs-task.json"), job);

        jobExecutorService.runForJobExecutions();

        // Done when a workflow log has arrived and the task metadata response is stored. The
        // logged job list must leave out account_id, and the job must be gone from the ready list.
        await().atMost(Duration.ofSeconds(60)).until(() -> get("/admin/received").contains("workflow-log")
                && storedFiles("workflows").anyMatch(p -> p.toString().endsWith("response_task_metadata_get_task.json")));
        String readyJobsLog = output.getOut().lines().filter(l -> l.contains("Ready Jobs: [{")).findFirst().orElseThrow();
        assertThat(readyJobsLog).contains("ready-job-ecs-task").doesNotContain("account_id");
        assertThat(get("/gateway/jobs/ready")).doesNotContain("ready-job-ecs-task");
    }

    @Test
    void scanRulesSchemaFilterBatchesSmartScanAndConstraintKeys(CapturedOutput output) throws Exception {
        // Uses the shared scan run. Asserting that no fourth batch file exists catches an extra
        // empty batch. departments is unchanged against the existing-scan file copied in runScans,
        // while orders has changed. In scan-sales, products is skipped because
        // smart_scan_excluded_tables names it.
        runScans(output);
        // schema_names "'scan_sales'" keeps that schema's tables only.
        JSONArray salesTables = (JSONArray) PARSER.parse(Files.readString(DIR.resolve("store/scans/scan-sales/table_catalog_metadata.json")));
        assertThat(salesTables).hasSize(3).allSatisfy(t -> assertThat(((JSONObject) t).get("table_schem")).isEqualTo("scan_sales"));
        assertThat(inputFiles("scan-sales")).hasSize(3);
        // Five tables in batches of two.
        assertThat(storedArray("scans/scan-batches/batch_1_input.json")).hasSize(2);
        assertThat(storedArray("scans/scan-batches/batch_2_input.json")).hasSize(2);
        assertThat(storedArray("scans/scan-batches/batch_3_input.json")).hasSize(1);
        assertThat(DIR.resolve("store/scans/scan-batches/batch_4_input.json")).doesNotExist();
        // Smart scan: unchanged since the previous scan, or excluded, means not profiled.
        JSONObject departments = stored("scans/scan-exec-local-postgres/scan_hr.departments_input.json");
        assertThat(departments.get("profiling_skipped")).isEqualTo(true);
        assertThat(departments).doesNotContainKey("profile");
        JSONObject orders = stored("scans/scan-exec-local-postgres/scan_sales.orders_input.json");
        assertThat(orders.get("profiling_skipped")).isEqualTo(false);
        assertThat(orders).containsKey("profile");
        assertThat(stored("scans/scan-sales/scan_sales.products_input.json")).doesNotContainKey("profile");
        // Constraints are keyed column + constraint name.
        assertThat((JSONObject) orders.get("cons")).containsOnlyKeys("id_orders_pkey",
                "customer_id_orders_customer_id_fkey", "product_id_orders_product_id_fkey");
    }

    /** Seeds the database, puts the scan jobs on the stand-in once the start-up tick has passed, polls once and waits for every callback. */
    void runScans(CapturedOutput output) throws Exception {
        // Only the first caller seeds the database and runs the scans. Every later test reads the
        // same store, so no test may assume a fresh one.
        if (scansStartedAt > 0) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(PG_URL, "tordetro", "tordetro")) {
            // The whole seed script is sent as one statement string, which the PostgreSQL driver
            // accepts when it holds several semicolon-separated statements.
            connection.createStatement().execute(Files.readString(Path.of("stubs/sql/local-postgres-scan.sql")));
        }
        // Three configs point at the same database: a plain source, one limited by schema_names,
        // and an AS3-typed one set up with a glue crawler for the crawler case.
        connection("local-postgres", "PSQ", c -> { });
        connection("local-postgres-sales", "PSQ", c -> c.put("schema_names", "'scan_sales'"));
        connection("local-athena", "AS3", c -> {
            c.put("useGlueCrawler", true);
            c.put("glueCrawler", "orders-crawler");
            c.put("region", "local");
        });
        Files.copy(Path.of("stubs/data/scan_jobs/scan-local-postgres.existing.json"),
                DIR.resolve("data/scan_jobs/scan-local-postgres.existing.json"));
        // scan-local-postgres keeps the stub's own execution id and lineage template. The other
        // four jobs are the same stub renamed and adjusted by their tweaks.
        scanJob("scan-local-postgres", j -> { });
        scanJob("scan-sales", j -> {
            j.put("source_id", "local-postgres-sales");
            j.put("scan_options_included", options("CTG", "PRF"));
            j.put("smart_scan_excluded_tables", options("scan_sales.products"));
        });
        scanJob("scan-batches", j -> {
            j.put("scan_options_included", options("CTG"));
            j.put("catalog_batch_size", 2);
        });
        scanJob("scan-bad-query", j -> {
            j.put("scan_options_included", options("CTG"));
            ((JSONObject) catalog(j).get(0)).put("runQuery", "select * from scan_missing.nothing");
        });
        scanJob("scan-crawler", j -> {
            j.put("source_id", "local-athena");
            j.put("source_type", "AS3");
            j.put("scan_options_included", options("CTG"));
        });
        // The poller's start-up log must appear first, so the single explicit run below comes
        // after the start-up tick.
        await().atMost(Duration.ofSeconds(60)).until(() -> output.getOut().contains("Scan JobIds:"));
        scansStartedAt = System.currentTimeMillis();
        jobExecutorService.runForScanJobs();
        // Matches ids as substrings of the raw callback list for up to 120 s. The first job is
        // awaited as scan-exec-local-postgres, the id inside the stub file.
        await().atMost(Duration.ofSeconds(120)).until(() -> get("/admin/return-control"), callbacks -> Stream.of(
                "scan-exec-local-postgres", "scan-sales", "scan-batches", "scan-bad-query", "scan-crawler").allMatch(callbacks::contains));
    }

    /**
     * Writes <sourceId>.json into the folder the application reads connections from. The tweak
     * adds source-specific keys before writing.
     */
    static void connection(String sourceId, String type, Consumer<JSONObject> tweak) throws Exception {
        JSONObject config = new JSONObject();
        config.put("url", PG_URL);
        config.put("user", "tordetro");
        config.put("password", "tordetro");
        config.put("source_type", type);
        config.put("source_id", sourceId);
        tweak.accept(config);
        Files.createDirectories(DIR.resolve("connections"));
        Files.writeString(DIR.resolve("connections/" + sourceId + ".json"), config.toJSONString());
    }

    static void scanJob(String id, Consumer<JSONObject> tweak) throws Exception {
        // The stub is parsed again for each job, so one job's tweaks never reach another. Every
        // job except scan-local-postgres gets its own execution id and loses the lineage query
        // template.
        JSONObject job = (JSONObject) PARSER.parse(Files.readString(Path.of("stubs/data/scan_jobs/scan-local-postgres.json")));
        if (!id.equals("scan-local-postgres")) {
            job.put("execution_id", id);
            ((JSONObject) job.get("queries_template")).remove("lineage");
        }
        tweak.accept(job);
        Files.writeString(DIR.resolve("data/scan_jobs/" + id + ".json"), job.toJSONString());
    }

    static JSONArray catalog(JSONObject job) {
        // The template's catalog query list. scan-bad-query overwrites the runQuery of its first
        // entry.
        return (JSONArray) ((JSONObject) job.get("queries_template")).get("catalog");
    }

    static JSONArray options(String... values) {
        JSONArray array = new JSONArray();
        array.addAll(List.of(values));
        return array;
    }

    static JSONObject callback(String executionId) throws Exception {
        // Returns the callback whose Payload carries this execution id, and fails the test with an
        // AssertionError if none has arrived.
        for (Object body : (JSONArray) PARSER.parse(get("/admin/return-control"))) {
            if (String.valueOf(payload((JSONObject) body).get("execution_id")).equals(executionId)) {
                return (JSONObject) body;
            }
        }
        throw new AssertionError("no callback for " + executionId);
    }

    static JSONObject payload(JSONObject callback) throws Exception {
        // A callback's output holds JSON as text, so it is parsed a second time before Payload is
        // read.
        return (JSONObject) ((JSONObject) PARSER.parse(String.valueOf(callback.get("output")))).get("Payload");
    }

    static JSONObject stored(String key) throws Exception {
        return (JSONObject) PARSER.parse(Files.readString(DIR.resolve("store/" + key)));
    }

    static JSONArray storedArray(String key) throws Exception {
        return (JSONArray) PARSER.parse(Files.readString(DIR.resolve("store/" + key)));
    }

    static Stream<Path> storedFiles(String folder) throws Exception {
        // Returns an empty stream while the folder does not exist yet, so polling callers can ask
        // before anything is stored. Files.walk also yields the folder itself and all subfolders.
        Path root = DIR.resolve("store/" + folder);
        return Files.isDirectory(root) ? Files.walk(root) : Stream.empty();
    }

    static List<Path> inputFiles(String executionId) throws Exception {
        // Per-table input files start with the schema name, which begins with scan_ here
        // (scan_sales.customers_input.json). batch_N_input.json and the catalog files do not
        // match.
        return storedFiles("scans/" + executionId).filter(p -> p.getFileName().toString().matches("scan_.*_input\\.json")).toList();
    }

    static String base() {
        return "http://127.0.0.1:" + STAND_IN.getHttpPort();
    }

    /**
     * Returns only the response body; the status code is not read.
     */
    static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static String post(String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
