package com.torneno.record.recordtypesearch;

import com.torneno.type.cdt.DesignerDtoRecordTypeSearchCfg;

import java.util.List;

/**
 * Converts data from table-based {@link ReadOnlyRecordTypeSearch} DAOs into
 * immutable instances of {@link DesignerDtoRecordTypeSearchCfg} for
 * later XML serialization
 */
public interface RecordTypeSearchCfgToDtoConverter {

    /**
     * Performs the conversion from a list of DAOs to a list of DTOs
     */
    List<DesignerDtoRecordTypeSearchCfg> convert(final List<? extends ReadOnlyRecordTypeSearch> recordTypeSearches);
}
