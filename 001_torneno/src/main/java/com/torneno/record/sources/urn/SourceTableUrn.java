/*
 * Contract for source-table URNs: key, table, element names, recorded parse error, and source
 * comparison.
 */
package com.torneno.record.sources.urn;

import java.util.List;

public interface SourceTableUrn {
  public String getSourceSystemKey();

  public String getTableName();

  public List<String> getElements();

  public RuntimeException getParseError();

  public boolean isSourceEqual(SourceTableUrn other);
}
