/*
 * Runs workflows end to end through WorkflowExecutionService and checks the results. A static
 * initializer starts a python service process on a free port, then a CloudControlPlaneStandIn that
 * is given that port, then a local HttpServer that records every request in CALLS. standInSettings
 * feeds their addresses to Spring, and each test first waits for the websocket connection and the
 * python start-up line. Tests submit JSON through run or build Workflow objects directly, then
 * assert on files under DIR/store, on CALLS and on log messages read back from /admin/received.
 * CALLS is cleared before each test; EXECS collects the execution ids whose local workflow_output
 * folders are deleted after all tests.
 */
package com.tordetro.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import com.sun.net.httpserver.HttpServer;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.WorkflowExecutionService;

import standin.CloudControlPlaneStandIn;

/**
 * Workflows run by WorkflowExecutionService against the cloud stand-in (in-process), the python
 * stand-in (a process), PostgreSQL (.ci/setup-db.sh) and a small REST API served here.
 */
@SpringBootTest
@DirtiesContext
class WorkflowEngineTest {

    /**
     * Temporary root for python.log, the control plane's data and store directories and the
     * encryption key file.
     */
    static final Path DIR;
    static final CloudControlPlaneStandIn STAND_IN;
    static final Process PYTHON;
    /**
     * Found by binding a ServerSocket to port 0 and closing it, so the python process can bind the
     * same number.
     */
    static final int PYTHON_PORT;
    static final HttpServer API;
    /**
     * Handler threads from the cached pool append while the test thread reads and clears, hence
     * the copy-on-write list.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * JDBC source that the JDBC actions reference by src_id "pg"; it points at the local
     * PostgreSQL test database.
     */
    static final String PG_SOURCE = "{\"src_id\": \"pg\", \"url\": \"jdbc:postgresql://127.0.0.1:5432/tordetro_test\", "
            + "\"user\": \"tordetro\", \"password\": \"tordetro\", \"source_type\": \"PSQ\"}";
    /**
     * Seeded with "mac-1" because the MAC test uses that fixed execution id without going through
     * run, which adds every other id.
     */
    static final List<String> EXECS = new CopyOnWriteArrayList<>(List.of("mac-1"));

