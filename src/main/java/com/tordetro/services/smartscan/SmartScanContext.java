/*
 * Holds one scan's smart-scan settings and is built only through from(scanMeta). A null scanMeta
 * gives a disabled context with no exclusions and an empty previous-table map, so lookups need no
 * null checks.
 */
package com.tordetro.services.smartscan;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The smart-scan settings of one scan: whether it is on, the tables always skipped, and the
 * previous scan's tables (existingScanMetaData, keyed "schema.table").
 */
public class SmartScanContext {

    private final boolean enabled;
    private final Set<String> excludedTables = new HashSet<>();
    private final JSONObject existingTables;

    private SmartScanContext(boolean enabled, JSONObject existingTables) {
        this.enabled = enabled;
        this.existingTables = existingTables != null ? existingTables : new JSONObject();
    }

    public static SmartScanContext from(JSONObject scanMeta) {
        if (scanMeta == null) {
            return new SmartScanContext(false, null);
        }
        // Accepts a Boolean true or "true" in any case; a missing key becomes "null" and means
        // disabled.
        boolean enabled = "true".equalsIgnoreCase(String.valueOf(scanMeta.get("smart_scan_enabled")));
        Object existing = scanMeta.get("existingScanMetaData");
        // A value of any other type is treated as absent.
        SmartScanContext context = new SmartScanContext(enabled, existing instanceof JSONObject ? (JSONObject) existing : null);
        Object excluded = scanMeta.get("smart_scan_excluded_tables");
        if (excluded instanceof JSONArray) {
            for (Object table : (JSONArray) excluded) {
                String name = SmartScanUtils.safeString(table);
                if (name != null) {
                    // Stored lower-cased so that "Sales.Orders" matches "sales.orders"; blank
                    // names and "null" are dropped by safeString.
                    context.excludedTables.add(name.toLowerCase());
                }
            }
        }
        return context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Matched case-insensitively, as the schema filter matches schemas.
     */
    public boolean isTableExcluded(String tableDisplayName) {
        return tableDisplayName != null && excludedTables.contains(tableDisplayName.toLowerCase());
    }

    public String getExistingLastModifiedTimestamp(String tableDisplayName) {
        Object row = existingTables.get(tableDisplayName);
        // Unlike exclusion, this is an exact-key lookup, so the name's case must match; a missing
        // or non-object row gives null.
        return row instanceof JSONObject ? SmartScanUtils.resolveCatalogLastModifiedTimestamp((JSONObject) row) : null;
    }
}
