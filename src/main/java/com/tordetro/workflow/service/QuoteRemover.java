package com.tordetro.workflow.service;

public class QuoteRemover {

    /** Removes one pair of surrounding double quotes: "\"abc\"" gives abc; other text is returned as is. */
    public static String removeQuotes(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
