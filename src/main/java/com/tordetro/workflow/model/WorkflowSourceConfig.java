package com.tordetro.workflow.model;

import com.tordetro.util.core.StringUtils;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source the workflow's actions call. Every key of the connection JSON besides the named ones is
 * kept (and written back), so a JDBC action can connect with url, user, password, source_type...
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkflowSourceConfig {

    @JsonProperty("src_id")
    private String srcId;

    @JsonProperty("source_id")
    private String sourceId;

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("auth_info")
    private AuthInfo authInfo;

    private final Map<String, Object> connectionProperties = new LinkedHashMap<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @JsonAnyGetter
    private Map<String, Object> getConnectionProperties() {
        return connectionProperties;
    }

    @JsonAnySetter
    private void setConnectionProperty(String key, Object value) {
        connectionProperties.put(key, value);
    }

    public String findEffectiveSourceId() {
        return StringUtils.isNotNullOrEmpty(srcId) ? srcId : sourceId;
    }
}
