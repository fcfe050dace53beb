/*
 * Base for per-bucket statistics: subclasses add each operation's data and expose values by column
 * name, while getValues filters the columns by monitoring level. The nested layout writes the same
 * filtered columns as a CSV header and lines. Header and values line up only when the layout's
 * columns and getColumns list the same columns in the same order.
 */
package com.torneno.common.monitoring;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The aggregate of the operations of one bucket (for example one record type), read column by
 * column. Logged through an {@link AbstractLogLayout} as one CSV line.
 */
public abstract class AggregatedData<L extends LoggingData> {

  /** Adds one operation's data. */
  public abstract void recordData(L loggingData);

  public abstract void reset();

  public abstract boolean isEmpty();

  /** The value of the column named by its constant name, such as "TOTAL_MEAN". */
  public abstract Object getValueForColumn(String column);

  /** The values of one operation for the columns shown in trace, or null for none. */
  public abstract List<Object> getTraceLine(L loggingData);

  public abstract AggregatedColumn[] getColumns();

  /** The values of the columns shown at the level, in column order. */
  public List<Object> getValues(MonitoringLevel level) {
    List<Object> values = new ArrayList<>();
    for (AggregatedColumn column : getColumns()) {
      if (level.shows(column)) {
        // The column's enum constant name, not its display name, is the key passed to
        // getValueForColumn.
        values.add(getValueForColumn(column.name()));
      }
    }
    return values;
  }

  /** A column of the aggregate; implemented by enums, whose constant name identifies it. */
  public interface AggregatedColumn {
    String name();

    String getColumnName();

    boolean isShownInTrace();

    boolean isShownInSummary();

    boolean isShownInDetails();
  }

  /** How detailed a log of aggregated data is. */
  public enum MonitoringLevel {
    TRACE, SUMMARY, DETAILS;

    public boolean shows(AggregatedColumn column) {
      switch (this) {
        case TRACE:
          return column.isShownInTrace();
        case SUMMARY:
          return column.isShownInSummary();
        // DETAILS falls through to the default branch.
        default:
          return column.isShownInDetails();
      }
    }
  }

  /**
   * Log4j layout writing the columns shown at one level: the column names as header, then a
   * timestamp and the values of each logged aggregate (or of a logged trace line) as CSV.
   */
  public abstract static class AbstractLogLayout extends Layout {
    private final AggregatedColumn[] columns;
    private final MonitoringLevel level;

    protected AbstractLogLayout(AggregatedColumn[] columns, MonitoringLevel level) {
      // Cloned, so later changes to the caller's array do not alter the header or the filtering.
      this.columns = columns.clone();
      this.level = level;
    }

    @Override
    public String getHeader() {
      // The header starts with "Timestamp" because every formatted line starts with the event's
      // millisecond timestamp.
      StringBuilder sb = new StringBuilder("Timestamp");
      for (AggregatedColumn column : columns) {
        if (level.shows(column)) {
          sb.append(',').append(StringEscapeUtils.escapeCsv(column.getColumnName()));
        }
      }
      return sb.append(LINE_SEP).toString();
    }

    @Override
    public String format(LoggingEvent event) {
      Object message = event.getMessage();
      Collection<?> values;
      if (message instanceof AggregatedData) {
        values = ((AggregatedData<?>) message).getValues(level);
      } else if (message instanceof Collection) {
        // A collection, such as a trace line from getTraceLine, is written as given without level
        // filtering, so it must already hold exactly the shown columns.
        values = (Collection<?>) message;
      } else {
        // Any other message is written unescaped after the timestamp, so commas in it add columns.
        return event.getTimeStamp() + "," + event.getRenderedMessage() + LINE_SEP;
      }
      StringBuilder sb = new StringBuilder().append(event.getTimeStamp());
      for (Object value : values) {
        // Null values become empty columns and all others are CSV-escaped; for example, a value
        // a,b is written as "a,b".
        sb.append(',').append(value == null ? "" : StringEscapeUtils.escapeCsv(String.valueOf(value)));
      }
      return sb.append(LINE_SEP).toString();
    }

    @Override
    public boolean ignoresThrowable() {
      return true;
    }

    @Override
    public void activateOptions() {
    }
  }
}
