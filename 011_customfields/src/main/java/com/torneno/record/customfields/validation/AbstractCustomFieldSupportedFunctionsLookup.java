/*
 * Builds the set of allowed function names from a classpath resource whose path the subclass
 * passes in. Names are read once, at construction. Lookups then compare names case-insensitively.
 */
package com.torneno.record.customfields.validation;

import com.torneno.record.customfields.CustomFieldSupportedFunctionsLookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractCustomFieldSupportedFunctionsLookup implements CustomFieldSupportedFunctionsLookup {

    private final Set<String> functions;

    /**
     * The resource is read through the context class loader, one name per line. Each line is
     * trimmed and lowercased, and blank lines are dropped, so duplicates differing only in case or
     * spacing collapse.
     */
    protected AbstractCustomFieldSupportedFunctionsLookup(String filePath) {
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
             InputStreamReader streamReader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(streamReader)
        )
        {
            functions = bufferedReader.lines()
                    .map(s -> s.trim().toLowerCase())
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so the subclass cannot be constructed at all.
            throw new RuntimeException("Cannot read " + filePath + " for allowed functions", e);
        }
    }

    @Override
    public boolean isFunctionSupported(String functionName) {
        // The query is lowercased but not trimmed, so " abs" does not match a stored "abs".
        return functions.contains(functionName.toLowerCase());
    }

    /**
     * Returns the same set that lookups use, holding the lowercased entries.
     */
    public final Set<String> getFns() {
        return functions;
    }

}
