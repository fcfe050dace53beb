/*
 * CsvHeaderLayout writes these fields comma-joined without escaping them.
 */
package com.torneno.common.logging;

import java.util.List;

/** A log message that gives its own CSV fields, already escaped. */
public interface HasCsvFields {
  List<Object> getCsvFields();
}
