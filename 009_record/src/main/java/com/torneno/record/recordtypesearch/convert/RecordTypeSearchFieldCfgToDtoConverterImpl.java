/*
 * Maps each read-only search field configuration to a designer DTO holding its ID, query info and
 * order index, keeping list order. convert streams the list through convert_internal, which builds
 * each DTO with the shared TypeService.
 */
package com.torneno.record.recordtypesearch.convert;

import com.torneno.record.recordtypesearch.ReadOnlyRecordTypeSearchField;
import com.torneno.record.recordtypesearch.RecordTypeSearchFieldCfgToDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordTypeSearchFieldCfg;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordTypeSearchFieldCfgToDtoConverterImpl implements RecordTypeSearchFieldCfgToDtoConverter {

  private final TypeService typeService;

  public RecordTypeSearchFieldCfgToDtoConverterImpl(final TypeService typeService) {
    this.typeService = typeService;
  }

  private DesignerDtoRecordTypeSearchFieldCfg convert_internal(
      final ReadOnlyRecordTypeSearchField recordTypeSearchFieldCfg) {
    // Any null element stops the conversion with a NullPointerException; the list itself must also
    // be non-null, since convert streams it directly.
    Objects.requireNonNull(recordTypeSearchFieldCfg, "Record Type Search Fields cannot be null");
    final DesignerDtoRecordTypeSearchFieldCfg dto = new DesignerDtoRecordTypeSearchFieldCfg(typeService);
    dto.setId(recordTypeSearchFieldCfg.getId());
    dto.setQueryInfo(recordTypeSearchFieldCfg.getQueryInfo());
    // The order index is copied as is; this converter neither sorts by it nor checks it.
    dto.setOrderIdx(recordTypeSearchFieldCfg.getOrderIdx());
    return dto;
  }

  @Override
  public List<DesignerDtoRecordTypeSearchFieldCfg> convert(
      final List<? extends ReadOnlyRecordTypeSearchField> recordTypeSearchFieldCfgs) {
    return recordTypeSearchFieldCfgs.stream()
        .map(this::convert_internal)
        .collect(Collectors.toList());
  }
}
