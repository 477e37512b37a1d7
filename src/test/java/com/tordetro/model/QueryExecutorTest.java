/*
 * Runs QueryExecutor directly against live PostgreSQL and MariaDB databases, each seeded with a
 * five-row qe_item table before any test runs. Each case builds one flat connection-info
 * JSONObject with info(), runs a single executor through run(), and reads the outcome only through
 * QueryExecutor's static getters: status, rows, error, rows affected and key order. All cases
 * share the seeded tables and can run in any order. The insert case therefore only adds rows, and
 * the delete case compares counts before and after instead of checking a fixed number.
 */
package com.tordetro.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * QueryExecutor against the test databases of .ci/setup-db.sh; each case runs on one of them.
 * Connection info is built as ExecuteCommandService.buildQueryExecutorConnectionConfig builds it.
 */
class QueryExecutorTest {

    static final String PG = setting("tordetro.test.pg.url", "TORDETRO_TEST_PG_URL", "jdbc:postgresql://127.0.0.1:5432/tordetro_test");
    static final String MARIA = setting("tordetro.test.mariadb.url", "TORDETRO_TEST_MARIADB_URL", "jdbc:mariadb://127.0.0.1:3306/tordetro_test");
    static final String USER = setting("tordetro.test.db.user", "TORDETRO_TEST_DB_USER", "tordetro");
    static final String PASSWORD = setting("tordetro.test.db.password", "TORDETRO_TEST_DB_PASSWORD", "tordetro");

    /**
     * A system property wins over the environment variable, which wins over the local fallback.
     * The getenv lookup runs even when the property is set, because it is evaluated as the default
     * argument.
     */
    static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    /**
     * Drops and recreates qe_item in both databases, so every run starts from ids 1 to 5. Without
     * this, rows inserted by an earlier run, such as ids 10 and 11 from the insert case, would
     * make the second insert fail on its primary key.
     */
    @BeforeAll
    static void createItems() throws Exception {
        for (String url : new String[] {PG, MARIA}) {
            try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
                    Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS qe_item");
                statement.execute("CREATE TABLE qe_item (id INT PRIMARY KEY, item_name VARCHAR(40))");
                statement.execute("INSERT INTO qe_item VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
            }
        }
    }

    @SuppressWarnings("unchecked")
    static JSONObject info(String url, String sourceType, String queryType, String sql, int timeoutSec) {
        JSONObject storedConfig = new JSONObject();
        storedConfig.put("url", url);
        storedConfig.put("user", USER);
        storedConfig.put("password", PASSWORD);
        storedConfig.put("source_type", sourceType);
        storedConfig.put("source_id", "src-" + sourceType);
        JSONObject info = new JSONObject();
        // The stored config is copied in first, so the query keys added next sit beside url, user,
        // password, source_type and source_id in one flat object.
        info.putAll(storedConfig);
        info.put("queryType", queryType);
        info.put("queryId", queryType);
        info.put("query_id", queryType);
        info.put("runQuery", sql);
        info.put("query_timeout", String.valueOf(timeoutSec));
        info.put("timeout_sec", timeoutSec);
        return info;
    }

    /**
     * Calls call() on the test thread, so the result is complete when run returns. This overload
     * lets a case pass its own TordeTroProperties.
     */
    static JSONObject run(JSONObject info, TordeTroProperties properties) throws Exception {
        return new QueryExecutor(new DataSourceFactory(), info, false, new LogFormat(), properties).call();
    }

    /**
     * Uses default TordeTroProperties; only the AS3 case needs adjusted ones.
     */
    static JSONObject run(JSONObject info) throws Exception {
        return run(info, new TordeTroProperties());
    }

