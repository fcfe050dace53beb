/*
 * Converts related-action context parameter configs into designer DTOs, one per input and in the
 * same order. Each DTO is built with the shared TypeService and receives the id, parameter name
 * and type, value, value type and value config type field by field.
 */
package com.torneno.record.recordactions;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRelatedActionContextParameterCfg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RelatedActionContextParameterCfgToDtoConverterImpl implements RelatedActionContextParameterCfgToDtoConverter {
    private final TypeService typeService;

    public RelatedActionContextParameterCfgToDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    private DesignerDtoRelatedActionContextParameterCfg convert_internal(ReadOnlyRelatedActionContextParameter contextParameterCfg){
        // A null element throws NullPointerException with this message, which stops the conversion
        // of the whole list.
        Objects.requireNonNull(contextParameterCfg, "Context Parameter Cfgs cannot be null");

        DesignerDtoRelatedActionContextParameterCfg dto = new DesignerDtoRelatedActionContextParameterCfg(typeService);

        dto.setId(contextParameterCfg.getId());
        dto.setParameterName(contextParameterCfg.getParameterName());
        dto.setParameterType(contextParameterCfg.getParameterType());
        dto.setValue(contextParameterCfg.getValue());
        dto.setValueType(contextParameterCfg.getValueType());
        dto.setValueConfigType(contextParameterCfg.getValueConfigType());

        return dto;
    }

    public List<DesignerDtoRelatedActionContextParameterCfg> convert(
            List<? extends ReadOnlyRelatedActionContextParameter> contextParameterCfgs) {
        // An empty input list gives an empty result, and a null list fails at stream().
        return contextParameterCfgs.stream().map(this::convert_internal).collect(Collectors.toList());
    }
}
