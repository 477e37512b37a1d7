package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An S3 pre-signed POST: the form's url and the fields sent before the file (key, policy, ...).
 */
public class S3PreSignedURLInfo {

    @JsonProperty("url")
    private String url;

    @JsonProperty("fields")
    private Map<String, Object> fields;
}