    static {
        // The order matters: the port is chosen before python starts, and python's URL must exist
        // before the control plane is built. Checked exceptions are wrapped because a static
        // initializer cannot throw them.
        try {
            DIR = Files.createTempDirectory("workflow-test");
            try (ServerSocket socket = new ServerSocket(0)) {
                PYTHON_PORT = socket.getLocalPort();
            }
            // stdout and stderr both go to python.log, which waitForSocketAndPython polls for the
            // text "python service".
            PYTHON = new ProcessBuilder("python3", "stubs/python_service.py", "--port", String.valueOf(PYTHON_PORT))
                    .redirectErrorStream(true).redirectOutput(DIR.resolve("python.log").toFile()).start();
            // The two zero ports are read back later through getHttpPort and getWsPort by base and
            // standInSettings.
            STAND_IN = new CloudControlPlaneStandIn(0, 0, DIR.resolve("data"), DIR.resolve("store"), "http://127.0.0.1:" + PYTHON_PORT);
            STAND_IN.start();
            // Port 0 lets the OS pick a port; basicSource and loginSource read it back through
            // getAddress.
            API = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            API.createContext("/", WorkflowEngineTest::serveApi);
            // A cached pool runs exchanges on pool threads instead of the server's single
            // dispatcher thread.
            API.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            API.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The third-party API the REST actions call; every call is recorded as "METHOD path?query | auth | body". */
    static void serveApi(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery(), auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The logged form is "METHOD path?query | auth | body". A missing Authorization header
        // prints as "null", and callers split on spaces and on the last " | ".
        CALLS.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " | " + auth + " | " + body);
        int status = 200;
        // All non-digits are stripped from the query before parsing, so "offset=10" gives 10 and
        // "page=2" gives 2.
        int n = query != null ? Integer.parseInt(query.replaceAll("\\D", "")) : 0;
        String answer = switch (path) {
            case "/devices" -> "{\"devices\":[{\"id\":\"d1\"},{\"id\":\"d2\"}],\"owner\":{\"name\":\"acme\"}}";
            // The count includes this request, because CALLS.add ran above: the first login
            // answers tok-1 and the second tok-2.
            case "/login" -> "{\"auth\":{\"token\":\"tok-" + calls("/login").size() + "\"}}";
            case "/secure" -> {
                // A request carrying the first token is refused with 401. The main test expects a
                // second /secure request carrying "Token tok-2", which only happens after another
                // login.
                status = "Token tok-1".equals(auth) ? 401 : 200;
                yield "{\"pages\":[1,2,3]}";
            }
            // Each page holds two items, "p<n>-a" with status up and "p<n>-b" with status down, so
            // a filter on "up" keeps one item per page.
            case "/pages" -> "[{\"id\":\"p" + n + "-a\",\"status\":\"up\"},{\"id\":\"p" + n + "-b\",\"status\":\"down\"}]";
            // has_more is true for offsets 0 and 2, false for 4, and true again from 10 upward.
            // Feeds starting at 10 therefore never report an end and can stop only through
            // iter_limit.
            case "/feed" -> "{\"has_more\":" + (n < 4 || n >= 10) + ",\"items\":[{\"id\":\"" + n + "x\",\"kind\":\"x\"},{\"id\":\"" + n + "y\",\"kind\":\"y\"}]}";
            case "/fail" -> {
                status = 500;
                yield "{\"error\":\"boom\"}";
            }
            // Unlisted paths such as /orders and /hooks echo the request body, or "{}" when it is
            // empty.
            default -> body.isEmpty() ? "{}" : body;
        };
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length, so multibyte text is not
        // truncated.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * The suppliers read fields set in the static initializer, which has already run once the
     * class is loaded.
     */
    @DynamicPropertySource
    static void standInSettings(DynamicPropertyRegistry registry) {
        registry.add("control.plane.base.url", WorkflowEngineTest::base);
        registry.add("websocket.url", () -> "ws://127.0.0.1:" + STAND_IN.getWsPort());
        registry.add("tordetro.api.key", () -> "test-api-key");
        registry.add("https.cert.type", () -> "selfSigned");
        registry.add("python.service.port", () -> String.valueOf(PYTHON_PORT));
        // Putting the key file under the temporary directory gives each test run its own key.
        registry.add("tordetro.encryption.key.file", () -> DIR.resolve("tordetro.key").toString());
    }

    @Autowired
    WorkflowExecutionService service;

    /**
     * Clearing CALLS makes calls() see only this test's requests. The await needs both the
     * websocket connection id and python's start-up line, for up to 60 seconds.
     */
    @BeforeEach
    void waitForSocketAndPython() {
        CALLS.clear();
        await().atMost(Duration.ofSeconds(60)).until(() -> APIGatewayWebsocketClient.connectionId != null
                && Files.readString(DIR.resolve("python.log")).contains("python service"));
    }

    /**
     * The workflow_output folders are relative to the working directory, not DIR, so they are
     * removed one execution id at a time.
     */
    @AfterAll
    static void stop() {
        STAND_IN.stop();
        API.stop(0);
        PYTHON.destroy();
        EXECS.forEach(exec -> FileSystemUtils.deleteRecursively(Path.of("workflow_output", exec).toFile()));
    }

    /**
     * Eight chained TASK states with one action each. The format slots are three sources, four
     * REST states and the lambda base URL.
     */
    @Test
    void everyActionTypeRunsInTurnAndTheRunIsStoredAndLogged() throws Exception {
        String exec = run("""
            {"workflow_id": "wf-main", "source_configs": [%s, %s, %s],
             "state_machine": {"start_state": "s1", "states": [
               %s, %s, %s, %s,
               {"id": "s5", "state_type": "TASK", "next_state": "s6", "actions": [{"id": "a5", "action_type": "JDBC",
                 "source_id": "pg", "display_on_ui": true, "query": "select name from (values ('acme','alpha'),('acme','beta'),('x','gamma')) t(owner, name) where owner = 'acme' order by name"}]},
               {"id": "s6", "state_type": "TASK", "next_state": "s7", "actions": [{"id": "a6", "action_type": "DATA_PROCESSOR",
                 "display_on_ui": true, "output_mapping": {"label": "$$.a5[].name"}}]},
               {"id": "s7", "state_type": "TASK", "next_state": "s8", "actions": [{"id": "a7", "action_type": "CUSTOM_FUNCTION",
                 "display_on_ui": true, "payload": {"labels": "$$.a6"},
                 "code": "def main(p):\\n    return {'count': len(p['labels']), 'first': p['labels'][0]['label']}"}]},
               {"id": "s8", "state_type": "TASK", "next_state": "END", "actions": [{"id": "a8", "action_type": "LAMBDA_CODE_EXECUTION",
                 "display_on_ui": true, "url": "%s/lambda", "output_mapping": {"count": "$$.a7.count"},
                 "code": "def main(p):\\n    return {'total': int(p['count']) * 10}"}]}]}}
            """.formatted(basicSource(), loginSource(), PG_SOURCE,
                rest("s1", "s2", "a1", "api", "GET", "/devices", "\"extract_props_from_response\": [{\"property_alias\": \"owner\", \"property_path\": \"owner.name\"}]"),
                rest("s2", "s3", "a2", "api", "POST", "/orders", "\"payload\": {\"device\": \"$$.a1.devices[1].id\", \"owner\": \"$$.a1.owner.name\"}"),
                rest("s3", "s4", "a3", "login-api", "GET", "/secure", "\"timeout\": 30"),
                rest("s4", "s5", "a4", "api", "GET", "/pages", """
                    "display_on_ui": true, "query_parameters": {"page": "$$.a3.pages[0]"}, "iterator_params": {"end_iter": "length",
                     "iterator": "$$.a3.pages", "consolidate": true,
                     "response_filter": [{"field_name": "$[*].status", "field_operator": "EQU", "field_value": "up"}]}"""),
                base()));

        // Read right after run without waiting, so the test expects startExecution to have
        // finished the run by the time it returns.
        JSONObject state = stored("workflows/" + exec + "/workflow_state.json");
        assertThat(machine(state).get("current_execution_state")).isEqualTo("COMPLETED");
        assertThat(state.toJSONString()).doesNotContain("ERRORED", "PENDING");
        // Filled by a1's extract_props_from_response from the path owner.name of the /devices
        // answer.
        assertThat(((JSONObject) ((JSONObject) state.get("workflow_data_store")).get("extracted_props")).get("owner")).isEqualTo("acme");
        assertThat(calls("/devices")).singleElement().asString().contains("Basic dTpw");
        // "$$.a1.devices[1].id" picks the second device, d2, from a1's stored output.
        assertThat(calls("/orders")).singleElement().asString().contains("\"device\":\"d2\"", "\"owner\":\"acme\"");
        // The first /secure request fails with tok-1, a new login yields tok-2, and the retry
        // succeeds.
        assertThat(calls("/secure")).hasSize(2).satisfies(c -> assertThat(c.get(1)).contains("Token tok-2"));
        // The iterator walks a3's pages [1,2,3], giving one request per element with page set to
        // that element.
        assertThat(calls("/pages")).extracting(c -> c.split(" ")[1]).containsExactly("/pages?page=1", "/pages?page=2", "/pages?page=3");
        // With consolidate on, the filtered pages are merged into one array holding only the "up"
        // item of each page.
        assertThat(parse(storedText(exec, "s4_a4"))).isEqualTo(parse(
                "[{\"id\":\"p1-a\",\"status\":\"up\"},{\"id\":\"p2-a\",\"status\":\"up\"},{\"id\":\"p3-a\",\"status\":\"up\"}]"));
        // Rows become objects keyed by column name; the comparison is on the exact text, so key
        // order and spacing matter.
        assertThat(storedText(exec, "s5_a5")).isEqualTo("[{\"name\":\"alpha\"},{\"name\":\"beta\"}]");
        // "$$.a5[].name" expands over every row, giving one mapped object per row.
        assertThat(parse(storedText(exec, "s6_a6"))).isEqualTo(parse("[{\"label\":\"alpha\"},{\"label\":\"beta\"}]"));
        assertThat(parse(storedText(exec, "s7_a7"))).isEqualTo(parse("{\"count\":2,\"first\":\"alpha\"}"));
        // a7's count of 2 is passed as count, and the lambda returns 2 × 10 = 20.
        assertThat(storedText(exec, "s8_a8")).isEqualTo("{\"total\":20}");
        // Encrypted outside cloud mode.
        for (String file : List.of("s1_a1", "s2_a2", "s5_a5", "s7_a7")) {
            // The local copies must hold no plaintext, even though the copies under DIR/store
            // above are readable JSON.
            assertThat(Files.readString(Path.of("workflow_output", exec, file + ".json"))).doesNotContain("{", "acme", "alpha");
        }
        List<JSONObject> logs = lastLogs(exec);
        assertThat(logs).extracting(m -> m.get("action_id")).contains("a1", "a4", "a5", "a8");
        // Exactly one message is flagged as last, and it belongs to the final action a8.
        assertThat(logs).filteredOn(m -> Boolean.TRUE.equals(m.get("is_last_msg"))).singleElement()
                .satisfies(m -> assertThat(m.get("action_id")).isEqualTo("a8"));
    }

    /**
     * All four actions of e1 must end ERRORED, which sends e1 to END, so s2 never starts.
     */
    @Test
    void failingActionsAreErroredAndTheStateTakesItsErrorBranch() throws Exception {
        String exec = run("""
            {"workflow_id": "wf-fail", "source_configs": [%s, %s, %s],
             "state_machine": {"start_state": "e1", "states": [
               {"id": "e1", "state_type": "TASK", "next_state": "s2", "actions": [
                 {"id": "fa", "action_type": "REST", "source_id": "api", "method": "GET", "url": "/fail"},
                 {"id": "fb", "action_type": "REST", "source_id": "api", "method": "", "url": "/devices"},
                 {"id": "fc", "action_type": "JDBC", "source_id": "pg", "timeout": 1, "query": "select pg_sleep(3)"},
                 {"id": "fd", "action_type": "REST", "source_id": "down", "method": "GET", "url": "/devices"}]},
               %s]}}
            """.formatted(basicSource(), PG_SOURCE, basicSource().replace("\"api\"", "\"down\"").replaceFirst(":\\d+\"", ":1\""), rest("s2", "END", "a2", "api", "POST", "/orders", "\"payload\": {}")));

        JSONObject state = stored("workflows/" + exec + "/workflow_state.json");
        assertThat(machine(state).get("current_execution_state")).isEqualTo("ERRORED");
        JSONObject e1 = state(state, "e1");
        assertThat(e1.get("current_execution_state")).isEqualTo("ERRORED");
        // next_state, stored as s2 in the input, is expected to be rewritten to END by the error.
        assertThat(e1.get("next_state")).isEqualTo("END");
        assertThat((JSONArray) e1.get("actions")).allSatisfy(a -> assertThat(((JSONObject) a).get("current_execution_state")).isEqualTo("ERRORED"));
        assertThat(((JSONObject) ((JSONArray) state(state, "s2").get("actions")).get(0)).get("current_execution_state")).isEqualTo("NOT_STARTED");
        List<JSONObject> logs = lastLogs(exec);
        assertThat(logs).extracting(m -> String.valueOf(m.get("message"))).anyMatch(m -> m.contains("failed with status code 500"))
                .anyMatch(m -> m.contains("Invalid HTTP method")).anyMatch(m -> m.contains("'fd' for state 'e1' failed. No response was received"));
        // fc sleeps 3 seconds against a 1 second timeout; its timeout message is expected to carry
        // the last-message flag.
        assertThat(logs).filteredOn(m -> Boolean.TRUE.equals(m.get("is_last_msg"))).singleElement()
                .satisfies(m -> assertThat(String.valueOf(m.get("message"))).contains("Action fc for state 'e1' timed out after 1 seconds"));
    }

    /**
     * The run must pause as PENDING at the webhook, resume once after the callback, and ignore a
     * repeat of that callback.
     */
    @Test
    void webhookActionWaitsForItsCallbackThenTheRunResumesOnce() throws Exception {
        String exec = run("""
            {"workflow_id": "wf-hook", "source_configs": [%s], "state_machine": {"start_state": "s1", "states": [%s, %s, %s]}}
            """.formatted(basicSource(),
                rest("s1", "s2", "a1", "api", "GET", "/devices", "\"timeout\": 30"),
                rest("s2", "s3", "h1", "api", "POST", "/hooks", "\"payload\": {\"device\": \"$$.a1.devices[0].id\"}").replace("REST", "WEBHOOK"),
                rest("s3", "END", "a3", "api", "POST", "/orders", "\"payload\": {\"hook_result\": \"$$.h1.result\", \"device\": \"$$.a1.devices[0].id\"}")));

        // The outgoing hook body contains the execution id, which singles out this run's request.
        // The JSON body is the text after the last " | ".
        String hookCall = calls("/hooks").stream().filter(c -> c.contains(exec)).findFirst().orElseThrow();
        JSONObject sent = (JSONObject) parse(hookCall.substring(hookCall.lastIndexOf(" | ") + 3));
        JSONObject metadata = (JSONObject) sent.get("tordetro_metadata");
        assertThat(metadata).containsEntry("workflow_id", "wf-hook").containsEntry("state_id", "s2").containsEntry("action_id", "h1");
        assertThat(sent.get("device")).isEqualTo("d1");
        assertThat(machine(stored("workflows/" + exec + "/workflow_state.json")).get("current_execution_state")).isEqualTo("PENDING");
        assertThat(calls("/orders").stream().filter(c -> c.contains("hook_result"))).isEmpty();

        JSONObject callback = new JSONObject(Map.of("tordetro_metadata", metadata, "result", "r-42"));
        // The callback goes to the control plane's /admin/send with context "webhook"; the service
        // receives it asynchronously, hence the await.
        http("/admin/send", new JSONObject(Map.of("context", "webhook", "message", callback)).toJSONString());
        await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> machine(stored("workflows/" + exec + "/workflow_state.json"))
                .get("current_execution_state").equals("COMPLETED"));
        assertThat(calls("/orders").stream().filter(c -> c.contains("hook_result"))).singleElement().asString()
                .contains("\"hook_result\":\"r-42\"", "\"device\":\"d1\"");
        assertThat(state(stored("workflows/" + exec + "/workflow_state.json"), "s2").toJSONString()).contains("COMPLETED");

        // A second resumeExecution with the same callback must make no HTTP requests and leave the
        // stored state byte-for-byte unchanged.
        int callCount = CALLS.size();
        String savedState = Files.readString(DIR.resolve("store/workflows/" + exec + "/workflow_state.json"));
        service.resumeExecution(callback);
        assertThat(CALLS).hasSize(callCount);
        assertThat(Files.readString(DIR.resolve("store/workflows/" + exec + "/workflow_state.json"))).isEqualTo(savedState);
    }

    /**
     * Calls performTaskStateAction directly with a spy whose five-argument execute throws. It
     * expects an empty result and the action left ERRORED.
     */
    @Test
    void actionThatThrowsIsErroredSoNoResultIsSaved() throws Exception {
        Workflow workflow = workflow("""
            {"workflow_id": "wf-throw", "workflow_data_store": {"context": {"execution_id": "throw-1"}, "outputs": {}},
             "state_machine": {"start_state": "s1", "states": [{"id": "s1", "state_type": "TASK", "next_state": "END",
               "actions": [{"id": "t1", "action_type": "DATA_PROCESSOR"}]}]}}""");
        State state = workflow.getStateMachine().findState("s1");
        Action throwing = Mockito.spy(state.getActions().get(0));
        Mockito.doThrow(new IllegalStateException("out of memory")).when(throwing).execute(any(), any(), any(), any(), any());
        assertThat(service.performTaskStateAction(workflow, state, throwing, null, null, "test-api-key")).isEmpty();
        assertThat(throwing.getCurrentExecutionState()).isEqualTo("ERRORED");
    }

    /**
     * The states here are an object keyed by id instead of an array; the run must produce a single
     * last-message log saying so.
     */
    @Test
    void oldFormatWorkflowIsRefused() throws Exception {
        JSONObject workflow = (JSONObject) parse("""
            {"workflow_id": "wf-old", "workflow_data_store": {"context": {"execution_id": "old-1"}},
             "state_machine": {"start_state": "s1", "states": {"s1": {"state_type": "TASK", "next_state": "END"}}}}""");
        service.startExecution(workflow);
        await().atMost(Duration.ofSeconds(10)).until(() -> !logs("old-1").isEmpty());
        assertThat(logs("old-1")).singleElement().satisfies(m -> {
            assertThat(String.valueOf(m.get("message"))).contains("Old workflows are not supported");
            assertThat(m.get("is_last_msg")).isEqualTo(true);
        });
    }

    /**
     * The fixed execution id mac-1 is why EXECS starts with it. The presigned URL sends the stored
     * state under workflows/mac-1.
     */
    @Test
    void macAddressIsTakenFromTheWebhookPayloadElseTheWorkflowErrors() throws Exception {
        String json = """
            {"workflow_id": "wf-mac", "s3_pre_signed_url_info": {"url": "%s/s3", "fields": {"key": "workflows/mac-1/${filename}"}},
             "workflow_data_store": {"context": {"execution_id": "mac-1", "mac_address_path": "device.mac"}},
             "state_machine": {"start_state": "s1", "states": [%s]}}""".formatted(base(), rest("s1", "END", "a1", "api", "GET", "/devices", "\"timeout\": 5"));
        JSONObject payload = (JSONObject) parse("{\"device\": {\"mac\": \" AA:BB:CC:00:11:22 \"}}");
        // The raw value is returned with its spaces, while the copy written into the payload as
        // detected_mac_address is trimmed.
        assertThat(service.getMacAddress(workflow(json), payload)).isEqualTo(" AA:BB:CC:00:11:22 ");
        assertThat(payload.get("detected_mac_address")).isEqualTo("AA:BB:CC:00:11:22");

        // A fresh Workflow is built for the failing case. A missing MAC must return null and leave
        // the stored state ERRORED, with no state still NOT_STARTED.
        Workflow workflow = workflow(json);
        assertThat(service.getMacAddress(workflow, (JSONObject) parse("{\"device\": {}}"))).isNull();
        JSONObject state = stored("workflows/mac-1/workflow_state.json");
        assertThat(machine(state).get("current_execution_state")).isEqualTo("ERRORED");
        assertThat(state(state, "s1").toJSONString()).doesNotContain("NOT_STARTED");
    }

    /**
     * "$$." resolves against outputs and context, and "$$$." resolves against the workflow itself.
     * Leading spaces are tolerated, and a missing path gives null.
     */
    @Test
    void dynamicParamsAndNestedOutputMappingsResolveAgainstOutputsContextAndWorkflow() throws Exception {
        Workflow workflow = workflow("""
            {"workflow_id": "wf-rules", "workflow_data_store": {"context": {"execution_id": "rules-1"}, "outputs": {"a1": {"count": 3,
               "groups": [{"gid": "g1", "members": [{"n": "a"}, {"n": "b"}]}, {"gid": "g2", "members": [{"n": "c"}]}],
               "flags": {"note": "nullable is true", "on": true}}}},
             "state_machine": {"start_state": "s1", "states": []}}""");
        assertThat(DynamicParamExtractor.fetchDynamicParam(workflow, "$$.context.execution_id")).isEqualTo("rules-1");
        assertThat(DynamicParamExtractor.fetchDynamicParam(workflow, " $$.a1.groups[1].members[0].n")).isEqualTo("c");
        assertThat(DynamicParamExtractor.fetchDynamicParam(workflow, "$$$.workflow_id")).isEqualTo("wf-rules");
        assertThat(DynamicParamExtractor.fetchDynamicParam(workflow, "$$.a1.missing")).isNull();
        // The Python-friendly form renders JSON true as True but leaves text containing "true"
        // untouched.
        assertThat(DynamicParamExtractor.fetchPythonFriendlyDynamicParam(workflow, "$$.a1.flags")).contains("\"note\":\"nullable is true\"", "\"on\":True");
        assertThat(DynamicParamExtractor.fetchPythonFriendlyDynamicParam(workflow, "$$.a1.missing")).isNull();
        // Resolved numbers come back as Long, the type json-simple parses integers to, and
        // unresolvable strings stay as they were.
        assertThat(DynamicParamExtractor.resolveMap(Map.of("x", Map.of("n", "$$.a1.count"), "y", "$$.a1.nope"), workflow))
                .isEqualTo(Map.of("x", Map.of("n", 3L), "y", "$$.a1.nope"));

        // Insertion order is kept, so "members" is mapped before "id". Each "[]" expands one array
        // level, nesting members inside each group.
        Map<String, Object> mapping = new java.util.LinkedHashMap<>();
        mapping.put("members", Map.of("name", "$$.a1.groups[].members[].n"));
        mapping.put("id", "$$.a1.groups[].gid");
        assertThat(parse(DynamicParamExtractor.generateResponseByOutputMapping(mapping, workflow, 0, 1))).isEqualTo(parse(
                "[{\"id\":\"g1\",\"members\":[{\"name\":\"a\"},{\"name\":\"b\"}]},{\"id\":\"g2\",\"members\":[{\"name\":\"c\"}]}]"));
        // The scalar count is repeated in each generated object and rendered as the string "3".
        assertThat(DynamicParamExtractor.generateResponseByOutputMapping(Map.of("gid", "$$.a1.groups[].gid", "count", "$$.a1.count"), workflow, 0, 2))
                .contains("\"gid\":\"g2\"", "\"count\":\"3\"");
    }

    /**
     * f1 starts at offset 0 with batch_size 2, so it requests 0, 2 and 4, then stops because
     * has_more is false at 4. f2 stays at offset 10, where has_more is always true, so iter_limit
     * 2 ends it after two identical requests.
     */
    @Test
    void paginationStopsOnEndConditionOrIterLimitAdvancesOffsetAndFiltersPages() throws Exception {
        String exec = run("""
            {"workflow_id": "wf-pages", "source_configs": [%s], "state_machine": {"start_state": "s1", "default_timeout": 30, "states": [
               {"id": "s1", "state_type": "TASK", "next_state": "END", "actions": [
                 {"id": "f1", "action_type": "REST", "source_id": "api", "method": "GET", "url": "/feed", "display_on_ui": true,
                  "query_parameters": {"offset": "0"}, "iterator_params": {"end_iter": "$$.f1.has_more == false", "batch_size": 2,
                  "consolidate": false, "response_filter": [{"field_name": "$.items[*].kind", "field_operator": "INC", "field_value": ["x"]}]}},
                 {"id": "f2", "action_type": "REST", "source_id": "api", "method": "GET", "url": "/feed", "display_on_ui": true,
                  "query_parameters": {"offset": "10"}, "iterator_params": {"end_iter": "$$.f2.has_more == false", "iter_limit": 2}}]}]}}
            """.formatted(basicSource()));

        assertThat(calls("/feed")).extracting(c -> c.split(" ")[1]).containsExactlyInAnyOrder(
                "/feed?offset=0", "/feed?offset=2", "/feed?offset=4", "/feed?offset=10", "/feed?offset=10");
        // Object pages are joined with commas.
        JSONArray pages = (JSONArray) parse("[" + parse(storedText(exec, "s1_f1")) + "]");
        // Each kept page contains only items of kind x, because of the INC filter on "x".
        assertThat(pages).hasSize(3).allSatisfy(p -> assertThat(((JSONObject) p).get("items").toString()).contains("x\"").doesNotContain("y\""));
        // Three iterations leave local per-iteration files, the third named
        // iteration_3_s1_f1.json.
        assertThat(Path.of("workflow_output", exec, "iteration_3_s1_f1.json")).exists();
        // Without "consolidate" the last page is the result.
        assertThat(storedText(exec, "s1_f2")).contains("\"10x\"");

    }

    /**
     * A timeout of 0 becomes 1 even with a large machine default. With no own timeout, the 100000
     * default is capped at 86400. With neither, the 120 second default gives an HTTP timeout of
     * 117000 ms, while 1 second gives 1000 ms.
     */
    @Test
    void actionTimeoutIsItsOwnElseTheMachineDefaultElse120ClampedTo1To86400() throws Exception {
        Workflow noDefault = workflow("{\"state_machine\": {\"states\": []}}");
        Workflow bigDefault = workflow("{\"state_machine\": {\"default_timeout\": 100000, \"states\": []}}");
        Action action = JsonObjectMapperUtil.getObjectFromJsonObject((JSONObject) parse("{\"action_type\": \"REST\", \"timeout\": 0}"), Action.class);
        assertThat(action.findTimeout(bigDefault)).isEqualTo(1);
        assertThat(action.findHttpTimeoutMillis(bigDefault)).isEqualTo(1000);
        action.setTimeout(null);
        assertThat(action.findTimeout(bigDefault)).isEqualTo(86400);
        assertThat(action.findHttpTimeoutMillis(noDefault)).isEqualTo(117000);
    }

    /**
     * BASIC auth with user u and password p, base64-encoded. The domain points at API, so this
     * helper works only after API has started.
     */
    static String basicSource() {
        return "{\"src_id\": \"api\", \"domain\": \"http://127.0.0.1:" + API.getAddress().getPort() + "\", \"auth_info\": "
                + "{\"auth_type\": \"BASIC\", \"base64_encoding\": true, \"user_name\": \"u\", \"password\": \"p\", \"headers\": {}}}";
    }

    /**
     * LOGIN auth posts the body to /login, reads the token at auth.token and sends it as "Token
     * <token>", the form that serveApi checks.
     */
    static String loginSource() {
        String api = "http://127.0.0.1:" + API.getAddress().getPort();
        return "{\"src_id\": \"login-api\", \"domain\": \"" + api + "\", \"auth_info\": {\"auth_type\": \"LOGIN\", \"login_url\": \""
                + api + "/login\", \"body\": {\"client\": \"c1\"}, \"token_response_path\": \"auth.token\", \"header_prefix\": \"Token\"}}";
    }

    /**
     * Builds a TASK state with a single REST action. extra is inserted raw after a comma, so it
     * must be one or more valid JSON members and never empty.
     */
    static String rest(String id, String next, String actionId, String source, String method, String url, String extra) {
        return String.format("{\"id\": \"%s\", \"state_type\": \"TASK\", \"next_state\": \"%s\", \"actions\": [{\"id\": \"%s\", "
                + "\"action_type\": \"REST\", \"source_id\": \"%s\", \"method\": \"%s\", \"url\": \"%s\", %s}]}", id, next, actionId, source, method, url, extra);
    }

    /** Starts the workflow (with its own execution id) as the websocket handler does and gives the execution id. */
    String run(String json) throws Exception {
        JSONObject workflow = (JSONObject) parse(json);
        String exec = workflow.get("workflow_id") + "-" + System.nanoTime();
        EXECS.add(exec);
        workflow.put("workflow_data_store", parse("{\"context\": {\"execution_id\": \"" + exec + "\"}, \"outputs\": {}}"));
        workflow.put("s3_pre_signed_url_info", parse("{\"url\": \"" + base() + "/s3\", \"fields\": {\"key\": \"workflows/" + exec + "/${filename}\"}}"));
        service.startExecution(workflow);
        return exec;
    }

    static Workflow workflow(String json) throws Exception {
        return JsonObjectMapperUtil.getObjectFromJsonObject((JSONObject) parse(json), Workflow.class);
    }

    /**
     * Matches on the second space-separated token, the path plus query, by prefix, so "/pages"
     * also matches "/pages?page=1".
     */
    static List<String> calls(String path) {
        return CALLS.stream().filter(c -> c.split(" ")[1].startsWith(path)).collect(Collectors.toList());
    }

    static JSONObject machine(JSONObject workflow) {
        return (JSONObject) workflow.get("state_machine");
    }

    static JSONObject state(JSONObject workflow, String id) {
        // Throws NoSuchElementException when no state has that id.
        return (JSONObject) ((JSONArray) machine(workflow).get("states")).stream().filter(s -> id.equals(((JSONObject) s).get("id"))).findFirst().orElseThrow();
    }

    static JSONObject stored(String key) throws Exception {
        return (JSONObject) parse(Files.readString(DIR.resolve("store/" + key)));
    }

    static String storedText(String exec, String stateAndAction) throws Exception {
        // Results are stored as response_<stateId>_<actionId>.json, which is why callers pass
        // names like "s4_a4".
        return Files.readString(DIR.resolve("store/workflows/" + exec + "/response_" + stateAndAction + ".json"));
    }

    static List<JSONObject> logs(String exec) throws Exception {
        // Fetches every message the control plane has received on each call, then keeps only
        // "workflow-log" messages for this execution id.
        JSONArray received = (JSONArray) parse(http("/admin/received", null));
        return ((List<?>) received).stream().map(m -> (JSONObject) m).filter(m -> "workflow-log".equals(m.get("context")))
                .map(m -> (JSONObject) m.get("message")).filter(m -> exec.equals(m.get("execution_id"))).collect(Collectors.toList());
    }

    /** The run's log messages once its last one has reached the stand-in. */
    static List<JSONObject> lastLogs(String exec) throws Exception {
        // Waits up to 10 seconds, then fetches again so the returned list includes everything up
        // to the last message.
        await().atMost(Duration.ofSeconds(10)).until(() -> logs(exec).stream().anyMatch(m -> Boolean.TRUE.equals(m.get("is_last_msg"))));
        return logs(exec);
    }

    static Object parse(String json) throws Exception {
        return new JSONParser().parse(json);
    }

    static String base() {
        return "http://127.0.0.1:" + STAND_IN.getHttpPort();
    }

    /** A GET of the stand-in, a POST when there is a body. */
    static String http(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path));
        return HttpClient.newHttpClient().send(body == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
