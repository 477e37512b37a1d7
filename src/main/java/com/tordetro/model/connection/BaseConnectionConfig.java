/*
 * Reads the id, type, JDBC url, user and password out of a source's JSON once, at construction, as
 * text or null. It keeps the JSON itself for every other key, such as the Databricks OAuth
 * settings. A null JSON throws NullPointerException here.
 */
package com.tordetro.model.connection;

import org.json.simple.JSONObject;

/**
 * A source's connection config: its id and type, the JDBC {@code url}, user and password, and the
 * whole JSON for every other key.
 */
public class BaseConnectionConfig {

    private final String sourceId;
    private final String sourceType;
    private final String url;
    private final String user;
    private final String password;
    private final JSONObject config;

    public BaseConnectionConfig(JSONObject config) {
        this.config = config;
        this.sourceId = stringOrNull(config.get("source_id"));
        this.sourceType = stringOrNull(config.get("source_type"));
        this.url = stringOrNull(config.get("url"));
        this.user = stringOrNull(config.get("user"));
        this.password = stringOrNull(config.get("password"));
    }

    private static String stringOrNull(Object value) {
        // Values that are not strings become their text, so a number 42 becomes "42". An absent
        // key stays null, which DataSource.connect treats as no user or no password.
        return value != null ? String.valueOf(value) : null;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public JSONObject getConfig() {
        return config;
    }
}
