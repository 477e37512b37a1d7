/*
 * Boots the application with an empty websocket URL, so ConnectionManager must look the URL up
 * from CloudControlPlaneStandIn. Each test posts messages to /admin/send, which are relayed over
 * the socket, then polls /admin/received for the application's replies. The static block starts a
 * python service as a child process on a free port, starts the server with that port, and creates
 * a two-row ws_items table, all before Spring reads the ports. DirtiesContext closes the
 * application context after this class, taking its socket with it.
 */
package com.tordetro.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.tordetro.properties.TordeTroProperties;

import standin.CloudControlPlaneStandIn;

/**
 * The websocket jobs end to end: the gateway's socket (opened by ConnectionManager, the URL from
 * the lookup path) to the cloud stand-in, which relays each message given to /admin/send; the
 * python stand-in as a process; PostgreSQL from .ci/setup-db.sh with the stored source
 * stubs/connections/local-postgres.json.
 */
@SpringBootTest
@DirtiesContext
class WebsocketJobsTest {

    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/tordetro_test";
    static final Path DIR;
    static final Process PYTHON;
    static final int PYTHON_PORT;
    static final CloudControlPlaneStandIn STAND_IN;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // The python port is chosen first because the server is given its URL. The server must be
        // running before Spring calls base() and reads its websocket port.
        try {
            DIR = Files.createTempDirectory("websocket-test");
            Files.createDirectories(DIR.resolve("data/ready_jobs"));
            PYTHON_PORT = freePort();
            // Output and errors go to python.log in the temp directory, so the child never blocks
            // on an unread pipe.
            PYTHON = new ProcessBuilder("python3", "stubs/python_service.py", "--port", String.valueOf(PYTHON_PORT))
                    .redirectErrorStream(true).redirectOutput(DIR.resolve("python.log").toFile()).start();
            STAND_IN = new CloudControlPlaneStandIn(0, 0, DIR.resolve("data"), DIR.resolve("store"), "http://127.0.0.1:" + PYTHON_PORT);
            STAND_IN.start();
            // Tries up to 100 times, 200 ms apart, about 20 s in all. It does not fail if the port
            // never opens.
            for (int i = 0; i < 100 && !listening(PYTHON_PORT); i++) {
                Thread.sleep(200); // awaitility's thread would wait for this class's initialization
            }
            // Rows 1 and 2 only. Commands later add ids 3 and 4, but every select here filters on
            // id <= 2, so test order does not change the expected rows.
            try (Connection db = DriverManager.getConnection(PG_URL, "tordetro", "tordetro"); Statement st = db.createStatement()) {
                st.execute("drop table if exists ws_items");
                st.execute("create table ws_items (id int, name text)");
                st.execute("insert into ws_items values (1, 'a'), (2, 'b')");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // websocket.url is empty so the lookup path is taken. stubs/connections supplies the
        // stored source local-postgres.
        registry.add("tordetro.api.key", () -> "test-key");
        registry.add("control.plane.base.url", WebsocketJobsTest::base);
        registry.add("websocket.url", () -> "");
        registry.add("python.service.port", () -> PYTHON_PORT);
        registry.add("tordetro.connections.folder", () -> "stubs/connections");
    }

    @AfterAll
    static void stop() {
        // Stops the server and ends the python process after all tests.
        STAND_IN.stop();
        PYTHON.destroy();
    }

    @Autowired
    ConnectionManager connectionManager;

    @Autowired
    TordeTroProperties props;

    @Test
    void connectsWithHeadersKeepsItsIdAndReconnects() throws Exception {
        JSONObject first = awaitOpenConnection(null);
        JSONObject headers = (JSONObject) first.get("headers");
        assertThat(headers).containsEntry("x-api-key", "test-key").containsEntry("save_conn_id_in_db", "true");
        String firstId = (String) first.get("connection_id");
        await().until(() -> firstId.equals(APIGatewayWebsocketClient.connectionId));

        assertThat(ConnectionManager.checkConnection("ws://127.0.0.1:" + STAND_IN.getWsPort(), props)).isTrue();
        assertThat(ConnectionManager.checkConnection("ws://127.0.0.1:" + freePort(), props)).isFalse();
        assertThat(APIGatewayWebsocketClient.connectionId).as("a probe leaves the gateway's id alone").isEqualTo(firstId);

        post("/admin/drop", "");
        await().until(() -> APIGatewayWebsocketClient.connectionId == null);
        connectionManager.connect();
        String secondId = (String) awaitOpenConnection(firstId).get("connection_id");
        await().until(() -> secondId.equals(APIGatewayWebsocketClient.connectionId));
    }

    @Test
    void executeCommandRunsJdbcAndApiCommandsAndOffloadsLargeResults() throws Exception {
        // Names only the stored source id, so the connection settings come from stubs/connections.
        String jdbc = "\"type\":\"JDBC\",\"connection\":{\"db_connection_props\":{\"sourceId\":\"local-postgres\"}}";
        command("ec-select", jdbc + ",\"command\":{\"db_query\":\"select id, name from ws_items where id <= 2 order by id\"}");
        command("ec-insert", jdbc + ",\"command\":{\"db_query\":\"insert into ws_items values (3, 'c')\"}");
        command("ec-delete", jdbc + ",\"command\":{\"db_query\":\"delete from ws_items\"}");
        List<String> hiddenDeletes = List.of("/* tidy */ delete from ws_items", "select 1; delete from ws_items",
                "with gone as (delete from ws_items returning id) select count(*) from gone");
        for (int i = 0; i < hiddenDeletes.size(); i++) {
            command("ec-delete-" + i, jdbc + ",\"command\":{\"db_query\":\"" + hiddenDeletes.get(i) + "\"}");
        }
        command("ec-insert-commented", jdbc + ",\"command\":{\"db_query\":\"-- one more\\ninsert into ws_items values (4, 'd')\"}");
        command("ec-noquery", jdbc + ",\"command\":{\"timeout\":30}");
        command("ec-api", "\"type\":\"API\",\"connection\":{\"base_url\":\"" + base() + "\"},\"command\":{\"method\":\"GET\",\"path\":\"/ecs/task\"}");
        String big = jdbc + ",\"command\":{\"db_query\":\"select repeat('x', 30000) as big\"}";
        // ${filename} stays in the key as a placeholder. The reply's s3_upload key is then fetched
        // back from /s3.
        command("ec-big", big + ",\"s3_pre_signed_post_url\":{\"url\":\"" + base() + "/s3\",\"fields\":{\"key\":\"commands/${filename}\"}}");
        command("ec-big-nourl", big);

        JSONObject select = reply("execute-command", "execution_id", "ec-select");
        assertThat(select).containsEntry("status", "success");
        // json-simple parses whole numbers as Long, hence 1L and 2L in the expected rows.
        assertThat((JSONArray) output(select).get("result")).containsExactly(Map.of("id", 1L, "name", "a"), Map.of("id", 2L, "name", "b"));
        assertThat(meta(reply("execute-command", "execution_id", "ec-insert"))).containsEntry("rows_affected", 1L);
        JSONObject delete = reply("execute-command", "execution_id", "ec-delete");
        assertThat(delete).containsEntry("status", "failed");
        assertThat(((JSONObject) delete.get("error")).get("message").toString()).contains("DELETE queries are not allowed");
        for (int i = 0; i < hiddenDeletes.size(); i++) {
            assertThat(reply("execute-command", "execution_id", "ec-delete-" + i).get("error").toString()).contains("DELETE queries are not allowed");
        }
        assertThat(meta(reply("execute-command", "execution_id", "ec-insert-commented"))).containsEntry("rows_affected", 1L);
        JSONObject noQuery = reply("execute-command", "execution_id", "ec-noquery");
        assertThat(noQuery).containsEntry("status", "failed").containsEntry("status_code", 500L);

        JSONObject api = reply("execute-command", "execution_id", "ec-api");
        assertThat(api).containsEntry("status", "success").containsEntry("status_code", 200L);
        assertThat(output(api).get("result").toString()).contains("arn:aws:ecs:local");
        assertThat((JSONObject) meta(api).get("response_headers")).isNotEmpty();

        JSONObject s3Upload = (JSONObject) output(reply("execute-command", "execution_id", "ec-big")).get("s3_upload");
        assertThat(get("/s3/" + s3Upload.get("key"))).contains("xxxxxxxxxx");
        JSONObject noUrl = reply("execute-command", "execution_id", "ec-big-nourl");
        assertThat(noUrl).containsEntry("status", "failed").containsEntry("status_code", 500L);
        assertThat(meta(noUrl)).containsEntry("s3_upload_failed", true);
    }

    @Test
    void answersTestConnectionAndAnalyticsQueryAndReplacesFiles() throws Exception {
        String config = "{\"url\":\"" + PG_URL + "\",\"user\":\"tordetro\",\"source_type\":\"PSQ\",\"password\":";
        send("test-connection", "{\"source_id\":\"tc-good\",\"connection_config\":" + config + "\"tordetro\"}}");
        send("test-connection", "{\"source_id\":\"tc-bad\",\"connection_config\":" + config + "\"wrong\"}}");
        send("analytics-query", "{\"source_id\":\"local-postgres\",\"query_id\":\"aq-1\",\"execution_id\":\"ae-1\","
                + "\"runQuery\":\"select name from ws_items where id <= 2 order by id\"}");
        Files.createDirectories(DIR.resolve("store/files"));
        Files.writeString(DIR.resolve("store/files/new.txt"), "replaced content");
        Path target = DIR.resolve("replaced/target.txt");
        send("replace-file", "{\"file_path\":\"" + target + "\",\"download_url\":\"" + base() + "/s3/files/new.txt\"}");

        assertThat(reply("test-connection", "source_id", "tc-good")).containsEntry("status", "success");
        JSONObject bad = reply("test-connection", "source_id", "tc-bad");
        assertThat(bad).containsEntry("status", "failed");
        assertThat(bad.get("error").toString()).contains("password authentication failed");
        JSONObject analytics = reply("analytics-query", "query_id", "aq-1");
        assertThat(analytics).containsEntry("status", "success").containsEntry("execution_id", "ae-1");
        assertThat((JSONArray) analytics.get("result")).containsExactly(Map.of("name", "a"), Map.of("name", "b"));
        assertThat(reply("replace-file", "file_path", target.toString())).containsEntry("status", "success");
        assertThat(Files.readString(target)).isEqualTo("replaced content");
    }

    @Test
    void networkAnalysisPassesItsSettingsToTheJdbcAction() throws Exception {
        // replaceFirst puts timeout_sec 1 and resultLimit 5 at the start of the workflow object.
        // pg_sleep(5) must then be cancelled, which shows up as a workflow-log message with
        // PostgreSQL's "canceling statement" text.
        send("network-analysis", workflow("na-exec", "select pg_sleep(5)").replaceFirst("\\{", "{\"timeout_sec\":1,\"resultLimit\":5,"));
        reply("workflow-log", m -> "na-exec".equals(m.get("execution_id")) && m.get("message").toString().contains("canceling statement"));
    }

    @Test
    void executeJobReachesTheExecuteJobPath() throws Exception {
        // The ready job file is written before execute-job names it. Its workflow must log an
        // action, and the ready list must then be empty.
        Files.writeString(DIR.resolve("data/ready_jobs/job-1.json"), "{\"job_id\":\"job-1\",\"workflow\":" + workflow("job-exec", "select 1 as one") + "}");
        send("execute-job", "{\"job_id\":\"job-1\",\"job_category\":\"WORKFLOW\"}");
        JSONObject log = reply("workflow-log", "execution_id", "job-exec");
        assertThat(log.get("message").toString()).contains("Executing action");
        assertThat(get("/gateway/jobs/ready")).isEqualTo("[]");
    }

    @Test
    void survivesBadMessagesUnknownContextsAndMissingIds() throws Exception {
        String id = await().until(() -> APIGatewayWebsocketClient.connectionId, v -> v != null);
        post("/admin/send", "not json");
        send("no-such-context", "{}");
        post("/admin/send", "{\"context\":\"connection-id\"}");
        send("execute-job", "{\"job_category\":\"WORKFLOW\"}");
        send("analytics-query", "{\"query_id\":\"aq-missing\",\"runQuery\":\"select 1\"}");
        send("test-connection", "{\"source_id\":\"tc-missing\"}");

        assertThat(reply("analytics-query", "query_id", "aq-missing").get("error").toString()).contains("source_id: null");
        assertThat(reply("test-connection", "source_id", "tc-missing").get("error")).isEqualTo("connection_config is required");
        assertThat(APIGatewayWebsocketClient.connectionId).isEqualTo(id);
    }

    static String workflow(String executionId, String query) {
        // Builds a one-state, one-action JDBC workflow on source pg. Every single quote is turned
        // into a double quote at the end, so the query must not contain single quotes.
        return ("{'workflow_id':'wf-" + executionId + "','source_configs':[{'src_id':'pg','url':'" + PG_URL
                + "','user':'tordetro','password':'tordetro','source_type':'PSQ'}],"
                + "'workflow_data_store':{'context':{'execution_id':'" + executionId + "'},'outputs':{},'extracted_props':{}},"
                + "'state_machine':{'state_machine_name':'m','start_state':'s1','default_timeout':60,'current_execution_state':'NOT_STARTED',"
                + "'states':[{'id':'s1','state_type':'TASK','next_state':'END','next_state_on_error':'END',"
                + "'actions':[{'id':'a1','action_type':'JDBC','source_id':'pg','query':'" + query + "'}]}]}}").replace('\'', '"');
    }

    static void command(String executionId, String body) throws Exception {
        // The execution id is also used to build the command id, as c- followed by it.
        send("execute-command", "{\"execution_id\":\"" + executionId + "\",\"command_id\":\"c-" + executionId + "\"," + body + "}");
    }

    static void send(String context, String message) throws Exception {
        // The message goes in as raw JSON, not as a quoted string, so callers must pass a JSON
        // value.
        post("/admin/send", "{\"context\":\"" + context + "\",\"message\":" + message + "}");
    }

    /** The message of the first reply of that context whose key has that value. */
    static JSONObject reply(String context, String key, String value) {
        return reply(context, m -> value.equals(m.get(key)));
    }

    static JSONObject reply(String context, Predicate<JSONObject> match) {
        // Rereads the whole received list on each poll for up to 30 s and returns the first match.
        // Earlier replies stay in the list, so each test matches on values used nowhere else.
        return await().atMost(Duration.ofSeconds(30)).until(() -> {
            for (Object o : (JSONArray) new JSONParser().parse(get("/admin/received"))) {
                if (o instanceof JSONObject m && context.equals(m.get("context")) && match.test((JSONObject) m.get("message"))) {
                    return (JSONObject) m.get("message");
                }
            }
            return null;
        }, m -> m != null);
    }

    static JSONObject awaitOpenConnection(String otherThan) {
        return await().atMost(Duration.ofSeconds(30)).until(() -> {
            for (Object o : (JSONArray) new JSONParser().parse(get("/admin/connections"))) {
                JSONObject c = (JSONObject) o;
                // With otherThan null, any open connection qualifies, since equals(null) is false.
                if (Boolean.TRUE.equals(c.get("open")) && !c.get("connection_id").equals(otherThan)) {
                    return c;
                }
            }
            return null;
        }, c -> c != null);
    }

    static JSONObject output(JSONObject reply) {
        return (JSONObject) reply.get("output");
    }

    static JSONObject meta(JSONObject reply) {
        return (JSONObject) output(reply).get("meta");
    }

    static String base() {
        return "http://127.0.0.1:" + STAND_IN.getHttpPort();
    }

    static String get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static void post(String path, String body) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create(base() + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static boolean listening(int port) {
        // A completed connect means the port is listening. Any exception, including a refusal,
        // means it is not.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is closed again before its number is
        // returned. The number is used for the python service and as a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
