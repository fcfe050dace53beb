/*
 * JdbcTemplate subclass that supplies AppianColumnMapRowMapper for column-map rows, so queries
 * that return maps of column values get LocalDateTime timestamp values converted to Timestamp.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Wraps and replaces {@link JdbcTemplate} to handle edge-cases in AP.
 */
public class AppianJdbcTemplate extends JdbcTemplate {

  public AppianJdbcTemplate(DataSource dataSource) {
    super(dataSource);
  }

  @Override
  protected RowMapper<Map<String, Object>> getColumnMapRowMapper() {
    return new AppianColumnMapRowMapper();
  }
}
