// Replacement for the data service client.
package com.appian.data.client.foreign;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds a MySQL connection string (mysql://user:pw@host:port/db). */
public final class ForeignDatabaseMysqlConnectionStringBuilder {
  private String host;
  private Integer port;
  private String databaseName;
  private String sslMode;
  private String username;
  private String password;

  public ForeignDatabaseMysqlConnectionStringBuilder setHost(String host) {
    this.host = host;
    return this;
  }

  public ForeignDatabaseMysqlConnectionStringBuilder setPort(Integer port) {
    this.port = port;
    return this;
  }

  public ForeignDatabaseMysqlConnectionStringBuilder setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
    return this;
  }

  public ForeignDatabaseMysqlConnectionStringBuilder setSslMode(String sslMode) {
    this.sslMode = sslMode;
    return this;
  }

  public ForeignDatabaseMysqlConnectionStringBuilder setUsername(String username) {
    this.username = username;
    return this;
  }

  public ForeignDatabaseMysqlConnectionStringBuilder setPassword(String password) {
    this.password = password;
    return this;
  }

  public String build() {
    StringBuilder sb = new StringBuilder("mysql://");
    if (username != null) {
      sb.append(enc(username));
      if (password != null) {
        sb.append(':').append(enc(password));
      }
      sb.append('@');
    }
    sb.append(host);
    if (port != null) {
      sb.append(':').append(port);
    }
    sb.append('/').append(databaseName == null ? "" : enc(databaseName));
    if (sslMode != null) {
      sb.append("?ssl-mode=").append(enc(sslMode));
    }
    return sb.toString();
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
