/*
 * Serves record data by evaluating the record type's data source expression. The incoming query's
 * paging is converted to one-based, the query is turned into a typed value and bound as "query" in
 * the record-source-parameter domain, and the expression's result is turned back into a data
 * subset. Missing data or identifiers become empty lists, and the batch size is reset to the
 * number of rows actually returned. Record ids are plain strings, the id field is the record
 * type's built-in id descriptor, and the instance properties are that descriptor followed by the
 * source datatype's properties.
 */
package com.torneno.record.data;

import com.torneno.common.dml.Dml;
import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.Expression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.bridge.ExpressionCriteriaValidatorProvider;
import com.torneno.record.data.bridge.RecordQueryValidatorExpressionImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.refs.DatatypeRef;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Set;

public class RecordDataSourceExpressionImpl implements RecordDataSource<TypedValue, TypedValue> {

  /**
   * Class key passed to every FeatureContext.beginMethod call in this file.
   */
  private static final Class FEATURE_CONTEXT_CLASS = RecordDataSourceExpressionImpl.class;

  private final ServiceContext sc;
  private final ExtendedTypeService ets;
  /**
   * Id of the Query datatype, resolved once in the constructor and reused for every
   * query-to-typed-value conversion by the accessors.
   */
  private final Long queryTypeId;

  public RecordDataSourceExpressionImpl(ServiceContext sc, ExtendedTypeService ts) {
    this.sc = Preconditions.checkNotNull(sc);
    this.ets = Preconditions.checkNotNull(ts);

    Datatype queryType = ts.getTypeByQualifiedName(Query.QNAME);
    queryTypeId = queryType.getId();
  }

