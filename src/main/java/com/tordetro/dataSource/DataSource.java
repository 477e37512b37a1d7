package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A JDBC source: one connection, the statement prepared on it, and the catalog read through
 * {@link DatabaseMetaData}. The vendor's driver must be on the class path.
 */
public class DataSource {

    private static final CustomLogger logger = CustomLogger.getLogger(DataSource.class);

    protected final BaseConnectionConfig config;
    protected final LogFormat logFormat;
    private Connection connection;
    private PreparedStatement preparedStatement;

    public DataSource(BaseConnectionConfig config, LogFormat logFormat) {
        this.config = config;
        this.logFormat = logFormat;
    }

    public void connect() throws SQLException {
        Properties properties = new Properties();
        if (config.getUser() != null) {
            properties.put("user", config.getUser());
        }
        if (config.getPassword() != null) {
            properties.put("password", config.getPassword());
        }
        logger.info(logFormat.getFormattedLog(), "Connecting to source", config.getSourceId(), "of type", config.getSourceType());
        connection = DriverManager.getConnection(config.getUrl(), properties);
    }

    /**
     * Closes the connection, and with it every statement and result set opened on it.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.warn(logFormat.getFormattedLog(), "Failed to close the connection of source", config.getSourceId(), e);
        }
        connection = null;
        preparedStatement = null;
    }

    public void prepareStatement(String query, boolean convertResultToList, String sourceType) throws SQLException {
        preparedStatement = connection.prepareStatement(query);
    }

    /**
     * Runs the prepared statement; the query was given to {@link #prepareStatement}.
     */
    public ResultSet executeStatement(String query) throws SQLException {
        return preparedStatement.executeQuery();
    }

    public int executeWriteQuery() throws SQLException {
        return preparedStatement.executeUpdate();
    }

    /**
     * Sets the prepared statement's timeout, row limit and fetch size; a null leaves that setting
     * alone.
     */
    public void configureStatementExecution(Integer timeoutSec, Integer maxRows, Integer fetchSize) throws SQLException {
        if (timeoutSec != null) {
            preparedStatement.setQueryTimeout(timeoutSec);
        }
        if (maxRows != null) {
            preparedStatement.setMaxRows(maxRows);
        }
        if (fetchSize != null) {
            preparedStatement.setFetchSize(fetchSize);
        }
    }

    public ResultSet executeSelectQuery(String query) throws SQLException {
        return connection.createStatement().executeQuery(query);
    }

    /**
     * TBLS_META: tables and views; COLS_META: columns; CONS_META: primary keys;
     * CONS_META_FOREIGN: imported keys. All of the connection's current catalog.
     */
    public ResultSet executeCatalog(String queryType) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String catalog = connection.getCatalog();
        switch (queryType.toUpperCase()) {
            case "TBLS_META":
                return metaData.getTables(catalog, null, "%", new String[] {"TABLE", "VIEW"});
            case "COLS_META":
                return metaData.getColumns(catalog, null, "%", "%");
            case "CONS_META":
                return metaData.getPrimaryKeys(catalog, null, null);
            case "CONS_META_FOREIGN":
                return metaData.getImportedKeys(catalog, null, null);
            default:
                throw new IllegalArgumentException("Unknown catalog query type: " + queryType);
        }
    }
}
