/*
 * Builds the ADS schema descriptors that create a record type's shadow replica: one attribute
 * definition per stored field, a boolean isLive attribute, a uniqueness constraint for each unique
 * or record ID field, and a view over all those attributes filtered to isLive being true.
 * Attributes get temporary negative IDs, counting down from FIELD_ATTR_FIRST_NEGATIVE_ID, so the
 * constraint and view descriptors added later in the same list can refer to them. Every attribute
 * and the view carry the common system attributes tagging them with the record type UUID, load
 * event ID and SHADOW status. A separate method appends a non-nullable, unique attribute for
 * updated primary keys.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.Query;
import com.appian.data.client.Schema;
import com.appian.data.schema.AdsAttributeType;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.data.recordloaders.RecordTypeDataLoader;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replica.RecordReplicaSystemAttributes;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordFieldTypeMapper;
import com.torneno.types.ads.AttrRef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class AdsSyncSchemaHelper implements SyncSchemaHelper {
    private static final String UPDATED_PRIMARY_KEYS_ATTRIBUTE_NAME = "_updatedPks";
    /**
     * Supplies the UUID given to the isLive attribute; the no-argument constructor uses random
     * UUIDs, while the other constructor lets a caller provide its own.
     */
    private Supplier<String> uuidSupplier;

    public AdsSyncSchemaHelper() {
        this(() -> UUID.randomUUID().toString());
    }

    public AdsSyncSchemaHelper(Supplier<String> uuidSupplier) {
        this.uuidSupplier = uuidSupplier;
    }

    @Override
    public List<Object> createAttributeAndViewConfig(SupportsReadOnlyReplicatedRecordType recordType, Long replicaLoadEventId) {
        List<ReadOnlyRecordSourceField> fields = recordType.getRecordFieldsReadOnly().stream()
                // do not store query-time custom fields in ADS
                .filter(field -> !AdsRecordQueryUtils.isQueryTimeCustomField(field))
                .collect(Collectors.toList());
        List<Object> schemaDescriptors = new ArrayList<Object>(fields.size());
        List<Long> uniqueFieldsTempAttrRefs = new ArrayList<Long>();
        Map<String, Object> attributesForAllSchemaObjects = RecordReplicaSystemAttributes.getAttributesCommonToAllReplicaSchemaObjects(
                recordType.getUuid(),
                replicaLoadEventId,
                RecordReplicaStatus.SHADOW
        );
        List<Long> attrIds = new ArrayList<Long>();
        boolean recordIdFound = false;
        // One temporary ID per field, decreasing by one each time: three fields get
        // FIELD_ATTR_FIRST_NEGATIVE_ID, then one less, then two less, and attrIds keeps them in
        // that order for the view.
        long tempAttrId = FIELD_ATTR_FIRST_NEGATIVE_ID;
        for (ReadOnlyRecordSourceField field : fields) {
            long adsAttributeTypeNumber = getAdsAttributeTypeNumberForField(field, recordType);
            String attrDisplayName = SyncSchemaHelper.qualifiedDisplayName(recordType, field.getFieldName());
            String doc = "Represents source field named " + field.getSourceFieldName();
            // For load event 42 this yields "<typeUuid>::<fieldUuid>::shadow::42", so names differ
            // per field and per load event.
            String shadowAttrName = String.format("%s::%s::shadow::%s", recordType.getUuid(), field.getUuid(), replicaLoadEventId);
            Schema.AttrDefinition attrDef = createAttrDefinitionWithName(tempAttrId, shadowAttrName, attrDisplayName, adsAttributeTypeNumber, doc, attributesForAllSchemaObjects);
            // The record ID field is always constrained unique even when not flagged unique;
            // string attributes under a uniqueness constraint are capped at
            // MAX_UNIQUE_STRING_ATTR_SIZE.
            if (field.getIsUnique() || field.getIsRecordId()) {
                uniqueFieldsTempAttrRefs.add(tempAttrId);
                if (adsAttributeTypeNumber == AdsAttributeType.String.getTypeNumber()) {
                    attrDef.put("attrConstraintSize", MAX_UNIQUE_STRING_ATTR_SIZE);
                }
                if (field.getIsRecordId()) {
                    recordIdFound = true;
                    // constraintNonNullable returns the definition to use, so attrDef is
                    // reassigned before being added to the list.
                    attrDef = attrDef.constraintNonNullable(true);
                }
            }

            schemaDescriptors.add(attrDef);
            attrIds.add(tempAttrId);
            tempAttrId--;
        }

        // Checked only after every field has been mapped, so an unsupported field type is reported
        // before a missing record ID.
        if (!recordIdFound) {
            String message = String.format("Unable to sync data for record type [name=\"%s\" uuid=%s]. " +
                    "Record type source fields must include a record_id field.", recordType.getName(), recordType.getUuid());
            throw new RecordTypeDataLoader.RecordDataLoaderException(message);
        }

        // Create isLive attr
        // Used to filter out invalid entities from queries
        String isLiveAttrUuid = uuidSupplier.get();
        // isLive is added after all fields, so it is last in attrIds and in the view; it gets no
        // shadow name, unlike field attributes.
        Schema.AttrDefinition isLiveAttrDef = createAttrDefinition(IS_LIVE_ATTR_NEGATIVE_ID,
                SyncSchemaHelper.qualifiedDisplayName(recordType, "_isLive"),
                AdsAttributeType.Boolean.getTypeNumber(),
                "Used to filter out invalid entities from queries against record type " + recordType.getName(),
                attributesForAllSchemaObjects);
        // The view filter references the isLive attr by this UUID
        isLiveAttrDef.putAll(Collections.singletonMap("uuid", isLiveAttrUuid));
        schemaDescriptors.add(isLiveAttrDef);
        attrIds.add(IS_LIVE_ATTR_NEGATIVE_ID);

        // Constraints are appended after every attribute definition and before the view, so each
        // temporary ID they reference is already defined earlier in the list.
        addUniquenessConstraint(schemaDescriptors, uniqueFieldsTempAttrRefs);

        Map<String,Object> viewConfig = createViewConfig(recordType.getUuid(), replicaLoadEventId, attrIds, isLiveAttrUuid);

        schemaDescriptors.add(viewConfig);

        return schemaDescriptors;
    }

    @Override
    public List<Object> createAttributeAndViewConfig(SupportsReadOnlyReplicatedRecordType recordType) {
        // Callers without a load event get a fixed ID of 1, which then appears in every shadow
        // attribute name and the common system attributes.
        final Long dummySyncLoadEventId = 1L;
        return createAttributeAndViewConfig(recordType, dummySyncLoadEventId);
    }

    @Override
    public void appendUpdateForCreateUpdatedPrimaryKeysAttribute(List<Object> updates, SupportsReadOnlyReplicatedRecordType recordType, Long replicaLoadEventId) {
        Map<String, Object> attributesForAllSchemaObjects = RecordReplicaSystemAttributes.getAttributesCommonToAllReplicaSchemaObjects(
                recordType.getUuid(), replicaLoadEventId, RecordReplicaStatus.SHADOW);
        // The updated-PK attribute uses the record ID field's storage type so it can hold the same
        // key values; a string type gets the same size cap as other unique strings.
        final long adsAttributeTypeNumberForPk = getAdsAttributeTypeNumberForField(recordType.getRecordIdSourceField(), recordType);
        Schema.AttrDefinition attrDef = createAttrDefinition(
                UPDATED_PRIMARY_KEYS_ATTR_NEGATIVE_ID,
                SyncSchemaHelper.qualifiedDisplayName(recordType, UPDATED_PRIMARY_KEYS_ATTRIBUTE_NAME),
                adsAttributeTypeNumberForPk,
                "Holds source PKs of rows updated by an application, eg W2DSE, for " + recordType.getName(),
                attributesForAllSchemaObjects);
        // Sets the SHOULD_REAP_ENTITIES system attribute to true on this attribute only; field
        // attributes built above do not get it.
        attrDef.put(RecordReplicaSystemAttributes.SHOULD_REAP_ENTITIES.getUuid(), true);
        attrDef = attrDef.constraintNonNullable(true);
        if (adsAttributeTypeNumberForPk == AdsAttributeType.String.getTypeNumber()) {
            attrDef.put("attrConstraintSize", MAX_UNIQUE_STRING_ATTR_SIZE);
        }
        updates.add(attrDef);
        // Unlike addUniquenessConstraint below, this constraint is built through Schema.Function
        // with an AttrRef to the temporary ID.
        updates.add(Schema.Function.addUniquenessConstraint(AttrRef.of(Long.valueOf(UPDATED_PRIMARY_KEYS_ATTR_NEGATIVE_ID))));

    }

    private Map<String,Object> createViewConfig(String recordTypeUuid, Long replicaLoadEventId, List<Long> attrIds, String isLiveAttrUuid) {
        // The view's keys go into a fresh HashMap copy, so the map returned by
        // getAttributesCommonToAllReplicaSchemaObjects is not modified.
        Map<String,Object> viewConfig = new HashMap<>(RecordReplicaSystemAttributes.getAttributesCommonToAllReplicaSchemaObjects(
                recordTypeUuid,
                replicaLoadEventId,
                RecordReplicaStatus.SHADOW
        ));
        viewConfig.put("id", VIEW_NEGATIVE_ID);
        viewConfig.put("viewAttrs", attrIds);
        // The filter refers to isLive by UUID, so only entities whose isLive value is true are
        // visible through the view.
        viewConfig.put("viewFilter",  Query.Filter.eq(AttrRef.of(isLiveAttrUuid), true));
        viewConfig.put("doc", String.format("View for Record Type with UUID: %s", recordTypeUuid));
        return viewConfig;
    }

    private long getAdsAttributeTypeNumberForField(ReadOnlyRecordSourceField field, SupportsReadOnlyReplicatedRecordType recordType) {
        // Resolves the field's declared type, then maps its type ID to an ADS storage type through
        // RecordFieldTypeMapper.
        final Type<?> fieldType = Type.getType(field.getType());
        AdsAttributeType adsAttributeType;
        try {
            adsAttributeType = RecordFieldTypeMapper.forType(fieldType.getTypeId())
                    .getStorageType();
        } catch (RecordTypeDataLoader.UnsupportedTypeException e) {
            String message = String.format("Unable to sync data for record type [name=\"%s\" uuid=%s]." +
                    " Field [name=\"%s\"] has an invalid type. \"%s\" is not a valid ADS primitive type.",
                    recordType.getName(), recordType.getUuid(), field.getFieldName(), fieldType);
            throw new RecordTypeDataLoader.UnsupportedTypeException(message);
        }
        return adsAttributeType.getTypeNumber();
    }

    private Schema.AttrDefinition createAttrDefinition(long tempAttrId, String attrDisplayName, long attrType, String doc, Map<String, Object> attributesForAllSchemaObjects) {
        // Every attribute has history purging enabled and a doc string prefixed with its qualified
        // display name.
        Schema.AttrDefinition attrDef = Schema.AttrDefinition.of(tempAttrId, Schema.AttrType.of(attrType))
                .doc(attrDisplayName + " (attr): " + doc)
                .purgeHistory(true);
        // Common system attributes are merged into each definition so every schema object is
        // tagged with the same record type, load event and status.
        attrDef.addAll(attributesForAllSchemaObjects);
        return attrDef;
    }

    private Schema.AttrDefinition createAttrDefinitionWithName(long tempAttrId, String attrName, String attrDisplayName, long attrType, String doc, Map<String, Object> attributesForAllSchemaObjects) {
        return createAttrDefinition(tempAttrId, attrDisplayName, attrType, doc, attributesForAllSchemaObjects)
                .name(attrName);
    }

    /**
     * Emits one ["addUniquenessConstraint", {"attrs": id}] descriptor per temporary ID; an empty
     * list adds nothing, though the record ID field ensures at least one when called from
     * createAttributeAndViewConfig.
     */
    private void addUniquenessConstraint(List<Object> schemaDescriptors, List<Long> tempAttrRefs) {
        for (long tempAttrRef : tempAttrRefs) {
            List<Object> addUniquenessConstraintToRecordFieldTxData = ImmutableList.of(
                    "addUniquenessConstraint", ImmutableMap.of("attrs", tempAttrRef)
            );
            schemaDescriptors.add(addUniquenessConstraintToRecordFieldTxData);
        }
    }
}
