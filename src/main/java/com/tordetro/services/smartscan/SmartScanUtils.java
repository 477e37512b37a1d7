package com.tordetro.services.smartscan;

import com.tordetro.util.core.StringUtils;

import org.json.simple.JSONObject;

public class SmartScanUtils {

    private static final String[] LAST_MODIFIED_KEYS = {"last_modified", "last_altered", "update_time"};

    /**
     * The trimmed text, or null for null, blank and the literal "null".
     */
    public static String safeString(Object value) {
        if (value == null) {
            return null;
        }
        String strValue = String.valueOf(value).trim();
        return StringUtils.isNullOrEmpty(strValue) || "null".equalsIgnoreCase(strValue) ? null : strValue;
    }

    /**
     * "schema.table"; the table alone without a schema, and as is when it already starts with
     * "schema.". Null without a table.
     */
    public static String composeTableDisplayName(String schemaName, String tableName) {
        if (StringUtils.isNullOrEmpty(tableName)) {
            return null;
        }
        if (StringUtils.isNullOrEmpty(schemaName) || tableName.startsWith(schemaName + ".")) {
            return tableName;
        }
        return schemaName + "." + tableName;
    }

    /**
     * The first present of last_modified, last_altered and update_time, as text.
     */
    public static String resolveCatalogLastModifiedTimestamp(JSONObject tableRow) {
        if (tableRow == null) {
            return null;
        }
        for (String key : LAST_MODIFIED_KEYS) {
            String value = safeString(tableRow.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
