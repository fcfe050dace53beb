/*
 * Builds designer DTOs from read-only record relationship configurations and returns them sorted
 * by name. convert runs each element through convert_internal into a presized list, then sorts
 * that list. convert_internal copies identifiers, record type and field references, join table
 * details, and the text of the type, operator and update behavior values.
 */
package com.torneno.record.relatedrecords.convert;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordRelationshipCfg;
import com.torneno.type.refs.Ref;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class RecordRelationshipCfgToDtoConverterImpl
    implements RecordRelationshipCfgToDtoConverter {

  private TypeService typeService;

  private static final String EMPTY_RELATIONSHIP_NAME = "";

  public RecordRelationshipCfgToDtoConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  private DesignerDtoRecordRelationshipCfg convert_internal(ReadOnlyRecordRelationship recordRelationshipCfg) {
    Objects.requireNonNull(recordRelationshipCfg, "Record Relationship cannot be null");

    DesignerDtoRecordRelationshipCfg dto = new DesignerDtoRecordRelationshipCfg(typeService);
    dto.setId(recordRelationshipCfg.getId());
    dto.setUuid(recordRelationshipCfg.getUuid());
    // A null relationship name becomes EMPTY_RELATIONSHIP_NAME, so every DTO built here has a
    // non-null name for the sort in convert.
    dto.setName(Optional.ofNullable(recordRelationshipCfg.getRelationshipName()).orElse(EMPTY_RELATIONSHIP_NAME));
    dto.setSourceRecordTypeId(recordRelationshipCfg.getSourceRecordTypeId());
    dto.setSourceRecordTypeFieldUuid(recordRelationshipCfg.getSourceRecordTypeFieldUuid());
    dto.setTargetRecordTypeUuid(recordRelationshipCfg.getTargetRecordTypeUuid());
    dto.setTargetRecordTypeFieldUuid(recordRelationshipCfg.getTargetRecordTypeFieldUuid());
    dto.setRelationshipType(recordRelationshipCfg.getRelationshipType().getText());
    dto.setRelationshipOperator(recordRelationshipCfg.getRelationshipOperator().getText());
    dto.setJoinTableSourceField(recordRelationshipCfg.getJoinTableSourceField());
    dto.setJoinTableTargetField(recordRelationshipCfg.getJoinTableTargetField());
    Ref joinTableRef = recordRelationshipCfg.getJoinTableRef();
    // With no join table reference, the DTO's join table ref is never set; otherwise it gets the
    // reference's UUID as a string.
    if (joinTableRef != null) {
      dto.setJoinTableRef(joinTableRef.getUuid().toString());
    }
    dto.setUpdateBehavior(recordRelationshipCfg.getUpdateBehavior().getText());

    return dto;
  }

  /** Return the results in order of name */
  @Override
  public List<DesignerDtoRecordRelationshipCfg> convert(
      List<? extends ReadOnlyRecordRelationship> recordRelationshipCfgs) {
    List<DesignerDtoRecordRelationshipCfg> dtos = new ArrayList<>(recordRelationshipCfgs.size());
    for (ReadOnlyRecordRelationship cfg : recordRelationshipCfgs) {
      dtos.add(convert_internal(cfg));
    }
    // Sorting happens after conversion, so the result is ordered by name rather than by input
    // order; List.sort is stable, so equal names keep their input order.
    dtos.sort(Comparator.comparing(DesignerDtoRecordRelationshipCfg::getName));
    return dtos;
  }
}
