/*
 * Maps a boolean onto CsvHeaderLayout's formats: true picks DATE_TIME, and false passes null so
 * rows carry no timestamp.
 */
package com.torneno.common.logging;

import java.util.List;

/** A {@link CsvHeaderLayout} whose rows start with a date and time, or with nothing. */
public class CsvLayout extends CsvHeaderLayout {
  public CsvLayout(List<String> columnNames, boolean withTimestamp) {
    super(columnNames, withTimestamp ? TimestampFormat.DATE_TIME : null);
  }
}
