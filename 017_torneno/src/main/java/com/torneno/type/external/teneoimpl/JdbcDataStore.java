/*
 * Implements a data store over one JDBC connection by reading an entity's table mapping and
 * building SQL against that table. A query runs twice: a COUNT(*) with the WHERE clause gives the
 * total, then a SELECT adds the projected columns, the id column, ORDER BY, LIMIT and OFFSET to
 * fetch one page. Criteria become SQL text with ? placeholders while their values are collected in
 * the same order into a parameter list, and each row's JDBC values are turned back into values of
 * the column's type.
 */
package com.torneno.type.external.teneoimpl;

import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Query;
import com.torneno.common.query.Selection;
import com.torneno.core.expr.portable.Type;
import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.config.Entity;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/** A data store over one JDBC connection; an entity is the table of its name. */
class JdbcDataStore implements DataStore {
  private final Connection connection;

  JdbcDataStore(Connection connection) {
    this.connection = connection;
  }

  @Override
  public JdbcEntityMapping getEntityMapping(Entity entity) {
    try {
      // The mapping is read from the database again on every call, including once per query.
      return JdbcEntityMapping.read(connection, entity.getName());
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot map entity " + entity.getName(), e);
    }
  }

  @Override
  public <T> T runInTransaction(Work<T> work) throws Exception {
    // The previous auto-commit mode is saved so the finally block restores it whether the work
    // commits or rolls back.
    boolean auto = connection.getAutoCommit();
    connection.setAutoCommit(false);
    try {
      T result = work.run();
      connection.commit();
      return result;
    } catch (Exception e) {
      connection.rollback();
      throw e;
    } finally {
      connection.setAutoCommit(auto);
    }
  }

