package com.torneno.record.sources.external;

import com.torneno.rdbms.datasource.DatabaseType;

import java.util.List;

/**
 * Selects the {@link ExternalDatabaseConnectionPropertiesExtractor} for a given source database type.
 */
public class ExternalDatabaseConnectionPropertiesExtractorFactory {

    private final List<ExternalDatabaseConnectionPropertiesExtractor> extractors;

    public ExternalDatabaseConnectionPropertiesExtractorFactory(final List<ExternalDatabaseConnectionPropertiesExtractor> extractors) {
        this.extractors = extractors;
    }

    /**
     * Get the {@link ExternalDatabaseConnectionPropertiesExtractor} for the given {@link DatabaseType}, or null if none supports it.
     */
    public ExternalDatabaseConnectionPropertiesExtractor getExtractor(final DatabaseType databaseType) {
        // The first extractor in list order that supports the type is used. An empty list or no
        // match gives null rather than throwing.
        return extractors.stream()
                .filter(extractor -> extractor.isDatabaseSupported(databaseType))
                .findFirst()
                .orElse(null);
    }
}
