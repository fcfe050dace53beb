/*
 * Renders related-record-data settings as a relatedRecordData parameter holding a list of
 * a!relatedRecordData calls. Each record in the value's array is wrapped as RelatedRecordData and
 * rendered with its relationship reference, its limit, and the sort and filter expressions from
 * the two nested builders. Those nested builders receive the record type at the far end of the
 * relationship path, resolved through the relationship service, and the list items sit one level
 * deeper than the starting indent.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.type.cdt.value.RelatedRecordData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RelatedRecordDataExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
  private static final Logger LOG = Logger.getLogger(RelatedRecordDataExpressionBuilder.class);
  private final transient RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;
  private final transient RecordRelationshipService recordRelationshipService;
  private final transient SortInfoExpressionBuilder sortInfoExpressionBuilder;
  private final transient RelatedRecordDataFilterExpressionBuilder relatedRecordDataFilterExpressionBuilder;

  public RelatedRecordDataExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
                                            RelationshipServiceFactory relationshipServiceFactory, SortInfoExpressionBuilder sortInfoExpressionBuilder,
                                            RelatedRecordDataFilterExpressionBuilder relatedRecordDataFilterExpressionBuilder) {
    this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
    // Obtained once from the factory at construction and reused for every path lookup.
    this.recordRelationshipService = relationshipServiceFactory.get();
    this.sortInfoExpressionBuilder = sortInfoExpressionBuilder;
    this.relatedRecordDataFilterExpressionBuilder = relatedRecordDataFilterExpressionBuilder;
  }

  @Override
  public <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength) {
    StringBuilder expression = new StringBuilder();

    // Only a Value is handled, and its payload must be an array of records or the cast fails; any
    // other object yields an empty builder.
    if (querySyntaxObject instanceof Value) {
      Value relatedRecordDataValue = (Value) querySyntaxObject;
      expression.append("relatedRecordData: ");

      // Null array slots are dropped, but a record whose relationship is null still adds an empty
      // string to the list.
      List<String> relatedRecordDataExpressionList = Arrays.stream((com.torneno.core.data.Record[]) relatedRecordDataValue.getValue())
        .filter(Objects::nonNull)
        .map(relatedRecordDataRecord -> getRelatedRecordDataExpression(recordTypeDefinition, relatedRecordDataRecord, startingIndentLength + 1).toString())
        .collect(Collectors.toList());
      expression.append(RecordQueryExpressionGeneratorHelpers.makeListExpression(startingIndentLength, relatedRecordDataExpressionList));
    }

    return expression;
  }

  private StringBuilder getRelatedRecordDataExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition,
                                                       com.torneno.core.data.Record relatedRecordDataRecord, int startingIndentLength) {
    // The relationship is read from the wrapped record; when it is null no call is written and an
    // empty builder is returned.
    RelatedRecordData relatedRecordData = new RelatedRecordData(Value.valueOf(relatedRecordDataRecord));
    Object relationshipObject = relatedRecordData.getRelationship();

    StringBuilder expression = new StringBuilder();

    if (relationshipObject != null) {
      expression.append("a!relatedRecordData(\n");
      int currentIndentLength = increaseIndent(startingIndentLength);
      String currentIndentString = getIndentString(currentIndentLength);
      // The relationship is used as text both for the field reference and for resolving the target
      // record type.
      String relationshipQueryInfo = String.valueOf(relationshipObject);

      startNewSubParameter(expression, "relationship: ", currentIndentString, true);
      expression.append(recordLiteralObjectReferenceExpressionCreator.getLiteralObjectReferenceExpression(recordTypeDefinition, relationshipQueryInfo));
      startNewSubParameter(expression, "limit: ", currentIndentString, false);
      expression.append(relatedRecordData.getLimit());

      // May be null when the path cannot be resolved, and that null is passed on to the sort and
      // filter builders.
      ReadOnlyRecordTypeDefinition targetRecordTypeDefinition = getTargetRecordTypeDefinition(recordTypeDefinition, relationshipQueryInfo);
      // Sort and filter are resolved against the target record type rather than the base one,
      // because they apply to the related records.
      expression.append(sortInfoExpressionBuilder.buildExpression(targetRecordTypeDefinition, new SortInfoListWrapper(relatedRecordData.getSort()),
        currentIndentLength));
      expression.append(relatedRecordDataFilterExpressionBuilder.buildExpression(targetRecordTypeDefinition, relatedRecordData.getFilter(),
        currentIndentLength));

      appendCloseParenthesis(expression, startingIndentLength);
    }

    return expression;
  }

  private ReadOnlyRecordTypeDefinition getTargetRecordTypeDefinition(ReadOnlyRecordTypeDefinition recordTypeDefinition, String relationshipQueryInfo) {
    // The query-info prefix is stripped before parsing so the relationship path can be read from
    // the text.
    RecordPropertyQueryInfo parsedRelationshipQueryInfo = new RecordPropertyQueryInfo(AdsRecordQueryUtils.removeRelationshipQueryInfoPrefix(relationshipQueryInfo));

    List<RecordRelationshipInfo> recordRelationshipInfoList = null;
    try {
      recordRelationshipInfoList = recordRelationshipService
        .getRelationshipInfoPath(parsedRelationshipQueryInfo.getRelationshipPathWithProperty(), recordTypeDefinition);
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      // A lookup that throws is logged at debug level only, and the method then returns null
      // instead of failing.
      LOG.debug(String.format("Failed to get the relationship information [relationshipPath=%s, baseRecordTypeUuid=%s]",
        parsedRelationshipQueryInfo.getRelationshipPathToProperty(), recordTypeDefinition.getUuid()), e);
    }

    if (recordRelationshipInfoList != null && !recordRelationshipInfoList.isEmpty()) {
      // The last element of the path is the final hop, so for a path of two relationships the
      // element at index 1 supplies the target record type.
      RecordRelationshipInfo targetRecordRelationshipInfo = recordRelationshipInfoList.get(recordRelationshipInfoList.size() - 1);
      return (ReadOnlyRecordTypeDefinition) targetRecordRelationshipInfo.getTargetRecordType();
    }

    return null;
  }
}
