package com.tordetro.workflow.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.json.JsonUtil;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * The control plane sends source_configs as an array of objects, one object, or either as JSON
 * text; the workflow model takes an array.
 */
public class WorkflowSourceConfigSanitizer {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowSourceConfigSanitizer.class);

    /** An array of the config objects; null for null or text that is not JSON. */
    public static Object normalize(Object sourceConfigs) {
        try {
            if (sourceConfigs instanceof String text) {
                sourceConfigs = JsonUtil.parseToJson(text);
            }
        } catch (Exception e) {
            logger.error("Source configs are not valid JSON", e);
            return null;
        }
        if (sourceConfigs instanceof Map) {
            JSONArray normalized = new JSONArray();
            normalized.add(sourceConfigs);
            return normalized;
        }
        if (sourceConfigs instanceof List<?> configs) {
            JSONArray normalized = new JSONArray();
            for (Object config : configs) {
                if (config instanceof Map) {
                    normalized.add(config);
                }
            }
            return normalized;
        }
        return null;
    }
}
