/*
 * Describes a data-store schema named DetectLoadRunning to the AdsSchema base class by supplying
 * its UUID, name, JSON definition and alias resources, and a one-step migration path. The data
 * client comes from the injected supplier when the object is built. The inherited run() is wrapped
 * so that schema setup executes under admin privileges from the security context.
 */
package com.torneno.record.replicaupdate;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.migration.AdsInitialization;
import com.appian.data.migration.AdsMigration;
import com.appian.data.migration.AdsSchema;
import com.appian.data.migration.InitialMigration;
import com.appian.data.migration.SchemaResult;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.InputStream;

public class DetectLoadRunningSchema extends AdsSchema {

    static final String SCHEMA_UUID = "ff514991-0bc4-4b35-92be-f67537285438";
    static final String SCHEMA_NAME = "DetectLoadRunning";
    private static final String SCHEMA_JSON_FILE =
            "resources/com/torneno/records/replicaupdate/schema/DetectLoadRunning.json";
    private static final String SCHEMA_ALIASES_JSON_FILE =
            "resources/com/torneno/records/replicaupdate/schema/DetectLoadRunning.aliases.json";

    /**
     * Keys are version labels kept in builder insertion order. A new migration must be appended
     * after the existing entry, because the latest version is taken as the last key.
     */
    private static final ImmutableMap<String, AdsMigration> MIGRATION_PATH = ImmutableMap.<String, AdsMigration>builder()
            .put("2020_07_07_initial", new InitialMigration())
            .build();
    /**
     * Computed once at class load, so with the single entry it equals that entry's key.
     */
    private static final String LATEST_VERSION = Iterables.getLast(MIGRATION_PATH.keySet());

    private final SpringSecurityContext springSecurityContext;

    protected DetectLoadRunningSchema(DataClientSingletonSupplier dataClientSingletonSupplier, SpringSecurityContext springSecurityContext) {
        super(dataClientSingletonSupplier.get());
        this.springSecurityContext = springSecurityContext;
    }

    @Override
    public SchemaResult run() {
        // Run the schema setup with admin privileges
        return springSecurityContext.runAsAdmin(super::run);
    }

    @Override
    public String getSchemaUuid() {
        return SCHEMA_UUID;
    }

    @Override
    public String getSchemaName() {
        return SCHEMA_NAME;
    }

    @Override
    public InputStream getJsonSchema() {
        // The path is resolved by the class loader relative to the classpath root, so it has no
        // leading slash. A missing resource yields null rather than an exception.
        return this.getClass().getClassLoader().getResourceAsStream(SCHEMA_JSON_FILE);
    }

    @Override
    public InputStream getSchemaAliases() {
        return this.getClass().getClassLoader().getResourceAsStream(SCHEMA_ALIASES_JSON_FILE);
    }

    @Override
    public AdsInitialization getInitialization() {
        return null;
    }

    @Override
    public ImmutableMap<String, AdsMigration> getMigrationPath() {
        return MIGRATION_PATH;
    }

    @Override
    public String getLatestVersion() {
        return LATEST_VERSION;
    }
}
