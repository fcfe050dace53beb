package com.torneno.record.relatedrecords.convert;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.type.cdt.DesignerDtoRecordRelationshipCfg;

import java.util.List;

/**
 * Converts data from table-based {@link ReadOnlyRecordRelationship} DAOs into
 * immutable instances of {@link DesignerDtoRecordRelationshipCfg} for
 * later XML serialization
 */
public interface RecordRelationshipCfgToDtoConverter {

    /**
     * Performs the conversion from a list of DAOs to a list of DTOs
     */
    List<DesignerDtoRecordRelationshipCfg> convert(final List<? extends ReadOnlyRecordRelationship> recordRelationships);

}
