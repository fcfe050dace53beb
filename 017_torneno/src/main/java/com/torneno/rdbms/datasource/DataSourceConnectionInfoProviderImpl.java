/*
 * Builds a new list on every get call from the settings file, in the order the names are listed.
 * Each Info keeps only the trimmed name and the url. User, password and properties are read from
 * the settings again on every getter call. A null source list gives an empty list, and names that
 * are blank or have no url are skipped.
 */
package com.torneno.rdbms.datasource;

import java.util.ArrayList;
import java.util.List;

import com.torneno.common.config.SettingsFile;

/**
 * The connection info of the source systems' JDBC data sources configured in the settings file:
 * records.sources lists their names (comma-separated), and records.source.&lt;name&gt;.url, .user,
 * .password and .properties describe each, as SettingsDataSourceLookup reads them. The name is the
 * data source's uuid; its type follows from the URL's subprotocol. No data source has OAuth.
 */
public class DataSourceConnectionInfoProviderImpl implements DataSourceConnectionInfoProvider {
  private static final String PREFIX = "records.source.";

  @Override
  public List<DataSourceConnectionInfo> get() {
    List<DataSourceConnectionInfo> infos = new ArrayList<>();
    String names = SettingsFile.get("records.sources");
    if (names == null) {
      return infos;
    }
    for (String name : names.split(",")) {
      // The trimmed name builds the keys, so "a, b" looks up records.source.b.url; a blank entry,
      // such as the one in ",,", is dropped below.
      String url = SettingsFile.get(PREFIX + name.trim() + ".url");
      if (!name.isBlank() && url != null) {
        infos.add(new Info(name.trim(), url));
      }
    }
    return infos;
  }

  private static final class Info implements DataSourceConnectionInfo {
    private final String name;
    private final String url;

    Info(String name, String url) {
      this.name = name;
      this.url = url;
    }

    @Override
    public String getUuid() {
      return name;
    }

    /** From the subprotocol, e.g. jdbc:postgresql://... is PostgreSQL; null when unknown. */
    @Override
    public DatabaseType getDatabaseType() {
      String[] parts = url.split(":", 3);
      return parts.length < 3 ? null : DatabaseType.getDatabaseType(parts[1], parts[1]);
    }

    @Override
    public String getConnectionUrl() {
      return url;
    }

    @Override
    public String getUsername() {
      return SettingsFile.get(PREFIX + name + ".user");
    }

    @Override
    public String getPassword() {
      return SettingsFile.get(PREFIX + name + ".password");
    }

    @Override
    public String getProperties() {
      return SettingsFile.get(PREFIX + name + ".properties");
    }

    @Override
    public boolean isOAuthConfigured() {
      return false;
    }
  }
}
