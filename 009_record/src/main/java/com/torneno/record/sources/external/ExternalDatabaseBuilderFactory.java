package com.torneno.record.sources.external;

import com.torneno.rdbms.datasource.DatabaseType;

import java.util.List;

/**
 * Selects the {@link ExternalDatabaseBuilder} for a given source database type.
 */
public class ExternalDatabaseBuilderFactory {

    private final List<ExternalDatabaseBuilder> builders;

    public ExternalDatabaseBuilderFactory(final List<ExternalDatabaseBuilder> builders) {
        this.builders = builders;
    }

    /**
     * Get the {@link ExternalDatabaseBuilder} for the given {@link DatabaseType}, or null if none supports it.
     */
    public ExternalDatabaseBuilder getBuilder(final DatabaseType databaseType) {
        // List order sets precedence: when several builders support a type, the earliest one is
        // returned. An empty list or no match gives null, not an exception.
        return builders.stream()
                .filter(builder -> builder.isDatabaseSupported(databaseType))
                .findFirst()
                .orElse(null);
    }
}
