/*
 * Builds an entity's shape from database metadata. mapEntityType borrows a connection from the
 * DataSource bean named after the data store config, lets read find the entity's table and gather
 * its columns and primary key, then sets those columns as the instance properties of the given
 * datatype. The returned mapping keeps the table spelling that matched, the ordered column types
 * and the id column. The connection is closed before mapEntityType returns, so the mapping holds
 * no database resource.
 */
package com.torneno.type.external.teneoimpl;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.expr.portable.Type;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

/**
 * Maps a data store entity to the table of the same name in the data store's JDBC data source (the
 * program's DataSource bean named like the data store): the table's columns become the properties
 * of the entity's datatype, and its primary key the identifier.
 */
public final class JdbcEntityMapping implements DataStore.EntityMapping {
  /**
   * The spelling that matched in read, which may differ in case from the entity name.
   */
  private final String table;
  private final Map<String, Type<?>> columns;
  private final String idColumn;

  private JdbcEntityMapping(String table, Map<String, Type<?>> columns, String idColumn) {
    this.table = table;
    this.columns = columns;
    this.idColumn = idColumn;
  }

  /**
   * Each data store name must match a DataSource bean; the factory's getDataStore uses this same
   * lookup.
   */
  static DataSource dataSource(PersistedDataStoreConfig config) {
    return ApplicationContextHolder.getApplicationContext().getBean(config.getName(), DataSource.class);
  }

  /** Reads the entity's table and sets the columns as the properties of its datatype. */
  public static JdbcEntityMapping mapEntityType(PersistedDataStoreConfig config, String entityName, QName typeName) {
    try (Connection c = dataSource(config).getConnection()) {
      JdbcEntityMapping m = read(c, entityName);
      List<Type.PropertyDescriptor> props = new ArrayList<>();
      // Properties follow column order, because read fills an insertion-ordered map.
      m.columns.forEach((name, type) -> props.add(new Type.PropertyDescriptor(type, name)));
      Type.getType(typeName).setInstanceProperties(props.toArray(new Type.PropertyDescriptor[0]));
      return m;
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot read the table of entity " + entityName, e);
    }
  }

  static JdbcEntityMapping read(Connection c, String entityName) throws SQLException {
    DatabaseMetaData md = c.getMetaData();
    // Tries the name as given, then in lower and upper case, because databases store unquoted
    // names in different cases; entity Order tries Order, order, ORDER and keeps the first
    // spelling that has any columns.
    for (String table : new String[] {entityName, entityName.toLowerCase(), entityName.toUpperCase()}) {
      Map<String, Type<?>> columns = new LinkedHashMap<>();
      // Null catalog and schema search every schema the driver reports, and the table argument is
      // a name pattern.
      try (ResultSet rs = md.getColumns(null, null, table, null)) {
        while (rs.next()) {
          columns.put(rs.getString("COLUMN_NAME"), typeOf(rs.getInt("DATA_TYPE")));
        }
      }
      if (!columns.isEmpty()) {
        String id = null;
        try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
          // Only the first primary key row is read, so the id is a single column name, and it
          // stays null when the table has no primary key.
          if (rs.next()) {
            id = rs.getString("COLUMN_NAME");
          }
        }
        return new JdbcEntityMapping(table, columns, id);
      }
    }
    throw new SQLException("No table for entity " + entityName);
  }

  /**
   * Folds JDBC type codes into a few built-in types: every integer width becomes INTEGER, decimals
   * and floats become DOUBLE, and BIT becomes BOOLEAN; any code not listed, such as VARCHAR or
   * BLOB, becomes STRING.
   */
  private static Type<?> typeOf(int sqlType) {
    switch (sqlType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        return Type.INTEGER;
      case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return Type.DOUBLE;
      case Types.BIT: case Types.BOOLEAN:
        return Type.BOOLEAN;
      case Types.DATE:
        return Type.DATE;
      case Types.TIME: case Types.TIME_WITH_TIMEZONE:
        return Type.TIME;
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
        return Type.TIMESTAMP;
      default:
        return Type.STRING;
    }
  }

  String getTable() {
    return table;
  }

  /** The columns by name, with the type of their values. */
  Map<String, Type<?>> getColumns() {
    return columns;
  }

  @Override
  public String getIdPropertyAppianName() {
    return idColumn;
  }
}
