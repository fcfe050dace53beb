/*
 * Log4j layout that writes a header row of escaped column names, then one line per event,
 * optionally prefixed with a timestamp. Messages that are HasCsvFields pass through unescaped,
 * plain collections are escaped field by field, and anything else is written as the rendered
 * message.
 */
package com.torneno.common.logging;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Log4j layout for CSV logs: the column names as header line, then per event the timestamp (when
 * a format is given) followed by the message. A message that is a {@link HasCsvFields} or a
 * collection is written field by field; any other message is written as it is.
 */
public class CsvHeaderLayout extends Layout {
  public enum TimestampFormat {
    /** Milliseconds since the epoch. */
    NUMERIC_TIMESTAMP,
    /** "yyyy-MM-dd HH:mm:ss.SSS" in the local time zone. */
    DATE_TIME
  }

  private final List<String> columnNames;
  private final TimestampFormat timestampFormat;

  public CsvHeaderLayout(List<String> columnNames, TimestampFormat timestampFormat) {
    this.columnNames = columnNames;
    this.timestampFormat = timestampFormat;
  }

  @Override
  public String getHeader() {
    StringBuilder sb = new StringBuilder();
    for (String name : columnNames) {
      // The separator is skipped while the builder is still empty, so the names are comma-joined
      // without a leading comma.
      sb.append(sb.length() == 0 ? "" : ",").append(StringEscapeUtils.escapeCsv(name));
    }
    return sb.append(LINE_SEP).toString();
  }

  @Override
  public String format(LoggingEvent event) {
    StringBuilder sb = new StringBuilder();
    // A null format, as CsvLayout passes, writes no timestamp column.
    if (timestampFormat == TimestampFormat.NUMERIC_TIMESTAMP) {
      sb.append(event.getTimeStamp()).append(',');
    } else if (timestampFormat == TimestampFormat.DATE_TIME) {
      // A new SimpleDateFormat is made per event because that class is not thread-safe and events
      // may come from many threads.
      sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(event.getTimeStamp()))).append(',');
    }
    Object message = event.getMessage();
    if (message instanceof HasCsvFields) {
      // No escaping here, because HasCsvFields promises its fields are already escaped.
      appendFields(sb, ((HasCsvFields) message).getCsvFields(), false);
    } else if (message instanceof Collection) {
      appendFields(sb, (Collection<?>) message, true);
    } else {
      sb.append(event.getRenderedMessage());
    }
    return sb.append(LINE_SEP).toString();
  }

  private static void appendFields(StringBuilder sb, Collection<?> fields, boolean escape) {
    boolean first = true;
    for (Object field : fields) {
      sb.append(first ? "" : ",");
      first = false;
      // A null field becomes an empty column.
      String text = field == null ? "" : String.valueOf(field);
      sb.append(escape ? StringEscapeUtils.escapeCsv(text) : text);
    }
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
