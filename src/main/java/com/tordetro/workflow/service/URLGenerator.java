package com.tordetro.workflow.service;

import com.tordetro.workflow.model.Workflow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLGenerator {

    /**
     * The source's domain (https:// added when it has no scheme) joined with the action's url,
     * unless the url is absolute. Path segments written as "$$." or "$$$." params are replaced by
     * their values, e.g. "/devices/$$.a1.id/ports" gives "/devices/42/ports".
     */
    public static String generateAndResolveUrl(Workflow workflow, String domain, String url) {
        String path = url != null ? url : "";
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].startsWith("$$.") || segments[i].startsWith("$$$.")) {
                String resolved = DynamicParamExtractor.fetchDynamicParam(workflow, segments[i]);
                segments[i] = resolved != null ? resolved : segments[i];
            }
        }
        path = String.join("/", segments);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = domain.contains("://") ? domain : "https://" + domain;
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.isEmpty() && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    /** Appends key=value, both URL-encoded, with "?" or "&" as the url needs. */
    public static String concatQueryParam(String key, String value, String url) {
        return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