  @Override
  public RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
    return new RecordExpressionDataAccessor(recordType);
  }

  public class RecordExpressionDataAccessor extends TypedValueRecordDataAccessor {
    /**
     * Name under which the query is exposed to the data source expression.
     */
    private static final String QUERY_SOURCE_DATA_EXPR_BINDING_NAME = "query";

    /**
     * Kept alongside the inherited recordType and passed to getDataFromExpression, which casts it
     * to RecordType to read the expression.
     */
    private final RecordTypeWithDefaultFilters rt;

    protected RecordExpressionDataAccessor(RecordTypeWithDefaultFilters rt) {
      super(rt);
      this.rt = rt;
    }

    @Override
    protected TypedValueQueryValidator getQueryValidator() {
      // Built lazily on first use and cached in the inherited field; building it needs the
      // instance properties, which require a datatype lookup.
      if (null == queryValidator) {
        queryValidator = new RecordQueryValidatorExpressionImpl(getServiceContext(), getInstanceProperties(), new ExpressionCriteriaValidatorProvider());
      }
      return queryValidator;
    }

    @Override
    public TypedValue getTypedValueRecordId(String id) {
      // Any string is accepted as-is because the id field is always text here.
      return new TypedValue(AppianTypeLong.STRING, id);
    }

    @Override
    protected DataSubset<TypedValue, TypedValue> getRecordsInner(Query query) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordsInner");
      try {
        // Copies the query with its paging info converted by toOneBased, since the expression
        // receives one-based paging.
        Query adjustedQuery = TypedValueQuery.builder(query).page(query.getPagingInfo().toOneBased()).build();
        final AppianScriptContext asc;
        try {
          // A failure converting the query into a typed value is reported as a data retrieval
          // error for this record type.
          asc = createScriptContext(adjustedQuery);
        } catch (JaxbConversionException e) {
          throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
        }

        // ensureNotNull runs inside getDataFromExpression first, so the data list is non-null when
        // the next step reads its size.
        final TypedValueDataSubset result = getDataFromExpression(rt, asc);
        // For example, if the query asked for 25 rows and the expression returned 7, the subset
        // reports a batch size of 7.
        TypedValueDataSubset resultWithAdjustedPagingInfo = adjustBatchSizeToMatchActualSize(result);
        return (DataSubset) resultWithAdjustedPagingInfo;
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    public Criteria prepareSearchCriteria(Set<String> columns, String searchQuery) {
      // The column set is ignored; the search text becomes a search-query criterion, and the
      // expression itself decides how to apply it.
      return TypedValueQuery.TypedValueBuilder.SearchOp.searchQuery(searchQuery);
    }

    private TypedValueDataSubset getDataFromExpression(final RecordTypeSummary recordTypeSummary, final AppianScriptContext asc) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getDataFromExpression");
      try {
        // The cast requires the record type to be a full RecordType, which holds the data source
        // expression.
        RecordType recordType = (RecordType) recordTypeSummary;
        final Value<?> data = evaluateExpression(recordType.getDataSrcExpr(), asc);
        TypedValueDataSubset result = toObject(data);
        return ensureNotNull(result);
      } catch (Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordTypeSummary.getName());
      } finally {
        FeatureContext.endMethod();
      }
    }

    private TypedValueDataSubset toObject(Value<?> data) {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "toObject");
      try {
        TypedValueDataSubset result = DataSubsetImpl.fromCoreValue(data, ets);
        return result;
      } finally {
        FeatureContext.endMethod();
      }
    }

    /**
     * Copies every other field unchanged; it reads from its argument directly, so a null subset
     * throws, and inside getDataFromExpression that is wrapped as a retrieval error.
     */
    private TypedValueDataSubset ensureNotNull(TypedValueDataSubset tvds) {
      // Replaces missing data and identifiers with empty lists
      tvds = new TypedValueDataSubset(
          tvds.getStartIndex(),
          tvds.getBatchSize(),
          tvds.getSort(),
          tvds.getTotalCount(),
          tvds.getData() == null ? Lists.newArrayList() : tvds.getData(),
          tvds.getIdentifiers() == null ? Lists.newArrayList() : tvds.getIdentifiers()
      );
      return tvds;
    }

    /**
     * One script engine is obtained per accessor, when the accessor is created.
     */
    private AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();

    private Value<?> evaluateExpression(final String expression, final AppianScriptContext asc) throws ScriptException {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "evaluateExpression");
      try {
        // A null or empty expression is not evaluated, and null is passed on to the conversion
        // step.
        if (Strings.isNullOrEmpty(expression)) {
          return null;
        }
        return eval(expression, asc);
      } finally {
        FeatureContext.endMethod();
      }
    }

    private Value<?> eval(String expression, AppianScriptContext asc) throws ScriptException {
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "eval");
      try {
        return appianScriptEngine.eval(expression, asc);
      } finally {
        FeatureContext.endMethod();
      }
    }

    /**
     * Copies the subset with the batch size replaced by the size of the data list; start index,
     * sort, total count and identifiers are kept.
     */
    private TypedValueDataSubset adjustBatchSizeToMatchActualSize(TypedValueDataSubset tvds) {
      TypedValueDataSubset adjustedTvds = new TypedValueDataSubset(tvds.getStartIndex(), tvds.getData().size(), tvds.getSort(), tvds.getTotalCount(), tvds.getData(),
          tvds.getIdentifiers());
      return adjustedTvds;
    }

    /**
     * Converts the query with the cached Query type id, names it with the binding name and wraps
     * it in record-source-parameter bindings within the caller's service context.
     */
    private AppianScriptContext createScriptContext(Query query) throws JaxbConversionException {
      TypedValue queryTv = JaxbConverter.toTypedValue(query, queryTypeId, ets, Query.class);
      NamedTypedValue ntv = new NamedTypedValue(queryTv, QUERY_SOURCE_DATA_EXPR_BINDING_NAME);
      AppianBindings ab = new AppianBindings(Domain.RECORD_SOURCE_PARAMETER, new NamedTypedValue[] { ntv });
      AppianScriptContext asc = AppianScriptContextBuilder.init().bindings(ab).serviceContext(sc).build();
      return asc;
    }

    @Override
    public Type.PropertyDescriptor[] getInstanceProperties() {
      // The cast assumes the source is a DatatypeRef, which is the case the factory routes to this
      // class.
      DatatypeRef ref = (DatatypeRef) recordType.getSource();

      Datatype datatype = ets.getTypeByQualifiedName(ref.getQName());
      // Falls back to the last version of a deactivated type with that name; if neither exists, a
      // retrieval error is thrown.
      if (null == datatype) {
        datatype = ets.getLastVersionOfDeactivatedTypeByQualifiedName(ref.getQName());
        if (null == datatype) {
          throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
        }
      }

      // The record id descriptor goes first: a datatype with fields name and status yields [id,
      // name, status].
      return (Type.PropertyDescriptor[]) Dml.join(RecordType.RECORD_ID_PROP_DESC, Type.getType(datatype.getId()).getInstanceProperties(),
          Type.PropertyDescriptor.class);
    }

    @Override
    public Long getIdentifierFieldTypeId() {
      // The id type comes from the built-in record id descriptor, not from the source datatype.
      return RecordType.RECORD_ID_PROP_DESC.getType().getTypeId();
    }

    @Override
    protected String getIdentifierField() {
      return RecordType.RECORD_ID_PROP_DESC.getName();
    }

    @Override
    protected ServiceContext getServiceContext() {
      return sc;
    }
  }
}
