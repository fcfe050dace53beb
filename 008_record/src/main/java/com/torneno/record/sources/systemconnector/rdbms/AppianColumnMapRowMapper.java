package com.torneno.record.sources.systemconnector.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.lang.Nullable;

/**
 * Wraps {@link ColumnMapRowMapper} to handle edge-cases in AP.
 */
public class AppianColumnMapRowMapper extends ColumnMapRowMapper {

  private static final String LOCAL_DATE_TIME_CLASS_NAME = "java.time.LocalDateTime";

  @Override
  @Nullable
  protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
    /*
     * Timestamp columns whose driver value is a java.time.LocalDateTime are returned as a
     * Timestamp instead; every other value comes straight from Spring's helper.
     */
    Object resultSetValue = JdbcUtils.getResultSetValue(rs, index);
    // The null check comes first so the cast never sees null, and both metadata conditions must
    // hold. Any other column class is returned as Spring produced it.
    if (resultSetValue != null
        && rs.getMetaData().getColumnType(index) == Types.TIMESTAMP
        && LOCAL_DATE_TIME_CLASS_NAME.equals(rs.getMetaData().getColumnClassName(index))) {
      // Timestamp.valueOf keeps the same local date and time fields, read in the JVM default time
      // zone.
      resultSetValue = Timestamp.valueOf((LocalDateTime) resultSetValue) ;
    }
    return resultSetValue;
  }
}