  @Override
  public DataSubset<TypedValue, TypedValue> query(Entity entity, Query<TypedValue> query, String queryName,
      SecurityContext credentials) throws SQLException {
    JdbcEntityMapping m = getEntityMapping(entity);
    Map<String, String> aliasToColumn = new LinkedHashMap<>();
    Object projection = query.getProjection();
    if (projection instanceof Selection && !((Selection) projection).getColumns().isEmpty()) {
      for (Column c : ((Selection) projection).getColumns()) {
        // Keys are the alias, or the field when there is none, and values the mapping's real
        // column name; a field not in the entity fails in column(), and insertion order sets the
        // SELECT order.
        aliasToColumn.put(c.getAlias() != null ? c.getAlias() : c.getField(), column(m, c.getField()));
      }
    } else if (projection == null || projection instanceof Selection) {
      // No selection, or an empty one, selects every mapped column under its own name.
      m.getColumns().keySet().forEach(c -> aliasToColumn.put(c, c));
    } else {
      throw new UnsupportedOperationException("Data store entities are not aggregated: " + queryName);
    }
    List<Object> params = new ArrayList<>();
    // sql() fills params in placeholder order, and the count query below uses that list unchanged.
    String where = query.getCriteria() == null ? "" : " WHERE " + sql(m, query.getCriteria(), params);
    String from = " FROM " + quote(m.getTable()) + where;

    int total;
    try (PreparedStatement ps = prepare("SELECT COUNT(*)" + from, params); ResultSet rs = ps.executeQuery()) {
      rs.next();
      total = rs.getInt(1);
    }

    PagingInfo paging = query.getPagingInfo();
    StringBuilder sql = new StringBuilder("SELECT ");
    StringJoiner cols = new StringJoiner(", ");
    aliasToColumn.values().forEach(c -> cols.add(quote(c)));
    // The id column goes last, after the projected columns, which is where the row loop reads it.
    if (m.getIdPropertyAppianName() != null) {
      cols.add(quote(m.getIdPropertyAppianName()));
    }
    sql.append(cols).append(from);
    if (paging != null && !paging.getSort().isEmpty()) {
      StringJoiner order = new StringJoiner(", ", " ORDER BY ", "");
      for (SortInfo s : paging.getSort()) {
        // A sort field may be an alias or a field name: an alias maps to its column first, and
        // column() then resolves the name case-insensitively.
        order.add(quote(column(m, aliasToColumn.getOrDefault(s.getField(), s.getField()))) + (s.isAscending() ? " ASC" : " DESC"));
      }
      sql.append(order);
    }
    // Copied so LIMIT and OFFSET values go only to the page query and come after the WHERE values,
    // matching the order of their placeholders.
    List<Object> pageParams = new ArrayList<>(params);
    // A negative batch size adds no LIMIT and a start index of 1 or less adds no OFFSET; start 21
    // with batch 10 gives LIMIT 10 OFFSET 20, since the start index is 1-based and OFFSET counts
    // skipped rows.
    if (paging != null && paging.getBatchSize() >= 0) {
      sql.append(" LIMIT ?");
      pageParams.add(paging.getBatchSize());
    }
    if (paging != null && paging.getStartIndex() > 1) {
      sql.append(" OFFSET ?");
      pageParams.add(paging.getStartIndex() - 1);
    }

    List<TypedValue> rows = new ArrayList<>();
    List<TypedValue> ids = new ArrayList<>();
    try (PreparedStatement ps = prepare(sql.toString(), pageParams); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Map<TypedValue, TypedValue> row = new LinkedHashMap<>();
        int i = 1;
        for (Map.Entry<String, String> e : aliasToColumn.entrySet()) {
          // Values are read by position in the order the columns were added to the SELECT, and
          // each is keyed by its alias as a STRING value.
          row.put(new TypedValue(AppianTypeLong.STRING, e.getKey()), read(m.getColumns().get(e.getValue()), rs.getObject(i++)));
        }
        rows.add(new TypedValue(AppianTypeLong.DICTIONARY, row));
        if (m.getIdPropertyAppianName() != null) {
          // After the loop i is one past the projected columns, the position of the id column.
          ids.add(read(m.getColumns().get(m.getIdPropertyAppianName()), rs.getObject(i)));
        }
      }
    }
    // The subset reports a 0-based start clamped at 0, and a batch of -1 and no sort when there is
    // no paging.
    int start = paging == null ? 0 : Math.max(0, paging.getStartIndex() - 1);
    int batch = paging == null ? -1 : paging.getBatchSize();
    return new DataSubset<>(start, batch, paging == null ? Collections.emptyList() : paging.getSort(), total, rows, ids);
  }

  /**
   * A null keeps the column's type id with a null value; booleans become 1L or 0L, with true or
   * anything whose text is "1" counted as 1; other types go through castStorage, and an Integer
   * result is widened to Long.
   */
  private static TypedValue read(Type<?> type, Object jdbcValue) {
    if (jdbcValue == null) {
      return new TypedValue(type.getTypeId(), null);
    }
    Object v = type == Type.BOOLEAN ? (Boolean.TRUE.equals(jdbcValue) || "1".equals(String.valueOf(jdbcValue)) ? 1L : 0L)
        : type.castStorage(jdbcValue, null);
    return new TypedValue(type.getTypeId(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
  }

  /**
   * Builds SQL for a criteria tree recursively, appending each bound value to params in the same
   * left-to-right order as its ? placeholders.
   */
  private String sql(JdbcEntityMapping m, Criteria<?> criteria, List<Object> params) {
    if (criteria instanceof LogicalExpression) {
      LogicalExpression<?> le = (LogicalExpression<?>) criteria;
      StringJoiner j = new StringJoiner(le.getOperator() == com.torneno.common.query.LogicalOperator.OR ? " OR " : " AND ", "(", ")");
      for (Criteria<?> c : le.getConditions()) {
        j.add(sql(m, c, params));
      }
      // With no conditions the joiner yields just "()" of length 2, which becomes (1=1) so the
      // group matches every row.
      String s = j.length() == 2 ? "(1=1)" : j.toString();
      // NOT prefixes the group, whose conditions are joined with AND, so NOT over a and b reads
      // NOT (a AND b).
      return le.getOperator() == com.torneno.common.query.LogicalOperator.NOT ? "NOT " + s : s;
    }
    if (!(criteria instanceof Filter)) {
      throw new UnsupportedOperationException("Data store entities take filters and logical expressions, not " + criteria);
    }
    Filter<?> f = (Filter<?>) criteria;
    String column = column(m, f.getField());
    Type<?> colType = m.getColumns().get(column);
    String col = quote(column);
    Object v = f.getValue() instanceof TypedValue ? ((TypedValue) f.getValue()).getValue() : f.getValue();
    FilterOperator op = f.getOperator();
    switch (op) {
      case IS_NULL:
        return col + " IS NULL";
      case NOT_NULL:
        return col + " IS NOT NULL";
      case IN:
      case NOT_IN: {
        List<Object> values = items(v);
        if (values.isEmpty()) {
          // An empty list cannot be written as IN (), so IN becomes never true and NOT IN always
          // true.
          return op == FilterOperator.IN ? "(1=0)" : "(1=1)";
        }
        StringJoiner j = new StringJoiner(", ", col + (op == FilterOperator.IN ? " IN (" : " NOT IN ("), ")");
        for (Object item : values) {
          j.add("?");
          params.add(param(colType, item));
        }
        return j.toString();
      }
      case BETWEEN: {
        List<Object> range = items(v);
        params.add(param(colType, range.get(0)));
        params.add(param(colType, range.get(1)));
        return col + " BETWEEN ? AND ?";
      }
      case INCLUDES:
      case NOT_INCLUDES:
      case STARTS_WITH:
      case NOT_STARTS_WITH:
      case ENDS_WITH:
      case NOT_ENDS_WITH: {
        // Backslash is escaped first, then % and _, so the text matches literally under ESCAPE
        // '\'; 50%_off becomes 50\%\_off.
        String text = String.valueOf(plain(v)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        boolean not = op == FilterOperator.NOT_INCLUDES || op == FilterOperator.NOT_STARTS_WITH || op == FilterOperator.NOT_ENDS_WITH;
        String pattern = op == FilterOperator.STARTS_WITH || op == FilterOperator.NOT_STARTS_WITH ? text + "%"
            : op == FilterOperator.ENDS_WITH || op == FilterOperator.NOT_ENDS_WITH ? "%" + text : "%" + text + "%";
        params.add(pattern);
        // Both sides are lowercased and the column is cast to text, so the match ignores case and
        // applies to non-text columns too.
        return "LOWER(CAST(" + col + " AS VARCHAR(4000)))" + (not ? " NOT" : "") + " LIKE LOWER(?) ESCAPE '\\'";
      }
      case SEARCH:
        throw new UnsupportedOperationException("Data store entities cannot be searched");
      default:
        // Every other operator compares the column, by the operator's symbol, with one bound value
        // converted by param().
        params.add(param(colType, v));
        return col + " " + op.getSymbol() + " ?";
    }
  }

  /**
   * Flattens a filter value into a list: an array of any element type through reflection, a List
   * as is, any other non-null value as one item, and null as an empty list.
   */
  private static List<Object> items(Object v) {
    Object plain = v instanceof TypedValue ? ((TypedValue) v).getValue() : v;
    List<Object> out = new ArrayList<>();
    if (plain != null && plain.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(plain); i++) {
        out.add(Array.get(plain, i));
      }
    } else if (plain instanceof List) {
      out.addAll((List<?>) plain);
    } else if (plain != null) {
      out.add(plain);
    }
    return out;
  }

  private static Object plain(Object v) {
    return v instanceof TypedValue ? ((TypedValue) v).getValue() : v;
  }

  /** A filter value in the JDBC form of the column: storage numbers become booleans and dates. */
  private static Object param(Type<?> colType, Object value) {
    Object v = plain(value);
    if (!(v instanceof Number)) {
      return v;
    }
    long n = ((Number) v).longValue();
    if (colType == Type.BOOLEAN) {
      return n != 0;
    } else if (colType == Type.DATE) {
      // Dates count days since 1970-01-01, times milliseconds of the day and timestamps epoch
      // milliseconds; 1 on a DATE column gives 1970-01-02 and 1000 on a TIME column 00:00:01.
      return java.sql.Date.valueOf(LocalDate.ofEpochDay(n));
    } else if (colType == Type.TIME) {
      return java.sql.Time.valueOf(LocalTime.ofNanoOfDay(n * 1_000_000L));
    } else if (colType == Type.TIMESTAMP) {
      return new java.sql.Timestamp(n);
    }
    // Other column types get the original number, not its long form.
    return v;
  }

  /** The column of a field, which must be a column of the entity (case-insensitive). */
  private static String column(JdbcEntityMapping m, String field) {
    // Returns the mapping's own spelling, so "NAME" finds column "name"; the first match in the
    // key set's order wins.
    for (String c : m.getColumns().keySet()) {
      if (c.equalsIgnoreCase(field)) {
        return c;
      }
    }
    throw new IllegalArgumentException("No field " + field + " in entity " + m.getTable());
  }

  private static String quote(String identifier) {
    // Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    for (int i = 0; i < params.size(); i++) {
      ps.setObject(i + 1, params.get(i));
    }
    return ps;
  }

  @Override
  public void close() {
    try {
      connection.close();
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot close the data store connection", e);
    }
  }
}
