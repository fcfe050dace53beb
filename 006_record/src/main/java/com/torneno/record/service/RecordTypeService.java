package com.torneno.record.service;

import com.torneno.common.service.EntityService;
import com.torneno.core.design.HasDatatypeColumn;
import com.torneno.core.design.UsesLatestVersionOfRulesAndDatatypes;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeDescriptor;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.refs.RecordTypeRef;

import java.util.List;
import java.util.Map;

/**
 * Services on {@link RecordType}s.
 */
public interface RecordTypeService extends EntityService<RecordType, Long>, AppianObjectEntityService,
        UsesLatestVersionOfRulesAndDatatypes<RecordTypeServiceImpl.RecordTypeSummaryWithView<?>>,
        HasDatatypeColumn {

    /**
     * Convenience method to retrieve uuids for specified ids
     * 
     * @param ids
     * @return key: id value: uuid
     */
    public Map<Long, String> getRecordTypeUuidsFromIds(Long... ids);

    /**
     * @param uuids
     * @return key: uuid value: id
     */
    public Map<String, Long> getIdsFromUuids(String... uuids);

    /**
     * Returns the record type for a given uuid.
     */
    public RecordType get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Retrieves record type for uuid, using outgoing view to pull in specified
     * n-to-m relationships specified by the view
     */
    public <T extends RecordTypeSummary> T get(String uuid, RecordTypeDao.View<T> view) throws InsufficientPrivilegesException,ObjectNotFoundException;
    
    /**
     * Retrieves record type for id, using outgoing view to pull in additional n-to-m relationships specified by the view
     */
    public <T extends RecordTypeSummary> T get(Long id, RecordTypeDao.View<T> view) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * See {@link #get(Long, RecordTypeDao.View)} for additional info
     */
    public RecordTypeWithDefaultFilters getWithDefaultFilters(final Long id) throws ObjectNotFoundException, InsufficientPrivilegesException;

    /**
     * Looks up a record type by its url stub. The variants below take the same stub and differ in
     * the type they return, which names the related data the caller can read. All of them may
     * throw ObjectNotFoundException or InsufficientPrivilegesException.
     */
    public RecordType findByUrlStub(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Returns only the summary type, for callers that need none of the related collections.
     */
    public RecordTypeSummary findByUrlStubSummaryOnly(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Same lookup by url stub, with the result typed to expose the record type's default filters.
     */
    public RecordTypeWithDefaultFilters findByUrlStubWithDefaultFilters(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Retrieves record type by UrlStub together with its facets.
     */
    public RecordTypeWithFacets findByUrlStubWithFacets(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Retrieves record type by UrlStub together with its visible facets.
     */
    public RecordTypeWithFacets findByUrlStubWithVisibleFacets(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;

    /**
     * Same lookup by url stub, with the result typed to expose the detail view configs.
     */
    public RecordTypeWithDetailViewCfgs findByUrlStubWithDetailViewCfgs(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException;
    
    /**
     * Same lookup by url stub, typed to expose both related actions and detail view configs. The
     * variant below that also takes a dashboard url stub serves callers that need one dashboard's
     * actions.
     */
    public RecordTypeWithRelatedActionsAndDetailViewCfgs findByUrlStubWithRelatedActionAndDetailViewCfgs(String urlStub)
            throws InsufficientPrivilegesException, ObjectNotFoundException;
    
    /**
     * Returns a record type fully fetched with related actions and detail view cfgs
     * 
     * @param recordTypeUrlStub
     * @param dashboardUrlStub may be null
     */
    public RecordTypeWithRelatedActionsAndDetailViewCfgs findByRecordAndDashboardUrlStubWithRelatedActionAndDetailViewCfgs(
            final String recordTypeUrlStub, final String dashboardUrlStub)
            throws InsufficientPrivilegesException, ObjectNotFoundException;
    
    /**
     * Returns a lightweight fetch of all record types.
     * 
     * @return lightweight fetch of RecordTypeList
     */
    public RecordType.RecordTypeList getAllRecordTypesSkinny();
    
    /**
     * Returns all non system Record Types.
     * 
     * @return The list of non-system record types.
     */
    public List<RecordTypeSummary> getAllNonSystemRecordTypes();
    

    /**
     * Search RecordTypes for a given query string. The number of results
     * returned is limited to maxResults.
     */
    public List<RecordTypeDescriptor> suggest(String query, int maxResults);

    /**
     *  Retrieve statistics about created record types
     */
    public RecordTypeStats getRecordTypeStats();
    
    /**
     * @param recordTypeDataTemplate
     * @return id of created entity
     */
    public Long create(RecordTypeTemplate recordTypeDataTemplate) throws InsufficientPrivilegesException;

    /**
     * Unlike create, which returns the id of the new entity, update hands back a
     * RecordTypeTemplate. Both may throw InsufficientPrivilegesException.
     */
    public RecordTypeTemplate update(RecordTypeTemplate recordTypeTemplate) throws InsufficientPrivilegesException;

    // RESOLVERS
    
    /**
     * Resolves a type whose primary key is a uuid but represents a generic value as a whole
     */
    public RecordTypeRef resolveRecordTypeRef(RecordTypeRef typeRef) throws AppianException;

}
