/*
 * Validates a record query against the record's top-level properties and rebuilds it as a new
 * typed-value query, rejecting bad input with runtime errors that carry an error code. validate()
 * checks paging, then takes one of two paths: the grouping path (group-by and aggregation columns)
 * or the selection path (plain columns). Both paths give each column an alias and fill parallel
 * arrays indexed by the alias's position. Sorting then resolves against those aliases, and filter
 * criteria are checked last. The alias map, dot-notation array and aggregation cast map stay
 * readable after validate() returns, until the next call resets them.
 */
package com.torneno.record.data;

import static com.torneno.common.dml.Dml.copy;
import static com.torneno.common.dml.Dml.drop;
import static com.torneno.common.dml.Dml.in;
import static com.torneno.common.dml.Dml.take;
import static com.torneno.common.query.AggregationFunction.AVG;
import static com.torneno.common.query.LogicalOperator.AND;
import static com.torneno.core.Type.BOOLEAN;
import static com.torneno.core.Type.DATE;
import static com.torneno.core.Type.DATE_WITH_TZ;
import static com.torneno.core.Type.DOUBLE;
import static com.torneno.core.Type.INTEGER;
import static com.torneno.core.Type.INTERVAL_D_S;
import static com.torneno.core.Type.TIME;
import static com.torneno.core.Type.TIMESTAMP;
import static com.torneno.core.Type.TIMESTAMP_WITH_TZ;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_ALIAS_NOT_UNIQUE;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_FILTER_BLANK_FIELD_NAME;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_FILTER_INVALID_FIELD_TYPE;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_INVALID_INDEXING_MULTIPLE;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_INVALID_OPERATION_AGGREGATION;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_INVALID_OPERATION_GROUPING;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_INVALID_OPERATION_SORTING;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_NULL_OR_EMPTY_EXPRESSION;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.QUERY_RECORD_SORTING_BLANK_FIELD;
import static com.torneno.suiteapi.type.config.xsd.XsdDatatypeConstants.INSTANCE_PROPERTY_RESERVED_NAMES;

import com.torneno.common.query.Aggregation;
import com.torneno.common.query.AggregationColumn;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.Query.Builder;
import com.torneno.common.query.Selection;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder;
import com.torneno.core.API;
import com.torneno.core.Expression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.Type.PropertyDescriptor;
import com.torneno.core.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.record.data.bridge.FilterHandler;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.eclipse.emf.ecore.xml.type.internal.DataValue;

/**
 * One instance holds per-query state in mutable fields, so a single validate() call must finish,
 * and its results must be read, before another call on the same object starts.
 */
