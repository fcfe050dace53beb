/*
 * Builds the text of an expression that references a record field, a relationship or a search
 * result, given a record type definition and a query info string. The public entry point
 * classifies the query info and dispatches to one of three builders. Builders that follow
 * relationship paths resolve them through the RecordRelationshipService obtained once in the
 * constructor. They then look up display names of the relationships and of the field on the last
 * target record type. When a path cannot be resolved, the builders still produce an expression,
 * passing an empty field or relationship name instead of failing.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.records.functions.CreateRecordFieldReferenceExpression;
import com.torneno.records.functions.CreateRecordRelationshipReferenceExpression;
import com.torneno.records.functions.CreateRecordSearchResultReferenceExpression;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class RecordLiteralObjectReferenceExpressionCreatorImpl implements RecordLiteralObjectReferenceExpressionCreator {

    /**
     * Obtained once from the factory at construction and reused for every path lookup in this
     * instance.
     */
    private RecordRelationshipService recordRelationshipService;
    private ServiceContextProvider serviceContextProvider;

    public RecordLiteralObjectReferenceExpressionCreatorImpl(RelationshipServiceFactory recordRelationshipServiceFactory,
                                                             ServiceContextProvider serviceContextProvider) {
        this.recordRelationshipService = recordRelationshipServiceFactory.get();
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public String getLiteralObjectReferenceExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, String queryInfo){
        // Relationship query infos are checked first, and their prefix is stripped so only the
        // relationship path is parsed. Strings that are neither relationships nor search results
        // are treated as field references.
        if (AdsRecordQueryUtils.isRelationshipQueryInfo(queryInfo)){
            return getRecordRelationshipReferenceExpression(recordTypeDefinition, AdsRecordQueryUtils.removeRelationshipQueryInfoPrefix(queryInfo));
        }
        else if (RecordSearchResultReference.isSearchResult(queryInfo)){
            return getRecordSearchResultExpression(recordTypeDefinition, queryInfo);
        }
        else {
            return getRecordFieldExpression(recordTypeDefinition, queryInfo);
        }
    }

    private String getRecordSearchResultExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, String queryInfoString){
        RecordSearchResultReference searchResultReference = new RecordSearchResultReference(queryInfoString);
        Optional<ReadOnlyRecordSourceField> sourceField = recordTypeDefinition.getReadOnlyRecordFieldByUuid(searchResultReference.getFieldUuid());

        // Only the identifier allSearchFields has a name to fall back on when no field with that
        // UUID exists on the record type; any other unknown UUID gets an empty name.
        String fallbackFieldName = "allSearchFields".equals(searchResultReference.getFieldUuid()) ? "allSearchFields" : "";

        // With no relationship path the field belongs to this record type, so the name comes from
        // its own field lookup and the path argument is null.
        if (searchResultReference.getRelationshipPath().isEmpty()){
            return CreateRecordSearchResultReferenceExpression.createRecordSearchResultReferenceExpression(recordTypeDefinition.getUuid(),
                    recordTypeDefinition.getName(), searchResultReference.getFieldUuid(), sourceField.isPresent() ? sourceField.get().getFieldName() : fallbackFieldName,
                    searchResultReference.getSearchResultOption().getName(), null);
        }

        List<RecordRelationshipInfo> recordRelationshipInfos = getRelationshipInfos(recordTypeDefinition, searchResultReference.getRelationshipPath());

        // An unresolvable path still yields an expression, with an empty field name, the raw path
        // and no relationship name map.
        if (recordRelationshipInfos.isEmpty()){
            return CreateRecordSearchResultReferenceExpression.createRecordSearchResultReferenceExpression(recordTypeDefinition.getUuid(),
                    recordTypeDefinition.getName(), searchResultReference.getFieldUuid(), "",
                    searchResultReference.getSearchResultOption().getName(), searchResultReference.getRelationshipPath().toArray(new String[0]));
        }

        // For a resolved path the field name is looked up on the last target record type, falling
        // back as above, and the map supplies a name for each relationship UUID on the path.
        return CreateRecordSearchResultReferenceExpression.createRecordSearchResultReferenceExpression(recordTypeDefinition.getUuid(),
                recordTypeDefinition.getName(), searchResultReference.getFieldUuid(), getTargetRecordTypeFieldName(recordRelationshipInfos,
                        searchResultReference.getFieldUuid()).orElse(fallbackFieldName),
                searchResultReference.getSearchResultOption().getName(), searchResultReference.getRelationshipPath().toArray(new String[0]),
                getRelationshipUuidToNameMap(recordRelationshipInfos));
    }

    @Override
    public Locale getLocale() {
        // Read on each call from the current service context, so it reflects the context active
        // when the call is made.
        return serviceContextProvider.get().getLocale();
    }


    private String getRecordFieldExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, String queryInfo){
        if (!recordTypeDefinition.getIsReplicaEnabled()){
            // queryInfo is fieldUuid for record types without related records
            return CreateRecordFieldReferenceExpression.createRecordFieldReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), queryInfo, queryInfo);
        }

        // For replica-enabled types the string is parsed into a property UUID and a relationship
        // path to it. The direct lookup uses the whole string, so a hit means the field is on this
        // record type itself.
        RecordPropertyQueryInfo recordPropertyQueryInfo = new RecordPropertyQueryInfo(queryInfo);
        Optional<ReadOnlyRecordSourceField> sourceField = recordTypeDefinition.getReadOnlyRecordFieldByUuid(queryInfo);

        if (sourceField.isPresent()){
            List<String> relationshipPathToProperty = recordPropertyQueryInfo.getRelationshipPathToProperty();
            String fieldName = sourceField.get().getFieldName();

            return CreateRecordFieldReferenceExpression.createRecordFieldReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), recordPropertyQueryInfo.getRecordPropertyUuid(),
                    fieldName, relationshipPathToProperty.toArray(new String[0]), false);
        }
        else {
            // No field on this type matches the string, so it is handled as a field reached
            // through relationships.
            return getRelatedRecordFieldExpression(recordTypeDefinition, recordPropertyQueryInfo);
        }

    }

    private String getRecordRelationshipReferenceExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, String relationshipPath) {
        // The same string is parsed into two RecordPropertyQueryInfo objects: the list from
        // getQueryInfoAsList is what gets resolved, while the second supplies the property UUID
        // and the path passed to the expression.
        RecordPropertyQueryInfo parsedRelationshipPath = new RecordPropertyQueryInfo(relationshipPath);
        List<RecordRelationshipInfo> recordRelationshipInfos = getRelationshipInfos(recordTypeDefinition, parsedRelationshipPath.getQueryInfoAsList());
        RecordPropertyQueryInfo queryInfo = new RecordPropertyQueryInfo(relationshipPath);
        List<String> relationshipPathToProperty = queryInfo.getRelationshipPathToProperty();
        if (recordRelationshipInfos.isEmpty()) {
            return CreateRecordRelationshipReferenceExpression.createRecordRelationshipReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), queryInfo.getRecordPropertyUuid(),
                    "", relationshipPathToProperty.toArray(new String[0]), false);
        }
        // The list is non-empty here, and the expression names the last relationship resolved; for
        // a path through A, B and C that is the name of C.
        String relationshipName = recordRelationshipInfos.get(recordRelationshipInfos.size() - 1).getRecordRelationship().getRelationshipName();
        Map<String, String> relationshipMap = getRelationshipUuidToNameMap(recordRelationshipInfos);
        return CreateRecordRelationshipReferenceExpression.createRecordRelationshipReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), queryInfo.getRecordPropertyUuid(),
                relationshipName, relationshipPathToProperty.toArray(new String[0]), false, relationshipMap);
    }

    private String getRelatedRecordFieldExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, RecordPropertyQueryInfo queryInfo) {
        List<String> relationshipPathToProperty = queryInfo.getRelationshipPathToProperty();
        List<RecordRelationshipInfo> recordRelationshipInfos = getRelationshipInfos(recordTypeDefinition, relationshipPathToProperty);
        // When resolution fails, the field name is empty and no relationship name map is passed.
        if (recordRelationshipInfos.isEmpty()) {
            return CreateRecordFieldReferenceExpression.createRecordFieldReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), queryInfo.getRecordPropertyUuid(),
                    "", relationshipPathToProperty.toArray(new String[0]), false);
        }
        // The field is looked up on the target type of the last relationship; if it is not found
        // there the name becomes empty.
        Optional<String> fieldNameOptional = getTargetRecordTypeFieldName(recordRelationshipInfos, queryInfo.getRecordPropertyUuid());
        String fieldName = fieldNameOptional.isPresent() ? fieldNameOptional.get() : "";
        Map<String, String> relationshipMap = getRelationshipUuidToNameMap(recordRelationshipInfos);
        return CreateRecordFieldReferenceExpression.createRecordFieldReferenceExpression(recordTypeDefinition.getUuid(), recordTypeDefinition.getName(), queryInfo.getRecordPropertyUuid(),
                fieldName, relationshipPathToProperty.toArray(new String[0]), false, relationshipMap);
    }

    private Map<String, String> getRelationshipUuidToNameMap(List<RecordRelationshipInfo> recordRelationshipInfos) {
        // Keyed by relationship UUID, so a UUID repeated on the path leaves one entry holding the
        // name from its last occurrence.
        Map<String, String> relationshipMap = new HashMap<>();
        for (RecordRelationshipInfo recordRelationshipInfo : recordRelationshipInfos) {
            String relationshipUuid = recordRelationshipInfo.getRecordRelationship().getUuid();
            String relationshipName = recordRelationshipInfo.getRecordRelationship().getRelationshipName();
            relationshipMap.put(relationshipUuid, relationshipName);
        }
        return relationshipMap;
    }

    private List<RecordRelationshipInfo> getRelationshipInfos(ReadOnlyRecordTypeDefinition recordTypeDefinition, List<String> relationshipUuids){
        try {
            // Either exception from the service means the path does not resolve. Callers treat the
            // resulting empty list as that signal and fall back to empty names.
            return recordRelationshipService.getRelationshipInfoPath(relationshipUuids, recordTypeDefinition);
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
            return Collections.EMPTY_LIST;
        }
    }

    private Optional<String> getTargetRecordTypeFieldName(List<RecordRelationshipInfo> relationshipInfos, String fieldUuid){
        // An empty path has no target record type to search.
        if (relationshipInfos.isEmpty()){
            return Optional.empty();
        }

        // Only the final hop's target type is searched; for a path through A, B and C the field
        // must belong to the target type of C.
        ReadOnlyRecordTypeDefinition targetRecordType = relationshipInfos.get(relationshipInfos.size() - 1).getTargetRecordType();
        Optional<ReadOnlyRecordSourceField> targetField = targetRecordType.getReadOnlyRecordFieldByUuid(fieldUuid);

        if (targetField.isPresent()){
            return Optional.of(targetField.get().getFieldName());
        }
        return Optional.empty();
    }

}
