package com.torneno.record.recordtypesearch;

import com.torneno.type.cdt.DesignerDtoRecordTypeSearchFieldCfg;

import java.util.List;

/**
 * Converts data from table-based {@link ReadOnlyRecordTypeSearchField} DAOs into
 * immutable instances of {@link DesignerDtoRecordTypeSearchFieldCfg} for
 * later XML serialization
 */
public interface RecordTypeSearchFieldCfgToDtoConverter {

    /**
     * Performs the conversion from a list of DAOs to a list of DTOs
     */
    List<DesignerDtoRecordTypeSearchFieldCfg> convert(final List<? extends ReadOnlyRecordTypeSearchField> searchFields);
}
