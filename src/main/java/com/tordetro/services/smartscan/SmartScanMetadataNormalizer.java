package com.tordetro.services.smartscan;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns the previous scan's table catalog into a map of "schema.table" to its row.
 */
public class SmartScanMetadataNormalizer {

    private static final CustomLogger logger = CustomLogger.getLogger(SmartScanMetadataNormalizer.class);

    /**
     * Accepts an array of table rows, or an object holding such an array under any key. Null,
     * blank or unparsable text gives null; input without table rows gives an empty object.
     */
    public static JSONObject normalize(String existingScanMetadata) {
        if (SmartScanUtils.safeString(existingScanMetadata) == null) {
            return null;
        }
        Object parsed;
        try {
            parsed = JsonUtil.parseToJson(existingScanMetadata);
        } catch (Exception e) {
            logger.warn("Previous scan metadata is not JSON; smart scan has no earlier values.");
            return null;
        }
        JSONArray rows = null;
        if (parsed instanceof JSONArray) {
            rows = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            for (Object value : ((JSONObject) parsed).values()) {
                if (value instanceof JSONArray) {
                    rows = (JSONArray) value;
                    break;
                }
            }
        }
        JSONObject tables = new JSONObject();
        if (rows == null) {
            return tables;
        }
        for (Object row : rows) {
            if (!(row instanceof JSONObject)) {
                continue;
            }
            JSONObject tableRow = (JSONObject) row;
            String name = SmartScanUtils.composeTableDisplayName(SmartScanUtils.safeString(tableRow.get("table_schem")),
                    SmartScanUtils.safeString(tableRow.get("table_name")));
            if (name != null) {
                tables.put(name, tableRow);
            }
        }
        return tables;
    }
}
