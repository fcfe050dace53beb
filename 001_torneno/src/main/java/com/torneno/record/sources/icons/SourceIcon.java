package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;

import java.util.Locale;

/**
 * Display values for a record source; the node source type may be null.
 */
public interface SourceIcon {
    String getUri();
    String getCaption(Locale locale);
    String getTooltipImageUri();
    RelationshipDiagramRecordNodeType getNodeSourceType();
    String getDisplayName(Locale locale);

    /** The name shown in the record type designer; the display name unless an icon says otherwise. */
    default String getDisplayNameForRtd(Locale locale) {
        return getDisplayName(locale);
    }
}
