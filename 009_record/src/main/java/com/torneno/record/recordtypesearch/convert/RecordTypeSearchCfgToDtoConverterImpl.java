/*
 * Turns read-only record type search configurations into designer DTOs, one DTO per input, in
 * input order. convert streams the list through convert_internal. That method copies the ID, the
 * search-fields and placeholder sources as text, and the placeholder. It then passes the search
 * field list to the injected field converter and sets an evaluability flag. The shared TypeService
 * goes into each new DTO.
 */
package com.torneno.record.recordtypesearch.convert;

import com.torneno.record.recordtypesearch.ReadOnlyRecordTypeSearch;
import com.torneno.record.recordtypesearch.ReadOnlyRecordTypeSearchField;
import com.torneno.record.recordtypesearch.RecordTypeSearchCfgToDtoConverter;
import com.torneno.record.recordtypesearch.RecordTypeSearchFieldCfgToDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordTypeSearchCfg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordTypeSearchCfgToDtoConverterImpl implements RecordTypeSearchCfgToDtoConverter {

  private final TypeService typeService;
  private final RecordTypeSearchFieldCfgToDtoConverter recordTypeSearchFieldConverter;

  public RecordTypeSearchCfgToDtoConverterImpl(
      final TypeService typeService,
      final RecordTypeSearchFieldCfgToDtoConverter recordTypeSearchFieldConverter) {
    this.typeService = typeService;
    this.recordTypeSearchFieldConverter = recordTypeSearchFieldConverter;
  }

  private DesignerDtoRecordTypeSearchCfg convert_internal(final ReadOnlyRecordTypeSearch recordTypeSearchCfg) {
    // A null element in the list fails here with a NullPointerException carrying this message,
    // which ends the whole conversion.
    Objects.requireNonNull(recordTypeSearchCfg, "Record Type Search cannot be null");
    final DesignerDtoRecordTypeSearchCfg dto = new DesignerDtoRecordTypeSearchCfg(typeService);
    dto.setId(recordTypeSearchCfg.getId());
    dto.setSearchFieldsSrc(recordTypeSearchCfg.getSearchFieldsSrc().getText());
    dto.setPlaceholderSrc(recordTypeSearchCfg.getPlaceholderSrc().getText());
    dto.setPlaceholder(recordTypeSearchCfg.getPlaceholder());
    final List<ReadOnlyRecordTypeSearchField> recordTypeSearchFieldCfgs =
        recordTypeSearchCfg.getRecordTypeSearchFieldCfgsReadOnly();
    dto.setSearchFields(recordTypeSearchFieldConverter.convert(recordTypeSearchFieldCfgs));
    // The flag is the negation of the transformation state: if expressions still need transforming
    // to stored form before evaluation, the DTO marks them as not evaluable.
    dto.setExprsAreEvaluable(!recordTypeSearchCfg.getExpressionTransformationState().requiresTransformationToStoredFormBeforeEvaluation());
    return dto;
  }

  @Override
  public List<DesignerDtoRecordTypeSearchCfg> convert(
      final List<? extends ReadOnlyRecordTypeSearch> recordTypeSearchCfgs) {
    return recordTypeSearchCfgs.stream()
        .map(this::convert_internal)
        .collect(Collectors.toList());
  }
}
