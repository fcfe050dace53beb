package com.torneno.record.recordactions;

import com.torneno.type.cdt.DesignerDtoRelatedActionContextParameterCfg;

import java.util.List;

/**
 * Converts data from table-based {@link ReadOnlyRelatedActionContextParameter} DAOs into
 * immutable instances of {@link DesignerDtoRelatedActionContextParameterCfg} for
 * later XML serialization
 */
public interface RelatedActionContextParameterCfgToDtoConverter {

    /**
     * Performs the conversion from a list of DAOs to a list of DTOs
     */
    List<DesignerDtoRelatedActionContextParameterCfg> convert(final List<? extends ReadOnlyRelatedActionContextParameter> contextParameters);

}
