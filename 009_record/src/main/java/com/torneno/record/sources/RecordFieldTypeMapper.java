/*
 * Builds the RecordFieldTypeMapping for an Appian type ID: its ADS attribute type, its core type
 * and the types it may be interchanged with. The instance method first asks the source system
 * connector for the source's extra interchangeable groups. The static methods do the mapping
 * itself, with or without those extras.
 */
package com.torneno.record.sources;

import com.appian.data.schema.AdsAttributeType;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.fields.AppianTypeToAdsAttributeTypeMapping;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.record.fields.RecordFieldTypeMapping;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecordFieldTypeMapper {
    private SourceSystemConnectorFactory sourceSystemConnectorFactory;

    public RecordFieldTypeMapper(SourceSystemConnectorFactory sourceSystemConnectorFactory) {
        this.sourceSystemConnectorFactory = sourceSystemConnectorFactory;
    }

    /**
     * The connector is chosen by source type and source system key, so each source system can
     * contribute its own extra interchangeable groups.
     */
    public RecordFieldTypeMapping forType(
            RecordSourceType recordSourceType,
            String sourceSystemKey,
            Long appianTypeId) throws RecordTypeDataLoadService.UnsupportedTypeException {

        SourceSystemConnector<SourceTable, SourceField> sourceSystemConnector =
                sourceSystemConnectorFactory.get(recordSourceType, sourceSystemKey);

        Map<Long, InterchangeableRecordFieldTypes> additionalInterchangeableRecordFieldTypes = sourceSystemConnector.getAdditionalInterchangeableRecordFieldTypes();

        return forType(appianTypeId, additionalInterchangeableRecordFieldTypes);
    }

    /*
    Maps the type without any source-specific additional interchangeable record field types
    */
    public static RecordFieldTypeMapping forType(Long appianTypeId) {
        return forType(appianTypeId, null);
    }

    public static RecordFieldTypeMapping forType(
            Long appianTypeId,
            Map<Long, InterchangeableRecordFieldTypes> additionalInterchangeableRecordFieldTypes) {

        Optional<AdsAttributeType> adsAttributeType = AppianTypeToAdsAttributeTypeMapping.getAdsAttributeType(appianTypeId);
        // Every supported type needs an ADS attribute type; without one the method throws the
        // checked UnsupportedTypeException before any interchangeable lookup.
        if (!adsAttributeType.isPresent()) {
            throw new RecordTypeDataLoadService.UnsupportedTypeException("Invalid record field type mapping. No matching ADS type for appianTypeId: " + appianTypeId);
        }

        Optional<InterchangeableRecordFieldTypes> interchangeableRecordFieldTypesOpt = InterchangeableRecordFieldTypes.forType(appianTypeId, additionalInterchangeableRecordFieldTypes);
        // When the type belongs to an interchangeable group, that group's core type and list are
        // used, and they may differ from the requested ID; otherwise the requested ID is its own
        // core type and the only entry in its list.
        Long coreType = interchangeableRecordFieldTypesOpt.isPresent() ? interchangeableRecordFieldTypesOpt.get().getCoreType() : appianTypeId;
        List<Long> interchangeableTypes = interchangeableRecordFieldTypesOpt.isPresent() ? interchangeableRecordFieldTypesOpt.get().getInterchangeableTypes() : Collections.singletonList(coreType);

        return new RecordFieldTypeMapping(adsAttributeType.get(), coreType, interchangeableTypes);
    }
}
