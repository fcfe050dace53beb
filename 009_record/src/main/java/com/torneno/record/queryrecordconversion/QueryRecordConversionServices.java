/*
 * Holds the services that query conversion draws on; they are handed in once through the
 * constructor and read back through getters. NestedCustomFieldEvaluator and QueryRecordExprTree
 * fetch the tree converter, the service context provider and the relationship service from here.
 * Every node that QueryRecordExprTree.copy creates by reflection is given this same instance.
 * Field security is the only service not stored directly: its getter goes to a factory.
 */
package com.torneno.record.queryrecordconversion;

import com.torneno.common.query.QueryValueCdtToBeanConverter;
import com.torneno.record.query.AdsRelatedPropertyBuilder;
import com.torneno.record.query.QueryAggregationFilterFieldConverter;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityService;
import com.torneno.record.recordfieldsecurity.service.FieldSecurityServiceFactory;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * A container for the various services and utilities needed when converting the
 * Query CDT nodes into a QueryFunction tree.
 */
public class QueryRecordConversionServices {
    private final AdsRelatedRecordService adsRelatedRecordService;
    /**
     * getRelationshipInfoPathOrThrowIfInvalidField uses this to resolve a field's relationship
     * path against the base record type.
     */
    private final RecordRelationshipService recordRelationshipService;
    private final QueryAggregationFilterFieldConverter queryAggregationFilterFieldConverter;
    private final FieldSecurityServiceFactory fieldSecurityServiceFactory;
    private final QueryValueCdtToBeanConverter queryValueCdtToBeanConverter;
    /**
     * The one-argument evaluateCustomField reads this provider. It calls get() once per evaluation
     * to put a service context into the script context.
     */
    private final ServiceContextProvider serviceContextProvider;
    /**
     * NestedCustomFieldEvaluator uses this converter to turn an evaluated custom field into a
     * nested function call. Nested custom fields therefore recurse through this one instance and
     * its nesting checks.
     */
    private final QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter;
    private final AdsRelatedPropertyBuilder adsRelatedPropertyBuilder;

    /**
     * The argument order differs from the field order: the factory comes second and the
     * relationship service third. Callers must follow this signature, not the field list.
     */
    public QueryRecordConversionServices(AdsRelatedRecordService adsRelatedRecordService,
                                         FieldSecurityServiceFactory fieldSecurityServiceFactory,
                                         RecordRelationshipService recordRelationshipService,
                                         QueryAggregationFilterFieldConverter queryAggregationFilterFieldConverter,
                                         QueryValueCdtToBeanConverter queryValueCdtToBeanConverter,
                                         ServiceContextProvider serviceContextProvider,
                                         QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter,
                                         AdsRelatedPropertyBuilder adsRelatedPropertyBuilder) {
        this.adsRelatedRecordService = adsRelatedRecordService;
        this.fieldSecurityServiceFactory = fieldSecurityServiceFactory;
        this.recordRelationshipService = recordRelationshipService;
        this.queryAggregationFilterFieldConverter = queryAggregationFilterFieldConverter;
        this.queryValueCdtToBeanConverter = queryValueCdtToBeanConverter;
        this.serviceContextProvider = serviceContextProvider;
        this.queryCDTToQueryRecordExprTreeConverter = queryCDTToQueryRecordExprTreeConverter;
        this.adsRelatedPropertyBuilder = adsRelatedPropertyBuilder;
    }

    public AdsRelatedRecordService getAdsRelatedRecordService() {
        return adsRelatedRecordService;
    }

    public RecordRelationshipService getRecordRelationshipService() {
        return recordRelationshipService;
    }

    public QueryAggregationFilterFieldConverter getQueryAggregationFilterFieldConverter() {
        return queryAggregationFilterFieldConverter;
    }

    public QueryValueCdtToBeanConverter getQueryValueCdtToBeanConverter() {
        return queryValueCdtToBeanConverter;
    }

    public ServiceContextProvider getServiceContextProvider() {
        return serviceContextProvider;
    }

    public QueryCDTToQueryRecordExprTreeConverter getQueryCDTToQueryRecordExprTreeConverter() {
        return queryCDTToQueryRecordExprTreeConverter;
    }

    /**
     * The factory is asked on each call for a service built with the data steward privilege
     * checker, instead of one stored service being returned.
     */
    public FieldSecurityService getRecordFieldSecurityService() {
        return fieldSecurityServiceFactory.getWithDataStewardPrivilegeChecker();
    }

    public AdsRelatedPropertyBuilder getAdsRelatedPropertyBuilder() {
        return adsRelatedPropertyBuilder;
    }
}
