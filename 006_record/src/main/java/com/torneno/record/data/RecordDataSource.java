/*
 * Defines record data sources that hand out a data accessor per record type. RecordDataAccessor
 * holds the shared flow. A query gets the type's predefined filters and default sort, is
 * validated, and is then run by the subclass's getRecordsInner. A single record's data is fetched
 * by finding which record fields the given expressions read. Search criteria are built from
 * space-separated terms over string and integer fields. TypedValueRecordDataAccessor sets both
 * type parameters to TypedValue, turns id lookups into EQUALS or IN filters on the identifier
 * field, and caches its query validator. It also normalizes dictionary results using alias details
 * the validator gathered.
 */
package com.torneno.record.data;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.SearchCriteriaProvider;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.bridge.RecordQueryValidator;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.refs.Ref;
import com.torneno.type.util.DictionaryNormalizer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public interface RecordDataSource<T, I> {

    /**
     * Shared logger; used to record fields skipped while building search fields.
     */
    static Logger LOG = Logger.getLogger(RecordDataSource.class);

    RecordDataAccessor<T, I> getDataAccessor(RecordTypeWithDefaultFilters recordType);

    public static abstract class RecordDataAccessor<T, I> {
        private static final Class<?> FEATURE_CONTEXT_CLASS = RecordDataAccessor.class;

        /**
         * Record type this accessor serves; its predefined filters, default sort and name are read
         * on every query and error.
         */
        protected final RecordTypeWithDefaultFilters recordType;

        protected RecordDataAccessor(RecordTypeWithDefaultFilters rt) {
            recordType = Preconditions.checkNotNull(rt);
        }

        public abstract TypedValue getTypedValueRecordId(String recordId);

        /**
         * Throws IllegalArgumentException when the given source is not of the expected class; the
         * message reports the record type's own source.
         */
        static final void validateRecordTypeSource(Ref<?, ?> recordTypeSource, RecordTypeWithDefaultFilters recordType,
                Class<? extends Ref<?, ?>> expectedSourceClass) {
            if (!expectedSourceClass.isInstance(recordTypeSource)) {
                throw new IllegalArgumentException("Unexpected record source type: " + recordType.getSource());
            }
        }

        /**
         * Filters and default sort are added before validation, so the validator also checks them.
         * Only the validated query reaches getRecordsInner.
         */
        public DataSubset<T, I> getRecordsData(Query<TypedValue> query) {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordsData");
            try {
                List<Filter<TypedValue>> filters = recordType.getPredefinedFilters();
                query = amendRecordFilters(filters, query);
                TypedValueQueryValidator recordQueryValidator = getQueryValidator();
                query = recordQueryValidator.validate(query);
                DataSubset<T, I> result = getRecordsInner(query);
                return result;
            } finally {
                FeatureContext.endMethod();
            }
        }

        public T getRecordDataForId(I recordId, String... expressions) throws ObjectNotFoundException {
            // Varargs form; wraps the array as a list and uses the collection overload.
            return getRecordDataForId(recordId, Arrays.asList(expressions));
        }

        public T getRecordDataForId(I recordId, Collection<String> expressions) throws ObjectNotFoundException {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordDataForId(Collection)");
            try {
                // Only record fields the expressions actually read are selected.
                Set<String> cols = getColumns(expressions);
                List<T> results = getRecordData(recordId, cols).getData();
                // An empty result means the record is missing or not visible; both raise the same
                // not-found error.
                if (results == null || results.isEmpty()) {
                    throw new ObjectNotFoundException(recordId, ErrorCode.RECORD_NOT_FOUND_INSUFFICIENT_PRIVILEGES, recordType.getName(), recordId);
                }
                // Checked after the existence test on purpose. With no record fields to read, only
                // the id column is queried: an existing record yields null, and a missing one
                // still throws.
                if (cols == null || cols.isEmpty()) {
                    return null;
                }
                return results.get(0);
            } finally {
                FeatureContext.endMethod();
            }
        }

        /**
         * Bulk form: returns the whole subset and does not check whether any row came back.
         */
        public DataSubset<T, I> getRecordDataForIds(I recordIds, Collection<String> expressions) {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordDataForIds");
            try {
                Set<String> cols = getColumns(expressions);
                return getRecordData(recordIds, cols);
            } finally {
                FeatureContext.endMethod();
            }
        }

        private Set<String> getColumns(Collection<String> expressions) {
            try {
                // Discovery runs on the default session with no bindings and collects the data the
                // expressions depend on. Only the record-field domain is kept as the column set.
                DiscoveryBindings discoveryBindings = Discovery.discover(DefaultSession.getDefaultSession(), Domain.DEFAULT, null, expressions);
                Set<String> columns = discoveryBindings.getDataDependenciesForDomain(Domain.RECORD_FIELD);
                return columns;
            } catch (Exception e) {
                // Any discovery failure, checked or not, is rethrown as a cannot-retrieve-data
                // error naming the record type.
                throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
            }
        }

        public Criteria prepareSearchCriteria(Set<String> columns, String searchQuery) {
            return prepareSearchCriteria(getQueryValidator(), columns, searchQuery);
        }

        @VisibleForTesting
        static Criteria prepareSearchCriteria(TypedValueQueryValidator validator, Set<String> columns, String searchQuery) {
            // No search text or no candidate columns means no search criteria; callers get null.
            if (null == searchQuery || searchQuery.isEmpty() || columns == null || columns.isEmpty()) {
                return null;
            }
            // Trims the query, then splits on single spaces. For example, "acme 42" becomes two
            // terms, and each must match.
            String[] split = searchQuery.trim().split(" ");
            if (split.length == 0) {
                return null;
            }

            // Only columns whose foundation type is string or integer become searchable; other
            // columns are left out of the terms' criteria.
            SearchCriteriaProvider.SearchFields search = getSearchFields(validator, columns);
            SearchCriteriaProvider.SearchCriteriaFactory factory = SearchCriteriaProvider.getTypedValueSearchCriteriaFactory();

            Criteria searchCriteria;
            if (split.length == 1) {
                // A single term's criteria are returned as they are, including null from the
                // factory.
                searchCriteria = factory.prepareSearchCriteriaForTerm(search, split[0]);
            } else {
                List<Criteria> andConditions = Lists.newArrayListWithExpectedSize(split.length);
                for (String str : split) {
                    Criteria c = factory.prepareSearchCriteriaForTerm(search, str);
                    // Terms that yield no criteria are dropped instead of failing the whole
                    // search.
                    if (c != null) {
                        andConditions.add(c);
                    }
                }
                // When only one term survives, its criteria are returned without an AND wrapper.
                if (andConditions.size() == 1) {
                    return andConditions.get(0);
                }
                searchCriteria = TypedValueQuery.TypedValueBuilder.LogicalOp.and(andConditions);
            }

            return searchCriteria;
        }

        private static SearchCriteriaProvider.SearchFields getSearchFields(TypedValueQueryValidator validator, Set<String> searchFieldStrings) {
            SearchCriteriaProvider.SearchFields searchFields = new SearchCriteriaProvider.SearchFields();
            for (String field : searchFieldStrings) {
                try {
                    Type type = validator.validateFieldDefinitionForFilter(field);
                    // Only add string or int fields to the string and int lists until we are able to support other types
                    type = type.getFoundation();
                    if (Type.STRING == type) {
                        searchFields.addStringField(field);
                    } else if (Type.INTEGER == type) {
                        searchFields.addIntField(field);
                    }
                } catch (RuntimeException e) {
                    // Field type not discoverable or unsupported field type, do nothing
                    LOG.debug("Error while validating the search fields for record name search", e);
                }
            }
            return searchFields;
        }

        public abstract boolean doesRecordExist(I recordId);

        public abstract I validateRecordExistence(I recordId) throws ObjectNotFoundException;

        /**
         * Fetches the rows whose identifiers match the ids; a null or empty expression set must
         * still work, because existence checks pass null.
         */
        protected abstract DataSubset<T, I> getRecordData(I recordIds, Set<String> expressions);

        protected abstract TypedValueQueryValidator getQueryValidator();

        protected abstract Query<TypedValue> amendRecordFilters(List<Filter<TypedValue>> filters, Query<TypedValue> query);

        protected abstract DataSubset<T, I> getRecordsInner(Query query);

        public abstract Type.PropertyDescriptor[] getInstanceProperties();

        protected abstract ServiceContext getServiceContext();

        public abstract Long getIdentifierFieldTypeId();

        protected abstract String getIdentifierField();
    }

    public static abstract class TypedValueRecordDataAccessor extends RecordDataAccessor<TypedValue, TypedValue> {
        private static final Class<?> FEATURE_CONTEXT_CLASS = TypedValueRecordDataAccessor.class;

        /**
         * Cached validator, created on first use and reused. The aliases it records during
         * validation are read back for normalization.
         */
        protected TypedValueQueryValidator queryValidator;

        protected TypedValueRecordDataAccessor(RecordTypeWithDefaultFilters rt) {
            super(rt);
        }

        @Override
        protected TypedValueQueryValidator getQueryValidator() {
            if (null == queryValidator) {
                // Built from the subclass's service context and instance properties, so both must
                // be ready before the first query.
                queryValidator = new RecordQueryValidator(getServiceContext(), getInstanceProperties());
            }
            return queryValidator;
        }

        @Override
        public boolean doesRecordExist(TypedValue recordId) {
            // Passing null columns makes getRecordData select only the identifier field.
            List<TypedValue> results = getRecordData(recordId, null).getData();
            if (results == null || results.isEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        public TypedValue validateRecordExistence(TypedValue recordId) throws ObjectNotFoundException {
            if (!doesRecordExist(recordId)) {
                throw new ObjectNotFoundException(recordId, ErrorCode.RECORD_NOT_FOUND_INSUFFICIENT_PRIVILEGES, recordType.getName(), recordId);
            }
            return recordId;
        }

        /**
         * Final so every TypedValue query goes through normalization.
         */
        @Override
        public final DataSubset<TypedValue, TypedValue> getRecordsData(Query query) {
            return getRecordsData(query, false);
        }

        private final DataSubset<TypedValue, TypedValue> getRecordsData(Query query, boolean emptyColumns) {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordsData");
            try {
                DataSubset<TypedValue, TypedValue> ds = super.getRecordsData(query);

                if (!emptyColumns) {
                    TypedValueQueryValidator queryValidator = getQueryValidator();
                    // Reshapes the dictionaries in the returned data using the alias positions and
                    // dot notation the validator recorded during validation in the super call.
                    DictionaryNormalizer.getInstance().normalizeDictionaries(queryValidator.getAliasesPosition(), queryValidator.getAliasDotNotation(), ds.getData());
                }

                return ds;
            } finally {
                FeatureContext.endMethod();
            }
        }

        @Override
        protected final DataSubset<TypedValue, TypedValue> getRecordData(TypedValue recordIds, Set<String> expressions) {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRecordData");
            try {
                String idField = getIdentifierField();

                boolean emptyColumns = expressions == null || expressions.isEmpty();
                // With no columns requested, the identifier field is selected so the query still
                // returns one row per matching record.
                String[] cols = emptyColumns ? new String[] { idField } : expressions.toArray(new String[expressions.size()]);

                boolean isList = Type.getType(recordIds.getInstanceType()).isListType();
                FilterOperator operator = isList ? FilterOperator.IN : FilterOperator.EQUALS;
                // A list of three ids uses IN with a page size of 3; a single id uses EQUALS with
                // a page size of 1. A list value must be an Object array.
                int pageSize = isList ? ((Object[]) recordIds.getValue()).length : 1;

                Criteria criteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(idField, operator, recordIds);
                Query query = TypedValueQuery.builder().select(cols).criteria(criteria).page(0, pageSize).build();
                // Runs through getRecordsData, so predefined filters, default sort, validation and
                // normalization all apply to id lookups.
                return getRecordsData(query);
            } finally {
                FeatureContext.endMethod();
            }
        }

        @Override
        protected Query<TypedValue> amendRecordFilters(List<Filter<TypedValue>> filters, Query<TypedValue> query) {
            FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "amendRecordFilters");
            try {
                Query.Builder<TypedValue> queryBuilder = null;
                // Predefined filters are joined by AND and then combined with the query's own
                // criteria.
                if (filters != null && !filters.isEmpty()) {
                    queryBuilder = TypedValueQuery.builder(query);
                    queryBuilder.and(TypedValueQuery.TypedValueBuilder.LogicalOp.and(filters));
                }

                // The default sort applies only when the query has no sort of its own.
                if (null != recordType.getDefaultSortInfo() && !query.hasSort()) {
                    if (null == queryBuilder) {
                        queryBuilder = TypedValueQuery.builder(query);
                    }
                    queryBuilder.sortBy(recordType.getDefaultSortInfo());
                }

                // A builder exists only when something was added; otherwise the same query object
                // is returned unchanged.
                if (null != queryBuilder) {
                    query = queryBuilder.build();
                }

                return query;
            } finally {
                FeatureContext.endMethod();
            }
        }
    }

}
