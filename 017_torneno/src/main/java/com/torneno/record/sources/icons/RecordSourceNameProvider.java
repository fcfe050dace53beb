/*
 * Gives a source's display name, for example as a choice in the source filter.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

/**
 * Names a record source for display, e.g. as a choice of the source filter.
 */
public interface RecordSourceNameProvider {
  /**
   * The icon is passed in along with the type and uuid.
   */
  String getSourceNameForFilterChoice(RecordSourceType sourceType, String sourceUuid, SourceIcon sourceIcon);
}