@NotThreadSafe
public class RecordQueryValidator {
    /**
     * Domain used both for the ids built from property names and for expression discovery, so
     * discovered variables match those ids.
     */
    private static final Domain DEFAULT_DOMAIN = Domain.RECORD_FIELD;
    protected final PropertyDescriptor[] properties;
    private final ServiceContext sc;
    /**
     * One id per top-level property, in the same order as properties; passed to discovery as the
     * set of names an expression may refer to.
     */
    private final Id[] definedIds;
    /**
     * Builds the defined ids once from the property names, so every validation of a field
     * expression reuses the same array.
     */
    protected RecordQueryValidator(ServiceContext sc, PropertyDescriptor[] properties) {
        this.sc = sc;
        this.properties = properties;
        int length = properties.length;
        this.definedIds = new Id[length];
        for(int i = 0; i < length; i++) {
            this.definedIds[i] = new Id( DEFAULT_DOMAIN, properties[i].getName() );
        }
    }
    /**
     * Maps an alias to the declared field type for SUM, MAX and MIN columns; AVG and COUNT columns
     * are never added.
     */
    private final Map<String, Type> aggregationCastMap = new HashMap<>();
    /**
     * Alias to its position; insertion order is kept, and that order decides the default sort in
     * grouping queries. The positions index columnsIdChains, aliasDotNotation and fields.
     */
    protected final Map<String, Integer> aliases = new LinkedHashMap<>();
    /**
     * Discovered id chain per alias position, set while a field expression is validated; a slot
     * stays null when the column's field was not validated through discovery.
     */
    protected IdChain[] columnsIdChains;
    /**
     * Per alias position, the property path parts of the field (generated alias) or of the
     * explicit alias.
     */
    private String[][] aliasDotNotation;
    /**
     * Per alias position, the source field; used to name both fields when an explicit alias is
     * reused.
     */
    private String[] fields;
    /**
     * Suffix for generated aliases; reset at the start of each validate(), so the first generated
     * alias in a query is always ALIAS_PREFIX followed by 0.
     */
    private int aliasCounter = 0;
    private static final char CHAR = '_';
    private static final String ALIAS_PREFIX = "alias" + CHAR;
    /**
     * Clears alias and cast state from any earlier call; the parallel arrays are replaced later by
     * initializeArrays on both paths.
     */
    public Query<TypedValue> validate( Query<TypedValue> query ) {
        aliasCounter = 0;
        aliases.clear();
        aggregationCastMap.clear();
        Builder<TypedValue> builder = TypedValueQuery.builder();
        // Paging is mandatory because the batch size and the sort are both read from it.
        PagingInfo pi = query.getPagingInfo();
        if ( null == pi ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_NULL_PAGING_INFO );
        }
        // A start index of 0 is accepted; any negative value is rejected.
        int startIndex = pi.getStartIndex();
        int minStartIndex = 0;
        if ( startIndex < minStartIndex ) {
            throw new AppianRuntimeException( ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, startIndex, minStartIndex );
        }
        // The batch size is passed through unchecked.
        builder.page( startIndex, pi.getBatchSize() );
        // Exactly one projection path runs, and it fills aliases and arrays before criteria are
        // checked.
        boolean grouping = query.isGrouping();
        if ( grouping ) {
            Aggregation aggregation = query.getProjection();
            validateGrouping( builder, aggregation, pi );
        } else {
            Selection selection = query.getProjection();
            // A null selection is treated like an empty column list, which selects every visible
            // property.
            List<Column> columns = ( null != selection ) ? selection.getColumns() : null;
            validateSelection( builder, columns, pi );
        }
        // Criteria are validated after the projection, so a filter error can tell whether its
        // field name is really an alias.
        validateCriteria( builder, query.getCriteria() );
        return builder.build();
    }
    /**
     * Returns the live map, not a copy; it changes on the next validate().
     */
    public Map<String, Integer> getAliasesPosition() {
        return aliases;
    }
    public String[][] getAliasDotNotation() {
        return aliasDotNotation;
    }
    public Map<String, Type> getAggregationCastMap() {
        return aggregationCastMap;
    }
    /**
     * Allocates the three parallel arrays with one slot per expected column, so validateAlias can
     * write at index aliases.size().
     */
    private void initializeArrays( int size ) {
        columnsIdChains = take( size, IdChain.class );
        aliasDotNotation = take( size, String[].class );
        fields = take( size, String.class );
    }
    /**
     * Adds one slot to each parallel array, keeping existing entries, so one extra hidden sort
     * column can be aliased at the next position.
     */
    private void growArraysByOne() {
        int size = columnsIdChains.length + 1;
        IdChain[] idChainsTemp = columnsIdChains;
        columnsIdChains = take( size, IdChain.class );
        copy( idChainsTemp, columnsIdChains );
        String[][] aliasDotNotTemp = aliasDotNotation;
        aliasDotNotation = take( size, String[].class );
        copy( aliasDotNotTemp, aliasDotNotation );
        String[] fieldsTemp = fields;
        fields = take( size, String.class );
        copy( fieldsTemp, fields );
    }
    /**
     * Each column is either a group-by or an aggregation; at least one group-by column is
     * required, and at most one sort field is allowed.
     */
    private final void validateGrouping( Builder builder, Aggregation aggregation, PagingInfo pi ) {
        List<AggregationColumn> aColumns = aggregation.getColumns();
        // A null column list counts as size 0, which ends in the no-group-by error below.
        int size = ( null != aColumns ) ? aColumns.size() : 0;
        initializeArrays( size );
        if ( null != aColumns && 0 < size ) {
            int gCount = 0;
            for ( AggregationColumn ac : aColumns ) {
                // Whether the caller gave an alias is captured before validateAlias may generate
                // one.
                boolean nullAlias = isStringNil( ac.getAlias() );
                if ( ac.isGrouping() ) {
                    gCount++;
                    // Aliasing runs before field validation because validateFieldDefinitionInner
                    // stores the id chain at the alias's position.
                    String alias = this.validateAlias( ac.getAlias(), ac.getField() );
                    this.validateFieldDefinitionForGrouping( alias, ac.getField(), QUERY_RECORD_INVALID_OPERATION_GROUPING );
                    // A column without an alias is rebuilt so the output query carries the alias
                    // that was chosen for it.
                    if ( nullAlias ) {
                        ac = TypedValueQuery.TypedValueBuilder.Aggregator.group( ac.getField(), alias, ac.isVisible() );
                    }
                    builder.groupBy( ac );
                } else {
                    String alias = this.validateAlias( ac.getAlias(), ac.getField() );
                    // Aggregation columns also go through validateAggregationFunction, which
                    // checks the field's type and may record a cast.
                    this.validateFieldDefinitionForAggregation( alias, ac.getField(), QUERY_RECORD_INVALID_OPERATION_AGGREGATION, ac.getFunction() );
                    if ( nullAlias ) {
                        ac = TypedValueQuery.TypedValueBuilder.Aggregator.aggregation( ac.getField(), alias, ac.isVisible(), ac.getFunction() );
                    }
                    builder.aggregate( ac );
                }
            }
            // A query made only of aggregation columns is rejected here, after all its columns
            // have been validated.
            if ( 0 == gCount ) {
                throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_NO_GROUP_BY_FIELDS );
            }
            List<SortInfo> si = pi.getSort();
            if ( null != si && !si.isEmpty() ) {
                if ( 1 < si.size() ) {
                    throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_CANNOT_SORT_BY_MULTIPLE_FIELDS );
                }
                SortInfo sort = si.get( 0 );
                String sortField = sort.getField();
                // In grouping queries the sort must name an existing alias; raw field paths are
                // not accepted, unlike in the selection path.
                if ( !existsAlias( sortField ) ) {
                    throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_SORTING_INVALID_FIELD_GROUPING, sort.getField() );
                }
                builder.sortBy( sort );
            } else {
                // With no sort given, sorts ascending by the first alias inserted, which is the
                // first column. The map is nonempty here, because a column whose field is blank
                // fails validation before this point.
                String cAlias = aliases.keySet().iterator().next();
                builder.sortBy( TypedValueBuilder.Order.asc( cAlias ) );
            }
        } else {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_NO_GROUP_BY_FIELDS );
        }
    }
    /**
     * Types allowed for AVG and SUM, compared against a field type's foundation.
     */
    private final static Type[] VALID_AVG_SUM = { INTEGER, DOUBLE, INTERVAL_D_S };
    private final static Type[] VALID_MAX_MIN = { INTEGER, DOUBLE, INTERVAL_D_S, BOOLEAN, DATE, DATE_WITH_TZ, TIMESTAMP, TIMESTAMP_WITH_TZ, TIME };
    /**
     * Checks the function against the field's foundation type. For example, SUM over a field of
     * foundation INTEGER passes and records the alias with the declared type, while SUM over
     * BOOLEAN fails, because BOOLEAN is only in the MAX/MIN list. COUNT accepts any type.
     */
    @VisibleForTesting
    void validateAggregationFunction( AggregationFunction af, Type t, IdChain chain, String alias ) throws InvalidTypeException {
        Type[] validTypes = null;
        switch( af ) {
        case AVG:
        case SUM:
            validTypes = VALID_AVG_SUM;
            break;
        case MAX:
        case MIN:
            validTypes = VALID_MAX_MIN;
            break;
        // COUNT returns before any type check and adds nothing to the cast map.
        case COUNT:
            return;
        }
        // The check uses the foundation type, but the cast map stores the declared type t.
        Type type = t.getFoundation();
        boolean valid = in( type, validTypes );
        if ( !valid ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_AGGREGATION_HEURISTIC, af, chain.getVariableName(), Arrays.toString( validTypes ) );
        }
        // AVG results are not mapped back to the field type, so only SUM, MAX and MIN get a cast
        // entry.
        if ( AVG != af ) {
            aggregationCastMap.put( alias, t );
        }
    }
    /**
     * Builds the selected columns, either all visible properties or the caller's columns, then
     * picks or validates a single sort.
     */
    private final void validateSelection( Builder builder, List<Column> columns, PagingInfo pi ) {
        List<Column> cols;
        if ( null == columns || 0 == columns.size() ) {
            // getAllVisibleProperties may be overridden; here it returns all properties.
            PropertyDescriptor[] properties = getAllVisibleProperties();
            int size = properties.length;
            cols = Lists.newArrayListWithCapacity( size );
            initializeArrays( size );
            // Walks the properties from last to first, so columns and alias positions are created
            // in reverse property order; both use the same order, so cols.get(i) still matches
            // position i.
            for ( int i = properties.length; i-- > 0; ) {
                String cName = properties[i].getName();
                // No alias is given, so the property name becomes the alias unless it is already
                // taken.
                String alias = this.validateAlias( null, properties[i].getName() );
                // Selection allows record and list types at the end of the path; only indexing
                // into a list is rejected.
                this.validateFieldDefinitionWithComplexTypeSupportForSelection( alias, cName );
                cols.add( TypedValueQuery.TypedValueBuilder.Selector.column( cName, alias ) );
            }
            // Only an empty property array leads here.
            if ( cols.isEmpty() ) {
                throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_RECORD_WITH_NO_FIELDS );
            }
        } else {
            int size = columns.size();
            cols = Lists.newArrayListWithExpectedSize( size );
            initializeArrays( size );
            for ( Column c : columns ) {
                boolean nullAlias = isStringNil( c.getAlias() );
                String alias = this.validateAlias( c.getAlias(), c.getField() );
                this.validateFieldDefinitionWithComplexTypeSupportForSelection( alias, c.getField() );
                // A caller column without an alias is rebuilt with the chosen alias and keeps its
                // visibility flag.
                if ( nullAlias ) {
                    c = TypedValueQuery.TypedValueBuilder.Selector.column( c.getField(), alias, c.isVisible() );
                }
                cols.add( c );
            }
        }
        builder.select( validateColumns( cols ) );
        // When no sort is given, the loop below tries each column in position order and stops at
        // the first that passes the sort rules, for example the first one that is neither a record
        // nor a list.
        List<SortInfo> sil = pi.getSort();
        if ( null == sil || sil.isEmpty() ) {
            // default sort: the first selected column that can be sorted on
            SortInfo si = null;
            String field = null;
            int i = 0;
            // Position i in columnsIdChains lines up with cols.get(i), because both were filled in
            // the same order.
            for ( IdChain idChain : columnsIdChains ) {
                try {
                    field = idChain.getVariableExpression();
                    // A null chain, or a type that cannot be sorted on, throws; the catch moves on
                    // to the next column.
                    validateFieldDefinitionWithIdChainForSorting( idChain );
                    Column c = cols.get( i );
                    si = new SortInfo( c.getAlias(), true );
                } catch ( Exception e ) {
                    i++;
                    continue;
                }
                break;
            }
            if ( null != si ) {
                builder.sortBy( si );
            } else {
                // Every column failed the sort rules; the error names the last field tried.
                throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_OPERATION_SORTING, field );
            }
        } else {
            builder.sortBy( validateExistingSortInfo( builder, sil ) );
        }
    }
    /**
     * Accepts one sort entry. A known alias must resolve to a sortable chain; any other name is
     * treated as a field path and is added as a hidden column.
     */
    private final SortInfo validateExistingSortInfo( Builder builder, List<SortInfo> sil ) {
        if ( 1 < sil.size() ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_CANNOT_SORT_BY_MULTIPLE_FIELDS );
        }
        SortInfo si = sil.iterator().next();
        String sortField = si.getField();
        // A sort on an existing alias reuses that column's id chain rather than discovering it
        // again.
        if ( existsAlias( sortField ) ) {
            Integer idx = aliases.get( sortField );
            validateFieldDefinitionWithIdChainForSorting( columnsIdChains[idx] );
            return si;
        } else {
            // The arrays were sized for the selected columns only, so one more slot is needed
            // before validateAlias writes at the next position.
            growArraysByOne();
            String alias = this.validateAlias( null, sortField );
            this.validateFieldDefinitionForSortInfo( alias, sortField, QUERY_RECORD_INVALID_OPERATION_SORTING );
            // The extra column is added with visible set to false, so it is available for ordering
            // but marked not visible.
            builder.select( TypedValueQuery.TypedValueBuilder.Selector.column( sortField, alias, false ) );
            // The returned sort refers to the alias of the hidden column, not the raw field path.
            return new SortInfo( alias, si.isAscending() );
        }
    }
    /** The properties whose columns a query without a selection gets. */
    protected PropertyDescriptor[] getAllVisibleProperties() {
        return properties;
    }
    /** The selected columns as the query keeps them. */
    protected List<Column> validateColumns( List<Column> columns ) {
        return columns;
    }
    private boolean isStringNil( String str ) {
        return ( null == str || str.isEmpty() );
    }
    /**
     * A null or empty name is never treated as an existing alias.
     */
    private boolean existsAlias( String alias ) {
        return isStringNil( alias ) ? false : aliases.containsKey( alias );
    }
    /**
     * Throws only when the alias is neither in the reserved property names nor a valid XML NCName.
     */
    protected void validateAliasInner( String alias ) {
        if ( !INSTANCE_PROPERTY_RESERVED_NAMES.contains( alias ) && !DataValue.XMLChar.isValidNCName( alias ) ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_ALIAS_NAME, alias );
        }
    }
    private String generateAlias() {
        return ( ALIAS_PREFIX + aliasCounter++ );
    }
    /**
     * Splits the name into its property path parts with Lex and stores them at the given position.
     */
    private void recordAliasDotNotation( Integer nextIndex, String field ) {
        List<String> props = Lex.getProperties( field );
        aliasDotNotation[nextIndex] = props.toArray( new String[props.size()] );
    }
    /**
     * Assigns an alias to a field and records it at position aliases.size(). Without an alias, the
     * field itself is tried. For example, a second column on field "name" gets a generated alias
     * such as "alias_0".
     */
    private String validateAlias( String alias, String field ) {
        // A blank field gets no position; field validation afterwards rejects it.
        if ( isStringNil( field ) ) {
            return alias;
        }
        Integer nextIndex = aliases.size();
        if ( isStringNil( alias ) ) {
            alias = field;
            // The field used as an alias is checked against the alias naming rule too, so a field
            // path that is not a valid name fails here.
            validateAliasInner( alias );
            // Only an exact repeat triggers generation; the generated name itself is not checked
            // against existing aliases.
            if ( aliases.containsKey( alias ) ) {
                alias = generateAlias();
            }
            // For a generated alias, the dot notation comes from the field rather than from the
            // alias name.
            recordAliasDotNotation( nextIndex, field );
            aliases.put( alias, nextIndex );
        } else {
            validateAliasInner( alias );
            Integer idx = null;
            // put returns the earlier position when the alias was already present; the error then
            // names both the earlier field and the current one.
            if ( null != ( idx = aliases.put( alias, nextIndex ) ) ) {
                throw new AppianRuntimeException( QUERY_RECORD_ALIAS_NOT_UNIQUE, alias, Arrays.toString( new String[] { fields[idx], field } ) );
            }
            recordAliasDotNotation( nextIndex, alias );
        }
        // Written on both branches, so an alias position always has its source field recorded.
        fields[nextIndex] = field;
        return alias;
    }
    /**
     * Linear search over top-level properties only; returns null for an unknown name.
     */
    private Type getVariableType( String varName ) {
        for ( int i = 0, length = properties.length; i < length; i++ ) {
            if ( varName.equals( properties[i].getName() ) ) {
                return properties[i].getType();
            }
        }
        return null;
    }
    /**
     * Selection keeps complex field types; the null complex-type code is never used because that
     * check is disabled.
     */
    private void validateFieldDefinitionWithComplexTypeSupportForSelection( String alias, String expr ) {
        this.validateFieldDefinitionInner( alias, false, expr, QUERY_RECORD_NULL_OR_EMPTY_EXPRESSION, null, QUERY_RECORD_INVALID_INDEXING_MULTIPLE, null );
    }
    /**
     * Sort fields must end in a simple type; both complex and indexing errors use the caller's
     * code.
     */
    private void validateFieldDefinitionForSortInfo( String alias, String expr, ErrorCode complexTypeErrorCode ) {
        this.validateFieldDefinitionInner( alias, true, expr, QUERY_RECORD_SORTING_BLANK_FIELD, complexTypeErrorCode, complexTypeErrorCode, null );
    }
    private Type validateFieldDefinitionForGrouping( String alias, String expr, ErrorCode complexTypeErrorCode ) {
        return this.validateFieldDefinitionInner( alias, true, expr, QUERY_RECORD_NULL_OR_EMPTY_EXPRESSION, complexTypeErrorCode, complexTypeErrorCode, null );
    }
    private void validateFieldDefinitionForAggregation( String alias, String expr, ErrorCode complexTypeErrorCode, AggregationFunction af ) {
        this.validateFieldDefinitionInner( alias, true, expr, QUERY_RECORD_NULL_OR_EMPTY_EXPRESSION, complexTypeErrorCode, complexTypeErrorCode, af );
    }
    /**
     * Validates an already discovered chain against the sort rules; the checked type exception is
     * wrapped as a runtime error.
     */
    protected void validateFieldDefinitionWithIdChainForSorting( IdChain idChain ) {
        try {
            this.validateFieldDefinitionWithIdChain( null, true, idChain, QUERY_RECORD_INVALID_OPERATION_SORTING, QUERY_RECORD_INVALID_OPERATION_SORTING, null );
        } catch ( InvalidTypeException e ) {
            throw new AppianRuntimeException( e );
        }
    }
    /**
     * Public entry for filters: the field must resolve to a simple type, and no alias slot is
     * touched.
     */
    public Type validateFieldDefinitionForFilter( String field ) {
        return this.validateFieldDefinitionInner( null, true, field, QUERY_RECORD_FILTER_BLANK_FIELD_NAME, QUERY_RECORD_FILTER_INVALID_FIELD_TYPE,
            QUERY_RECORD_FILTER_INVALID_FIELD_TYPE, null );
    }
    /**
     * Shared path for field expressions: discovers the single record variable chain in expr,
     * stores it at the alias's position when an alias is given, then walks its type path.
     */
    protected Type validateFieldDefinitionInner( String alias, boolean disallowComplexFieldType, String expr, ErrorCode nullFieldErrorCode,
            ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode, AggregationFunction af ) {
        if ( isStringNil( expr ) ) {
            throw new AppianRuntimeException( nullFieldErrorCode );
        }
        try {
            // Discovery resolves names in expr against definedIds in the record field domain.
            DiscoveryBindings discoveryBindings = Discovery.discover( sc, DEFAULT_DOMAIN, definedIds, expr );
            Set<IdChain> idChains = discoveryBindings.getIdChains();
            // An expression that refers to no variable, or to more than one, is rejected; a field
            // path is expected to yield exactly one chain.
            if ( idChains.size() != 1 ) {
                throw new AppianRuntimeException( ErrorCode.EXPRESSION_INVALID, expr, "Unexpected count of record variables" );
            }
            IdChain idChain = idChains.iterator().next();
            // Requires the alias to have been put into aliases already; callers always call
            // validateAlias first.
            if ( !isStringNil( alias ) ) {
                Integer idx = aliases.get( alias );
                columnsIdChains[idx] = idChain;
            }
            return this.validateFieldDefinitionWithIdChain( alias, disallowComplexFieldType, idChain, complexTypeErrorCode, indexOnMultipleErrorCode, af );
        } catch ( AppianRuntimeException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new AppianRuntimeException( ErrorCode.EXPRESSION_INVALID, expr, e.getMessage() );
        }
    }
    /**
     * The first id must name a top-level property; the remaining ids are resolved step by step
     * through nested record types.
     */
    protected Type validateFieldDefinitionWithIdChain( String alias, boolean disallowComplexFieldType, IdChain idChain, ErrorCode complexTypeErrorCode,
            ErrorCode indexOnMultipleErrorCode, AggregationFunction af ) throws InvalidTypeException {
        Id[] chain = idChain.getChain();
        int length = chain.length;
        // An empty chain skips all checks and returns a null type.
        if ( 0 == length ) {
            return null;
        }
        // The original key is used, so the lookup matches the property name as written.
        String var = chain[0].getOriginalKey();
        Type type = getVariableType( var );
        if ( null == type ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_FIELD, idChain.getVariableName() );
        }
        // drop(1, chain) passes the ids after the root on as the remaining path.
        return this.validateDependenciesInner( alias, disallowComplexFieldType, af, type, complexTypeErrorCode, indexOnMultipleErrorCode,
            drop( 1, chain ), idChain );
    }
    /**
     * Recursive walk: each step moves into one instance property of a record type. For example,
     * with root property "customer" of a record type holding "name" of a text type, the path
     * [name] resolves to text and, with an empty rest, returns it.
     */
    private Type validateDependenciesInner( String alias, boolean disallowComplexFieldType, AggregationFunction af, Type currentType,
            ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode, Id[] dotNotation, IdChain chain ) throws InvalidTypeException {
        int length = dotNotation.length;
        if ( 0 == length ) {
            // The end-of-path checks run only when complex types are disallowed, so aggregation
            // functions are checked only on that route.
            if ( disallowComplexFieldType ) {
                if ( currentType.isRecordType() || currentType.isListType() ) {
                    throw new AppianRuntimeException( complexTypeErrorCode, chain.getVariableName() );
                } else if ( null != af ) {
                    this.validateAggregationFunction( af, currentType, chain, alias );
                }
            }
            return currentType;
        }
        Id nextId = dotNotation[0];
        String oName = nextId.getOriginalKey();
        // Only record types can be stepped into; an unknown property name gives an invalid-field
        // error.
        if ( currentType.isRecordType() ) {
            int idx = currentType.getInstancePropertyIndex( oName );
            if ( -1 == idx ) {
                throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_FIELD, chain.getVariableName() );
            }
            PropertyDescriptor pd = currentType.getInstanceProperties()[idx];
            Id[] drop = drop( 1, dotNotation );
            return this.validateDependenciesInner( alias, disallowComplexFieldType, af, pd.getType(), complexTypeErrorCode, indexOnMultipleErrorCode, drop,
                chain );
        } else if ( currentType.isListType() ) {
            throw new AppianRuntimeException( indexOnMultipleErrorCode, chain.getVariableName(), oName );
        } else {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_INVALID_FIELD, chain.getVariableName() );
        }
    }
    /**
     * A null criteria passes through as null.
     */
    private void validateCriteria( Builder builder, Criteria criteria ) {
        builder.criteria( validateCriteriaInner( criteria ) );
    }
    /**
     * Recursive dispatch: logical expressions validate each child, and filters validate their
     * field, operator and value. Any other criteria type is an argument error with no error code.
     */
    protected Criteria validateCriteriaInner( Criteria criteria ) {
        if ( null == criteria ) {
            return null;
        } else if ( criteria instanceof LogicalExpression ) {
            return validateLogicalExpression( (LogicalExpression) criteria );
        } else if ( criteria instanceof Filter ) {
            return validateFilter( (Filter) criteria );
        }
        throw new IllegalArgumentException( "Invalid criteria type: " + criteria.getClass().getName() + ", criteria=" + criteria );
    }
    /**
     * AND is the only logical operator accepted.
     */
    private final static LogicalOperator[] VALID_LE_OPS = { AND };
    private Criteria validateLogicalExpression( LogicalExpression logicalExpression ) {
        LogicalOperator operator = logicalExpression.getOperator();
        if ( operator == null || !in( operator, VALID_LE_OPS ) ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_INVALID_OPERATOR, Arrays.toString( VALID_LE_OPS ) );
        }
        List<Criteria> conditions = logicalExpression.getConditions();
        // An AND with no conditions is rejected rather than treated as always true.
        if ( null == conditions || conditions.isEmpty() ) {
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_MISSING_CRITERIA );
        }
        List<Criteria> criterias = Lists.newArrayListWithCapacity( conditions.size() );
        // Children are validated depth first and rebuilt in the same order.
        for ( Criteria currentCriteria : conditions ) {
            criterias.add( validateCriteriaInner( currentCriteria ) );
        }
        return TypedValueBuilder.LogicalOp.operation( operator, criterias );
    }
    /**
     * Checks a filter's field, operator and value types, then rebuilds it with a literal value.
     */
    private Criteria validateFilter( Filter filterToValidate ) {
        String field = filterToValidate.getField();
        Type fieldType;
        try {
            fieldType = validateFieldDefinitionForFilter( field );
        } catch ( AppianRuntimeException e ) {
            // When the field is not a record field but matches a column alias, a clearer error
            // states that aliases cannot be filtered on.
            if ( ErrorCode.QUERY_RECORD_INVALID_FIELD == e.getErrorCode() && existsAlias( field ) ) {
                throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_FILTER_ALIAS_NOT_ALLOWED );
            }
            throw e;
        }
        FilterOperator operator = filterToValidate.getOperator();
        if ( operator == null ) {
            String validOps = Arrays.toString( FilterOperator.values() );
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, field, validOps );
        }
        Filter filterResult = filterToValidate;
        // A literal value takes priority; the value expression is evaluated only when no literal
        // is given.
        TypedValue value = (TypedValue) filterToValidate.getValue();
        // If both are absent, or the expression is blank, value stays null and the operator's
        // handler decides whether that is allowed.
        if ( null == value ) {
            value = evaluateValueExpression( filterToValidate.getValueExpression() );
        }
        validateFilterOperationDataTypes( field, fieldType, operator, value );
        // The rebuilt filter always holds a literal, so an evaluated expression is fixed at
        // validation time.
        filterResult = TypedValueBuilder.FilterOpLiteral.filter( filterToValidate.getField(), operator, value );
        return filterResult;
    }
    /**
     * The handler chosen for the operator checks whether the field type and value fit that
     * operator.
     */
    @VisibleForTesting
    void validateFilterOperationDataTypes( String fieldDotNotation, Type leftType, FilterOperator op, TypedValue value )
            throws AppianRuntimeException {
        FilterHandler filterHandler = FilterHandler.getFilterHandler( op );
        filterHandler.validateOperation( fieldDotNotation, leftType, value );
    }
    /**
     * One script engine shared across all instances; each evaluation gets a fresh context built
     * from the service context.
     */
    private static AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();
    @VisibleForTesting
    TypedValue evaluateValueExpression( String valueExpression ) {
        // A blank expression yields null instead of an evaluation error.
        if ( isStringNil( valueExpression ) ) {
            return null;
        }
        try {
            AppianScriptContext scriptContext = new AppianScriptContext( sc );
            Value<?> value = appianScriptEngine.eval( valueExpression, scriptContext );
            TypedValue expressionResult = API.valueToTypedValue( value );
            return expressionResult;
        } catch ( Exception e ) {
            // Any evaluation or conversion failure is reported as an invalid filter expression,
            // keeping only its message.
            throw new AppianRuntimeException( ErrorCode.QUERY_RECORD_FILTER_INVALID_EXPRESSION, e.getMessage() );
        }
    }
}
