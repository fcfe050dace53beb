/*
 * Maps a JDBC column type code, with its scale and size, to the record field type recommended for
 * it. The result also carries the name of the java.sql.Types constant that matched the code.
 * Unsupported codes give null instead of an exception.
 */
package com.torneno.rdbms;

import com.torneno.core.expr.portable.Type;

import java.sql.Types;

/**
 * Recommends the record field type for a JDBC column type.
 */
public class SqlTypeToRecordSourceConverter {

  /** The recommended type of a column and the SQL type name it was read as. */
  public static class RecordSourceInfo {
    private final Type<?> recommendedType;
    /**
     * The java.sql.Types constant name, such as "VARCHAR", or the code as text when no constant
     * has that value.
     */
    private final String columnSqlTypeName;

    public RecordSourceInfo(Type<?> recommendedType, String columnSqlTypeName) {
      this.recommendedType = recommendedType;
      this.columnSqlTypeName = columnSqlTypeName;
    }

    public Type<?> getRecommendedType() {
      return recommendedType;
    }

    public String getColumnSqlTypeName() {
      return columnSqlTypeName;
    }
  }

  /**
   * The info for a column of the given {@link Types} code, scale and size, or null when records
   * cannot hold the type (binary and structured types).
   */
  public RecordSourceInfo getRecordSourceFromSqlType(int sqlType, int scale, int columnSize) {
    switch (sqlType) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        return info(Type.INTEGER, sqlType);
      case Types.NUMERIC:
      case Types.DECIMAL:
        // A scale of zero means whole numbers, so NUMERIC(10,0) becomes an integer while
        // NUMERIC(10,2) becomes a double.
        return info(scale == 0 ? Type.INTEGER : Type.DOUBLE, sqlType);
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return info(Type.DOUBLE, sqlType);
      case Types.BIT:
        // A BIT column wider than one, such as BIT(8), holds a bit string rather than a flag, so
        // it gets no recommended type.
        return columnSize > 1 ? null : info(Type.BOOLEAN, sqlType);
      case Types.BOOLEAN:
        return info(Type.BOOLEAN, sqlType);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        return info(Type.STRING, sqlType);
      case Types.DATE:
        return info(Type.DATE, sqlType);
      case Types.TIME:
      // The WITH_TIMEZONE variants map to the same types as their plain forms.
      case Types.TIME_WITH_TIMEZONE:
        return info(Type.TIME, sqlType);
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return info(Type.TIMESTAMP, sqlType);
      // Binary, array, struct and any other codes not listed land here.
      default:
        return null;
    }
  }

  private static RecordSourceInfo info(Type<?> type, int sqlType) {
    return new RecordSourceInfo(type, sqlTypeName(sqlType));
  }

  private static String sqlTypeName(int sqlType) {
    try {
      // Every public field of Types is a static int constant, and the array is scanned on each
      // call, with no cache.
      for (java.lang.reflect.Field f : Types.class.getFields()) {
        // getInt(null) reads the static field's value.
        if (f.getInt(null) == sqlType) {
          return f.getName();
        }
      }
    } catch (IllegalAccessException e) {
      // public constants of java.sql.Types are always accessible
    }
    // When no constant matches, the numeric code itself is returned as text.
    return String.valueOf(sqlType);
  }
}
