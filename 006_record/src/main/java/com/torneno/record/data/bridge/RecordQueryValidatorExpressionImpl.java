/*
 * Lets the record id property pass query validation as a field of its own. Aliases equal to its
 * name skip the usual alias check. Field checks on that name return the id's type directly instead
 * of going through the parent. When such a field carries an alias, its column's id chain is set to
 * a shared chain naming the record property id. Visible properties leave out the first entry of
 * the property array.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.dml.Dml;
import com.torneno.common.query.AggregationFunction;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Type.PropertyDescriptor;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class RecordQueryValidatorExpressionImpl extends RecordQueryValidator {

  protected final static Class FEATURE_CONTEXT_CLASS = RecordQueryValidatorExpressionImpl.class;

  public RecordQueryValidatorExpressionImpl(ServiceContext sc, PropertyDescriptor[] properties, ExpressionCriteriaValidatorProvider criteriaValidatorProvider) {
    super(sc, properties, criteriaValidatorProvider);
  }

  protected PropertyDescriptor[] getAllVisibleProperties() {
    // Dml.drop(1, ...) removes the first descriptor, so with properties p0, p1 and p2 the result
    // holds p1 and p2.
    PropertyDescriptor[] vProperties = ((PropertyDescriptor[]) Dml.drop(1, super.properties));
    return vProperties;
  }

  @Override
  protected void validateAliasInner(String alias) {
    if (!RecordType.RECORD_ID_PROP_DESC.getName().equals(alias)) {
      super.validateAliasInner(alias);
    }
  }

  protected void validateFieldDefinitionWithIdChainForSorting(IdChain idChain) {
    try {
      // For sorting, the chain's variable expression serves as the alias. The sorting error code
      // is used both for complex types and for indexing on multiple values. A checked type error
      // is rethrown unchecked.
      validateFieldDefinitionWithIdChain(idChain.getVariableExpression(), true, idChain, ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING, ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING, null);
    } catch (InvalidTypeException e) {
      throw new AppianRuntimeException(e);
    }
  }

  /**
   * One static chain instance is reused for every column that resolves to the record id.
   */
  private static IdChain ID_ID_CHAIN = new IdChain(new Id[]{new Id(Domain.RECORD_PROPERTY, "id")});

  @Override
  protected Type validateFieldDefinitionInner(String alias, boolean disallowComplexFieldType, String expr, ErrorCode nullFieldErrorCode, ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode,
      AggregationFunction af) {

    if (RecordType.RECORD_ID_PROP_DESC.getName().equals(expr)) {
      if(null != alias) {
        // The index is looked up by expr, which here equals the id property name, rather than by
        // the alias argument.
        Integer idx=(Integer) aliases.get(expr);
        this.columnsIdChains[idx] = ID_ID_CHAIN;
      }
      return RecordType.RECORD_ID_PROP_DESC.getType();
    }

    return super.validateFieldDefinitionInner(alias, disallowComplexFieldType, expr, nullFieldErrorCode, complexTypeErrorCode, indexOnMultipleErrorCode, af);
  }


  @Override
  protected Type validateFieldDefinitionWithIdChain(String alias, boolean disallowComplexFieldType, IdChain idChain, ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode, AggregationFunction af)
      throws InvalidTypeException {

    if (RecordType.RECORD_ID_PROP_DESC.getName().equals(alias)) {
      return RecordType.RECORD_ID_PROP_DESC.getType();
    }

    return super.validateFieldDefinitionWithIdChain(alias, disallowComplexFieldType, idChain, complexTypeErrorCode, indexOnMultipleErrorCode, af);
  }

}
