/*
 * Holds the Jackson-mapped settings for how a source authenticates, read through getters. Headers
 * is the only field with a setter, so it can be replaced after mapping; every other field keeps
 * its deserialized value.
 */
package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * How a REST source is called: its headers and one of the auth types of RefAuthType (BASIC,
 * BEARER, LOGIN, API_KEY). LOGIN posts the body (or user_name/password) as a form to login_url.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthInfo {

    @JsonProperty("auth_type")
    private String authType;

    @JsonProperty("headers")
    private Map<String, Object> headers;

    /**
     * A primitive, so it reads false when the JSON omits the key.
     */
    @JsonProperty("base64_encoding")
    private boolean base64Encoding;

    @JsonProperty("user_name")
    private String userName;

    @JsonProperty("password")
    private String password;

    @JsonProperty("body")
    private Map<String, Object> body;

    /**
     * The login_url, token_response_path and header_prefix settings are read only through their
     * getters here; how they combine is left to the code that performs the login.
     */
    @JsonProperty("login_url")
    private String loginUrl;

    @JsonProperty("token_response_path")
    private String tokenResponsePath;

    @JsonProperty("header_prefix")
    private String headerPrefix;

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public String getAuthType() {
        return authType;
    }

    public boolean isBase64Encoding() {
        return base64Encoding;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getTokenResponsePath() {
        return tokenResponsePath;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }
}