    /**
     * Counts rows over a separate JDBC connection, independent of the executor, so the delete case
     * can show that the table was left untouched.
     */
    static int countItems(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
                ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM qe_item")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * PostgreSQL keeps the mixed case of quoted aliases, so finding itemid and item_name in the
     * rows and in the key order shows that the executor lower-cases column names itself. Status
     * "0" marks success.
     */
    @Test
    void selectGivesRowsUnderLowerCasedColumnsOnPostgres() throws Exception {
        JSONObject result = run(info(PG, "PSQ", "execute-command",
                "SELECT id AS \"ItemId\", item_name AS \"ITEM_NAME\" FROM qe_item ORDER BY id", 120));

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("0");
        JSONArray rows = QueryExecutor.getRunJson(result);
        assertThat(rows).hasSize(5);
        assertThat((JSONObject) rows.get(0)).containsOnlyKeys("itemid", "item_name").containsEntry("item_name", "a");
        assertThat(QueryExecutor.getKeyOrders(result)).isEqualTo("[\"itemid\",\"item_name\"]");
    }

    /**
     * One multi-row INSERT of two rows must report 2 rows affected. It adds ids 10 and 11, which
     * the other MariaDB cases allow for.
     */
    @Test
    void insertCommandGivesRowsAffectedOnMariaDb() throws Exception {
        JSONObject result = run(info(MARIA, "MSQ", "execute-command",
                "INSERT INTO qe_item VALUES (10, 'x'), (11, 'y')", 120));

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("0");
        assertThat(QueryExecutor.getRowsAffected(result)).isEqualTo(2);
    }

    /**
     * A plain DELETE must fail with status "-1" and exactly this message. The count must be equal
     * before and after, and positive, so an empty table cannot pass the check by accident.
     */
    @Test
    void deleteCommandIsRefusedOnMariaDb() throws Exception {
        int before = countItems(MARIA);

        JSONObject result = run(info(MARIA, "MSQ", "execute-command", "DELETE FROM qe_item", 120));

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("-1");
        assertThat(QueryExecutor.getRunError(result)).isEqualTo("DELETE queries are not allowed");
        assertThat(countItems(MARIA)).isEqualTo(before).isPositive();
    }

    /**
     * With network_analysis_flow set, resultLimit 2 must still cap the five or more rows at 2.
     */
    @Test
    @SuppressWarnings("unchecked")
    void networkAnalysisFlowKeepsResultLimitOnMariaDb() throws Exception {
        JSONObject info = info(MARIA, "MSQ", "execute-command", "SELECT id FROM qe_item", 120);
        info.put("network_analysis_flow", true);
        info.put("resultLimit", 2);

        JSONObject result = run(info);

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("0");
        assertThat(QueryExecutor.getRunJson(result)).hasSize(2);
    }

    /**
     * SLEEP(5) on each row far exceeds the 1-second timeout. The error must carry the driver's
     * max_statement_time text, not a message of the executor's own.
     */
    @Test
    void querySlowerThanTimeoutFailsWithDriverErrorOnMariaDb() throws Exception {
        JSONObject result = run(info(MARIA, "MSQ", "execute-command", "SELECT SLEEP(5) FROM qe_item", 1));

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("-1");
        assertThat(QueryExecutor.getRunError(result)).contains("max_statement_time");
    }

    /**
     * With is_cdata_src set, TBLS_META and COLS_META ask for catalog metadata, so runQuery stays
     * empty. The columns of qe_item must come back in table order, id and then item_name.
     */
    @Test
    @SuppressWarnings("unchecked")
    void cdataCatalogReadsTablesAndColumnsOnPostgres() throws Exception {
        JSONObject tablesInfo = info(PG, "PSQ", "TBLS_META", "", 120);
        tablesInfo.put("is_cdata_src", "true");
        JSONObject columnsInfo = info(PG, "PSQ", "COLS_META", "", 120);
        columnsInfo.put("is_cdata_src", "true");

        JSONArray tables = QueryExecutor.getRunJson(run(tablesInfo));
        JSONArray columns = QueryExecutor.getRunJson(run(columnsInfo));

        assertThat(tables).anySatisfy(row -> assertThat((JSONObject) row)
                .containsEntry("table_schem", "public").containsEntry("table_name", "qe_item"));
        assertThat(columns).filteredOn(row -> "qe_item".equals(((JSONObject) row).get("table_name")))
                .extracting(row -> ((JSONObject) row).get("column_name")).containsExactly("id", "item_name");
    }

    /**
     * statement_timeout=1000 in the URL makes the server cancel a query after one second, and
     * athenaQueryTimeoutSeconds is set to "3" by reflection. With source type AS3, the test
     * expects status "0" and exactly the three rows that need no sleep, so the run must end with a
     * limited query after the timeout.
     */
    @Test
    void amazonS3TimeoutIsRetriedWithLimitOnPostgresStandingInForAthena() throws Exception {
        TordeTroProperties properties = new TordeTroProperties();
        ReflectionTestUtils.setField(properties, "athenaQueryTimeoutSeconds", "3");
        String url = PG + "?options=-c%20statement_timeout=1000";

        // Rows past the third sleep, so only the limited run ends before the server's timeout.
        JSONObject result = run(info(url, "AS3", "execute-command",
                "SELECT id FROM qe_item WHERE id <= 3 OR pg_sleep(5) IS NULL", 120), properties);

        assertThat(QueryExecutor.getRunStatus(result)).isEqualTo("0");
        assertThat(QueryExecutor.getRunJson(result)).hasSize(3);
    }
}
