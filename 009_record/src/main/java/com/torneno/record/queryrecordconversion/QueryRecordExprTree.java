package com.torneno.record.queryrecordconversion;

import com.torneno.common.query.AggregationFilter;
import com.torneno.core.data.RecordField;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.customfields.CustomFieldInsufficientPrivilegesException;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.cognitect.transit.Keyword;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the base of every node in the converted tree, whether a function call or a leaf.
 * Instances in the class lists serve as templates: handles selects one, copy creates a fresh
 * instance per node, and setData fills it.
 */
public abstract class QueryRecordExprTree {
    private static final Logger LOG = Logger.getLogger(QueryRecordExprTree.class);
    protected final QueryRecordConversionServices queryRecordConversionServices;
    protected final QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams;
    protected ReadOnlyRecordSourceField customField;
    /**
     * The flag defaults to false and changes only through the setter.
     */
    private boolean shouldFlattenNToMany = false;

    protected QueryRecordExprTree(QueryRecordConversionServices queryRecordConversionServices,
                                  QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        this.queryRecordConversionServices = queryRecordConversionServices;
        this.queryRecordExprTreeConversionParams = queryRecordExprTreeConversionParams;
    }

    /**
     * Lets node know that its ancestors or descendants cause column to be flattened for nToMany relationships.
     * @return shouldFlattenNToMany
     */
    public boolean shouldFlattenNToMany() {
        return shouldFlattenNToMany;
    }

    /**
     * Sets whether the column should be flattened for NToMany relationships.
     * @param shouldFlattenNToMany whether the column should be flattened
     */
    public void setShouldFlattenNToMany(boolean shouldFlattenNToMany) {
        this.shouldFlattenNToMany = shouldFlattenNToMany;
    }

    /**
     * Builds the query function that this QueryRecordExprTree represents.  Object return type,
     * since leaf nodes may return a plain value (such as a String or Integer) rather than a query function.
     *
     * @return query function object
     */
    public abstract Object buildQueryFunction(AdsFilterService adsFilterService);

    /**
    * Builds a query function with additional aggregation filters required for aggregation queries.
    */
    public Object buildQueryFunctionWithFilters(AdsFilterService adsFilterService, List<AggregationFilter> aggregationFilters) {
        // This default always throws. Only subclasses that override it support aggregation
        // filters.
        String errorTxt = "Encountered default usage of buildQueryFunctionWithFilters in QueryRecordExprTree";
        throw new RuntimeException(errorTxt);
    }

    /**
     * Getter for customField
     *
     * @return customfield being evaluated
     */
    public ReadOnlyRecordSourceField getCustomField() { return customField; }

    /**
     * Verifies that a target record's relationships are valid if it's fetched because a query tree is
     * referencing a nested custom field that has a relationship path or forcePrivateRelationship = true.
     *
     * @return query node status
     */
    protected abstract QueryRecordNodeStatus hasInvalidPermissionsOnRelationship();

    /**
     * Method that specifies which type the class handles
     *
     * NOTE: The type that the class code handles for is the query-expr exprTree cdt
     * i.e. it is the type that is within the context of processing the Query module
     *
     * @param obj queryrecordexprtree obj
     * @param mappingFunction mapping function
     *
     * @return The type that this QueryRecordExprTree handles
     */
    protected abstract boolean handles(Object obj, Keyword mappingFunction);

    /**
     * Method that sets the queryCDTNode and parameters on the QueryRecordExprTree
     * objects, then returns an instance that is ready for building the query
     * with buildQueryFunction()
     *
     * @param queryCDTNode CDT node
     * @param recordTypeDefinition record definition
     * @param parameters all parameters
     * @param mappingFunction function
     * @param customField the custom field being converted
     *
     * @return The newly created QueryRecordExprTree object with all its data set
     * on it.
     */
    protected abstract QueryRecordExprTree setData(
            Value queryCDTNode,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            List<QueryRecordExprTree> parameters,
            Keyword mappingFunction,
            ReadOnlyRecordSourceField customField
    );

    /**
     * Helper method for getting the relationship path, by UUID, for a field,
     * by UUID.  Also verifies insufficient privileges on a field.
     *
     * @param recordField the field, identified by UUID
     * @param baseRecordTypeDefinition record def
     * @param recordTypeResolver resolver
     * @param customField custom field being processed
     *
     * @return relationshipInfo path
     */
    protected List<RecordRelationshipInfo> getRelationshipInfoPathOrThrowIfInvalidField(
        RecordField recordField,
        SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
        SupportsReplicatedRecordTypeResolver recordTypeResolver,
        ReadOnlyRecordSourceField customField) {
        final String baseRecordTypeUuid = baseRecordTypeDefinition.getUuid();
        List<RecordRelationshipInfo> path = null;
        // The privilege check runs first. A field with insufficient privileges therefore throws
        // with the base record type uuid, even if its field data is also invalid.
        if (recordField.getRecordFieldData().hasInsufficientPrivileges()) {
            throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeUuid);
        }

        // With no relationship path, the field belongs to the base record type and the returned
        // path stays null.
        if(recordField.getRelationshipPath() != null) {
            try {
                path = queryRecordConversionServices.getRecordRelationshipService().getRelationshipInfoPathWithResolver(
                        recordField.getRelationshipPath(),
                        baseRecordTypeDefinition, recordTypeResolver);
            } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
                // In this case the relationship is invalid. The record data will show the error when applied. Therefore,
                // we can suppress the exception here and continue processing as-is.
            }
        }

        // Invalid field data throws with the custom field's name and the field's error text. A
        // null path from a suppressed relationship error still reaches this check.
        if (!recordField.getRecordFieldData().isValid()) {
            throw new AppianRuntimeException(
                    ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_INVALID,
                    customField.getFieldName(),
                    recordField.getRecordFieldData().getErrorDisplayText()
            );
        }
        return path;
    }

    /**
     * This method is necessary to avoid having to explicitly construct new instances of each type of child class returned by
     * getFunctionCallClasses() or getLeafNodeClasses() methods.  Constructor args should match those of the
     * QueryRecordExprTree abstract class.  Having to enumerate the types explicitly within a single call site
     * would force each new query rule or leaf node type that inherits from QueryRecordExprTree to be "aware of" the other types
     * within that set, which we are trying to avoid.  Because of this, this method uses reflection to instantiate
     * the child type of a QueryRecordExprTree object.
     *
     * @param queryRecordExprTreeConversionParams contains conversion params
     *
     * @return instance of QueryRecordExprTree
     */
    protected final QueryRecordExprTree copy(QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        try {
            // getConstructor finds only public constructors. Each subclass therefore needs a
            // public constructor taking exactly these two types, or the call fails with a wrapped
            // NoSuchMethodException. The new instance shares this instance's services and receives
            // the given params.
            return this.getClass().getConstructor(
                QueryRecordConversionServices.class,
                QueryRecordExprTreeConversionParams.class)
                .newInstance(queryRecordConversionServices, queryRecordExprTreeConversionParams);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Unable to create new instance of class " + this.getClass()
                .getSimpleName(), e);
        }
    }
}
