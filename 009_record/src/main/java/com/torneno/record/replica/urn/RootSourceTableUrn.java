/*
 * Base for source table URNs built from four fixed element names. Each instance holds a map from
 * element to value that starts with each element mapped to itself, and getUrn joins the mapped
 * values in element order with colons, which gives the same text as SOURCE_TABLE_URN_PREFIX until
 * the map is replaced.
 */
package com.torneno.record.replica.urn;

import com.torneno.record.sources.urn.SourceTableUrn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class RootSourceTableUrn implements SourceTableUrn {

    public static final String SOURCE_TABLE_URN_PREFIX = "urn:appian:record:source";
    public static final String DELIMITER = ":";

    private static final List<String> elements = Arrays.asList("urn", "appian", "record", "source");

    private Map<String, String> values = elements.stream().collect(Collectors.toMap(Function.identity(), Function.identity()));

    public List<String> getElements() {
        return new ArrayList<>(elements);
    }

    public String getUrn() {
        return elements.stream()
            .map(element -> values.get(element))
            .collect(Collectors.joining(DELIMITER));
    }

    @Override
    public String toString() {
        return getUrn();
    }

    /**
     * By default, any URN text left after the prefix elements is rejected.
     */
    public boolean handleRemaining(String remainingUrn) {
        return false;
    }

    public void setElementValues(Map<String, String> values) {
        // Replaces the whole map; an element missing from the new map appears as the text null in
        // getUrn.
        this.values = values;
    }
}
