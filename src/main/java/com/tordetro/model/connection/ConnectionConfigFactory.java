/*
 * Turns a source's connection JSON into a BaseConnectionConfig, always the base class whatever the
 * source type.
 */
package com.tordetro.model.connection;

import org.json.simple.JSONObject;

public class ConnectionConfigFactory {

    public static BaseConnectionConfig createFromJson(JSONObject connectionConfig) {
        return new BaseConnectionConfig(connectionConfig);
    }
}
