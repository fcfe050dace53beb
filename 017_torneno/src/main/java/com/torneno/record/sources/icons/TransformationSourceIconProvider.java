/*
 * Gives the transformation icon to every expression-sourced record type.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

/** The transformation icon for record types whose source is an expression. */
public class TransformationSourceIconProvider implements RecordSourceIconProvider {

  @Override
  public SourceIcon get(String sourceUrn, boolean useSourceSpecificIcons) {
    // The URN and the flag are ignored, so the icon is the same whether source-specific icons are
    // on or off.
    return new TransformationSourceIcon();
  }

  @Override
  public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
    return RecordSourceType.EXPRESSION == recordSourceType;
  }
}
