package com.tordetro.workflow.model.Action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value taken from an action's output after it completes: the value at property_path is
 * stored in the data store's extracted_props under property_alias.
 */
public class ActionPropertyExtraction {

    @JsonProperty("property_alias")
    private String propertyAlias;

    @JsonProperty("property_path")
    private String propertyPath;

    public String getPropertyAlias() {
        return propertyAlias;
    }

    public String getPropertyPath() {
        return propertyPath;
    }
}
