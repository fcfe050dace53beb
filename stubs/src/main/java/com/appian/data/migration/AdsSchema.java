// Replacement for the data service client.
package com.appian.data.migration;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.google.common.collect.ImmutableMap;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A versioned schema. run applies, in order, the steps of
 * the migration path after the version stored for the schema (a namespace named after the schema
 * holds it), each in its own branch, and stores each new version as it succeeds.
 */
public abstract class AdsSchema {
  private final DataClient client;

  protected AdsSchema(DataClient client) {
    this.client = client;
  }

  public abstract String getSchemaUuid();

  public abstract String getSchemaName();

  public abstract InputStream getJsonSchema();

  public abstract InputStream getSchemaAliases();

  public abstract AdsInitialization getInitialization();

  public abstract ImmutableMap<String, AdsMigration> getMigrationPath();

  public abstract String getLatestVersion();

  /** The stored version, or null before the first run. */
  public String getCurrentVersion() {
    List<Map<String, Object>> rows = client.query(Query.target(DataClient.ADS_NAMESPACE)
        .filter(Query.Filter.eq(DataClient.ADS_NAMESPACE_NAME, namespace()))).execute();
    return rows.isEmpty() ? null : (String) rows.get(0).get(DataClient.ADS_NAMESPACE_VERSION.getName());
  }

  public SchemaResult run() {
    String version = getCurrentVersion();
    List<String> applied = new ArrayList<>();
    try {
      if (version == null && getInitialization() != null) {
        getInitialization().run(client);
      }
      boolean pending = version == null || !getMigrationPath().containsKey(version);
      for (Map.Entry<String, AdsMigration> step : getMigrationPath().entrySet()) {
        if (!pending) {
          pending = step.getKey().equals(version);
          continue;
        }
        AdsMigration migration = step.getValue();
        migration.setup(client);
        long branchId = client.createBranch();
        try {
          migration.run(client, branchId);
          client.mergeBranch(branchId);
        } catch (RuntimeException e) {
          client.closeBranch(branchId);
          throw e;
        }
        client.write(TxData.createNamespace(namespace(), step.getKey()));
        version = step.getKey();
        applied.add(version);
      }
      return new SchemaResult(version, applied, null);
    } catch (RuntimeException e) {
      return new SchemaResult(version, applied, e);
    }
  }

  private String namespace() {
    return "schema:" + getSchemaUuid();
  }
}
