package com.torneno.record.service;

import com.torneno.common.logging.DeleteLogger;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Filter;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.service.EntityServiceTxImpl;
import com.torneno.core.Expression;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.Type;
import com.torneno.rdbms.common.StringsSerializer;
import com.torneno.record.common.RecordsUsageAuditLogger;
import com.torneno.record.data.RecordTypeFieldEvaluatorFactory;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeDescriptor;
import com.torneno.record.domain.RecordTypeFieldEvaluator;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.transaction.annotation.Transactional;

public class RecordTypeServiceImpl extends EntityServiceTxImpl<RecordType, RecordTypeDao, Long> implements RecordTypeService {

  private static final Logger LOG = Logger.getLogger(RecordTypeServiceImpl.class);
  private static final Class<?> FEATURE_CONTEXT_CLASS = RecordTypeServiceImpl.class;
  @VisibleForTesting
  static final int MAX_TYPES_TO_DISPLAY = 100;

  private static final String DEFAULT_SORT_FIELD_NAME = "pluralName";

  /**
   * These property names are left out when building the skinny copies in getAllRecordTypesSkinny.
   */
  private final static String[] JOIN_PROPERTIES = {"fieldCfgs", "detailViewCfgs", "defaultFilters", "relatedActionCfgs", "roleMap"};
  
  private final RecordTypeValidator recordTypeValidator;
  private final RecordTypeFieldEvaluatorFactory rtfef;
	  
  public RecordTypeServiceImpl(RecordTypeDao recordTypeDao, RecordTypeValidator recordTypeValidator, RecordTypeFieldEvaluatorFactory rtfef) {
    super(recordTypeDao);
    this.recordTypeValidator = recordTypeValidator;
    this.rtfef = rtfef;
  }

  @Override
  protected Long getTypeId(RecordType obj) {
    // Every record type reports the same type ID, whatever the object.
    return AppianTypeLong.RECORD_TYPE_ID;
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  public Map<Long, String> getRecordTypeUuidsFromIds(Long... recordTypeIds) {
    return getDao().getUuidsFromIds(recordTypeIds);
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  public Map<String, Long> getIdsFromUuids(String... recordTypeUuids) {
    return getDao().getIdsFromUuids(recordTypeUuids);
  }

  /**
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source. So, it should only be used when you know the user is
   * in the primary data source.
   */
  
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Deprecated
  public RecordType get(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return get(id, View.Full);
  }

  /**
   * Fetch a list of record types based on a set of Ids, transforming and
   * evaluating them for the summary view.
   *
   * @param ids the record type IDs
   * @return the record types
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public List<RecordType> get(Set<Long> ids) {
    // Each type is converted and evaluated with the Summary view, whatever detail super.get
    // loaded.
    List<RecordType> recordTypes = super.get(ids);
    for (RecordType rt: recordTypes) {
      toLatestVersionForRead(new RecordTypeSummaryWithView<RecordTypeSummary>(rt, View.Summary));
      evaluateAndSaveFieldsForView(rt, View.Summary);
    }
    return recordTypes;
  }

  /**
   * Retrieve a record type based on given view
   *
   * @param id the record type's ID
   * @param view the slice of record type properties desired
   * @return the given record type
   * @throws ObjectNotFoundException if no record type exists
   * @throws InsufficientPrivilegesException if the current has insufficient privileges
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public <T extends RecordTypeSummary> T get(Long id, View<T> view) throws ObjectNotFoundException,
      InsufficientPrivilegesException {
    // Steps run in this order: existence check, privilege check, externalize, conversion to the
    // read form, then evaluation. Evaluation therefore sees the converted expressions.
    RecordType rt = validateExists(getDao().getRecordType(id, view), id);
    ensureSufficientPrivilegesForItem(rt, requiredRoleFor(Action.get));
    externalize(rt);
    toLatestVersionForRead(new RecordTypeSummaryWithView<T>((T) rt, view));
    evaluateAndSaveFieldsForView(rt, view);

    @SuppressWarnings("unchecked")
    T tRecordType = (T) rt;
    return tRecordType;
  }

  /**
   * Retrieve a record type by ID without checking privileges.
   *
   * @param id the record type's ID
   * @param view the slice of record type properties desired
   * @return the given record type, or absent if no record type exists
   * @throws InsufficientPrivilegesException if the current has insufficient privileges
   */
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  private <T extends RecordTypeSummary> Optional<RecordType> getUnsafe(Long id, View<T> view) throws InsufficientPrivilegesException {
    // No privilege check is made here. Callers must only use the result for internal checks. An
    // absent value means the DAO found no row.
    RecordType rt = getDao().getRecordType(id, view);
    if (rt != null) {
      externalize(rt);
      toLatestVersionForRead(new RecordTypeSummaryWithView<T>((T) rt, view));
      evaluateAndSaveFieldsForView(rt, view);
    }
    return Optional.fromNullable(rt);
  }

  /**
   * Evaluate default filters and/or facets of the record type if the view specifies to do so.
   * @param recordType
   * @param view that specifies which members to store including if evaluation should happen after db retrieval
   */
  private void evaluateAndSaveFieldsForView(RecordType recordType, View view) {
    // Nothing is evaluated unless the view asks for it. Default filters and facets are evaluated
    // independently, each only if its part was loaded.
    if (view.shouldEvaluateExpressions()) {
      RecordTypeFieldEvaluator rtfe = rtfef.get();
      if (view.loadDefaultFilters()) {
        rtfe.evaluateDefaultFilters(recordType);
      }
      if (view.loadFieldCfgs()) {
        rtfe.evaluateFacets(recordType);
      }
    }
  }
  
  /**
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source. So, it should only be used when you know the user is
   * in the primary data source.
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Deprecated
  public RecordType get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return get(uuid, View.Full);
  }
  
  /**
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source. So, it should only be used when you know the user is
   * in the primary data source.
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public <T extends RecordTypeSummary> T get(String uuid, View<T> view) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    // Same sequence as the ID-based lookup. A missing type and a forbidden type go through the
    // same existence and privilege steps.
    RecordType rt = validateExists(getDao().getRecordType(uuid, view), uuid);
    ensureSufficientPrivilegesForItem(rt, requiredRoleFor(Action.get));
    externalize(rt);
    toLatestVersionForRead(new RecordTypeSummaryWithView<T>((T) rt, view));
    evaluateAndSaveFieldsForView(rt, view);
    
    @SuppressWarnings("unchecked")
    T tRecordType = (T) rt;
    return tRecordType;
  }

  /**
   * Retrieve a record type, with default filters configurations and evaluated defaults, by primary key.
   *
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source. So, it should only be used when you know the user is
   * in the primary data source.
   *
   * @param id the record type's ID
   * @return the given record type
   * @throws ObjectNotFoundException if no record type exists
   * @throws InsufficientPrivilegesException if the current has insufficient privileges
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithDefaultFilters getWithDefaultFilters(Long id) throws ObjectNotFoundException,
      InsufficientPrivilegesException {
    return get(id, View.WithDefaultFilters);
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public Long create(RecordTypeTemplate rtt) throws InsufficientPrivilegesException {
    // The template must actually be a RecordType, or this cast throws ClassCastException.
    return create((RecordType)rtt);
  }
  
  /**
   * Create a record type.
   * 
   * creates a full record type
   * 
   * @param recordType the record type's information
   * @return the ID
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Deprecated
  public Long create(RecordType recordType) {
    // Validation runs on the caller's expressions before they are converted for storage.
    recordTypeValidator.validateRecordTypeOnCreate(recordType);
    toLatestVersionForWrite(new RecordTypeSummaryWithView<RecordType>(recordType, View.Full));
    return super.create(recordType);
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeTemplate update(RecordTypeTemplate rtt) throws InsufficientPrivilegesException {
    // The template must actually be a RecordType, or this cast throws ClassCastException.
    return update((RecordType) rtt);
  }
 
  /**
   * Creates and updates a full record type
   * @param recordType the record type's information
   * @return the given record type
   * @throws InsufficientPrivilegesException if the current has insufficient privileges
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Deprecated
  public RecordType update(RecordType recordType) throws InsufficientPrivilegesException {

    // The previous state is loaded without a privilege check and only to choose the validation. An
    // existing type is validated as an update; an unknown ID is validated as a create.
    Optional<RecordType> oldRecordTypeOption = getUnsafe(recordType.getId(), View.Summary);
    if (oldRecordTypeOption.isPresent()) {
      recordTypeValidator.validateRecordTypeOnUpdate(oldRecordTypeOption.get(), recordType);
    }
    else {
      recordTypeValidator.validateRecordTypeOnCreate(recordType);
    }

    // A missing UUID is filled from the stored row. If no row exists for the ID, the UUID stays
    // null.
    if (recordType.getUuid() == null) {
      RecordType existingObject = getDao().get(recordType.getId());
      if (existingObject != null) {
        recordType.setUuid(existingObject.getUuid());
      }
    }

    // Expressions are converted for storage only after validation, and with View.Full, so every
    // nested expression is converted before super.update persists it.
    toLatestVersionForWrite(new RecordTypeSummaryWithView<RecordType>(recordType, View.Full));
    return super.update(recordType);
  }

  @Override
  @Transactional
  public RecordTypeRef resolveRecordTypeRef(RecordTypeRef recordTypeRef) throws AppianException {
    // if the record type ref contains a valid id, then we are good and can return the original record type ref
    if (recordTypeRef.getId() != null && recordTypeRef.getId() >= 0) {
      return recordTypeRef;
    }

    // (else) if the record type ref contains an uuid instead of a valid id, then we try to resolve
    String uuid = recordTypeRef.getUuid();
    if (!Strings.isNullOrEmpty(uuid)) {
      Map<String, Long> uuidToIdMap = getIdsFromUuids(uuid);
      if (uuidToIdMap.containsKey(uuid)) {
        return new RecordTypeRefImpl(uuidToIdMap.get(uuid), uuid);
      }
      // An unknown UUID reports the combined not-found/insufficient-privileges code, so the caller
      // cannot tell which case applies.
      throw new AppianException(ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES, "(uuid: " + uuid + ")");
    }

    // neither id nor uuid are present, so we can return the original record type ref
    return recordTypeRef;
  }

  private final Predicate<RecordType> visibleNonSystemFunction = new Predicate<RecordType>(){
    @Override
    public boolean apply(RecordType rt) {
      boolean isPublic = rt.isPublic();
      boolean isSysAdmin = scp.get().isSysAdmin();
      Function<RecordType,Boolean> inViewerRoleFunction = inRequiredRoleFunction(requiredRoleFor(Action.get));
      boolean inViewerRole = inViewerRoleFunction.apply(rt);
      boolean isSystem = rt.getIsSystem();
      // System record types are excluded even for system administrators. A non-system type is kept
      // if it is public, if the user holds the viewer role, or if the user is a system
      // administrator.
      return (isPublic || inViewerRole || isSysAdmin) && !isSystem;
      }
  };

  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public List<RecordTypeSummary> getAllNonSystemRecordTypes() {
    // Filtering is done in memory over every type from the DAO. Unlike the single-type reads, no
    // expression evaluation is done here.
    List<RecordType> all = getDao().getAllWithContext();
    List<RecordType> filtered = Lists.newArrayList(Iterables.filter(all, visibleNonSystemFunction));
    for (RecordType rt: filtered) {
      externalize(rt);
      toLatestVersionForRead(new RecordTypeSummaryWithView<RecordTypeSummary>(rt, View.Summary));
    }
    return (List) filtered;
  }


  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public List<RecordTypeDescriptor> suggest(String query, int maxResults) {
    final Role requiredRole = requiredRoleFor(Action.get);
    return getDao().suggest(query, maxResults, requiredRole); 
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordType.RecordTypeList getAllRecordTypesSkinny() {
    FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getAllRecordTypesSkinny");
    try {
      // Only the first page is returned: at most 100 types, sorted ascending by pluralName. Any
      // further types are not returned.
      final PagingInfo pi = new PagingInfo(0, MAX_TYPES_TO_DISPLAY, SortInfo.asc(DEFAULT_SORT_FIELD_NAME));
      List<RecordType> rds = getDao().getAllWithContext(requiredRoleFor(Action.get),  RecordType.ALL_ROLES, pi);
      List<RecordType> result = new ArrayList<RecordType>();
      for (RecordType rd : rds) {
        RecordType skinny = new RecordType();
        // The copy leaves out the joined collections named in JOIN_PROPERTIES. It is a new object,
        // so the expression conversion below changes the copy and not the loaded entity.
        BeanUtils.copyProperties(rd, skinny, JOIN_PROPERTIES);
        toLatestVersionForRead(new RecordTypeSummaryWithView<RecordType>(skinny, View.Full));
        result.add(skinny);
      }
      // Usage is audited only when the listing succeeds.
      RecordsUsageAuditLogger.logViewRecordTypesUsage();
      return new RecordType.RecordTypeList(result);
    } finally {
      // This always pairs with beginMethod, even when an exception is thrown.
      FeatureContext.endMethod();
    }
  }
  
  /**
   * Find a record type using its URL stub.
   * Does not look up the record type in the primary data source, so this method
   * should only be used when you know that the user is in the primary data source.
   */

  
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Deprecated
  public RecordType findByUrlStub(String urlStub) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.Full);
  }

  /**
   * Find a record type using its URL stub. 
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary datas source, so it should only be used when you know that the user
   * is in the primary data source.
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithFacets findByUrlStubWithFacets(String urlStub) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.WithFieldConfigs);
  }

  /**
   * Find a record type using its URL stub, only returning the visible facets.
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source, so it should only be used when you know that the user
   * is in the primary data source.
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithFacets findByUrlStubWithVisibleFacets(String urlStub) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    RecordTypeWithFacets rt = findRecordTypeByUrlStub(urlStub, View.WithFieldConfigs);
    // The facet list is replaced by the visible facets only after evaluation has run in
    // findRecordTypeByUrlStub.
    rt.setFacets(rt.getVisibleFacets());
    return rt;
  }

  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithDetailViewCfgs findByUrlStubWithDetailViewCfgs(String urlStub) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.WithDetailViewConfigs);
  }
  
  /** {@inheritDoc} */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithRelatedActionsAndDetailViewCfgs findByUrlStubWithRelatedActionAndDetailViewCfgs(String urlStub) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.WithRelatedActionConfigsAndDetailViewCfgs);
  }
  
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeSummary findByUrlStubSummaryOnly(String urlStub) throws InsufficientPrivilegesException,
          ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.Summary);
  }
  
  /**
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source, so it should only be used when you know that the user
   * is in the primary data source.
   *
   * @param urlStub
   *          string of the record type
   * @return the given record type
   * @throws ObjectNotFoundException
   *           if no record type exists
   * @throws InsufficientPrivilegesException
   *           if the current has insufficient privileges
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithDefaultFilters findByUrlStubWithDefaultFilters(String urlStub) throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.WithDefaultFilters);
  }

  /**
   * Gets a record type by URL stub and also a dashboard URL stub.
   * 
   * Does not look up the record type in the primary data source, but because
   * this is a read operation, it may be fetching data asynchronously from the
   * primary data source, so it should only be used when you know that the user
   * is in the primary data source.
   * 
   */
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public RecordTypeWithRelatedActionsAndDetailViewCfgs findByRecordAndDashboardUrlStubWithRelatedActionAndDetailViewCfgs(String urlStub,
      String dashboardUrlStub) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return findRecordTypeByUrlStub(urlStub, View.WithRelatedActionConfigsAndDetailViewCfgs, dashboardUrlStub);
  }

  @Override
  @Transactional
  public RecordTypeStats getRecordTypeStats() {
    return getDao().getRecordTypeStats();
  }

  protected InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object id) {
    return new InsufficientPrivilegesException(username, id, ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES_TEMP, id);
  }
  
  protected ObjectNotFoundException buildObjectNotFoundException(Object id) {
	//The same code covers "not found" and "insufficient privileges"
	//so that no information about the object is revealed when privileges are limited
    return new ObjectNotFoundException(id, ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES, id); 
  }

  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public void delete(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
	// objectName stays "" if the lookup below fails, and the delete log then records an empty
	// name.
	String objectName = "";
    // System record types are rejected before anything else, even for callers who cannot view
    // them.
    ensureNonSystemRecordType(id);
    // A failed name lookup, from missing privileges or a missing type, does not stop the delete.
    // It only leaves the logged name empty.
    try {
      objectName = get(id, View.Summary).getName();
    } catch (InsufficientPrivilegesException | ObjectNotFoundException ipe) {
      //Possible for user to delete RT when they don't have access in UI
    }
    super.delete(id);
	DeleteLogger.logInfo(id.toString(), Type.RECORD_TYPE.toString(), objectName, scp.get().getName());
  }

  private void ensureNonSystemRecordType(Long id)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // getUnsafe skips the privilege check, so the system flag is read even when the current user
    // cannot view the type. An absent type passes here and is left to the delete itself.
    Optional<RecordType> recordTypeOption = getUnsafe(id, View.Summary);
    if (recordTypeOption.isPresent() && recordTypeOption.get().getIsSystem()) {
      String userUuid = scp.get().getUserRef().getUuid();
      throw buildInsufficientPrivilegesException(userUuid, id);
    }
  }

  /**
   * create, setRoleMap and delete need the admin role. Any action not listed throws
   * IllegalArgumentException.
   */
  protected Role requiredRoleFor(Action action) {
    switch (action) {
      case create:
      case setRoleMap:
      case delete:
        return Roles.RECORD_TYPE_ADMIN;
      case update:
        return Roles.RECORD_TYPE_EDITOR;
      case getRoleMap:
        return Roles.RECORD_TYPE_AUDITOR;
      case get:
        return Roles.RECORD_TYPE_VIEWER;
      default:
        throw new IllegalArgumentException("Not supported action: " + action.name());
    }
  }

  protected LinkedHashSet<Role> getAllRoles() {
	return RecordType.ALL_ROLES;
  }

  /**
   * private method to be called by "find by URL" endpoints.
   *
   * @param urlStub
   * @param view used to specify what data is loaded from the database
   * @param dashboardUrlStub in some business cases, we only want the detailViewCfg for that related record dashboard but none of the others.
   * @param <T>
   * @return
   * @throws InsufficientPrivilegesException
   * @throws ObjectNotFoundException
   */
  private <T extends RecordTypeSummary> RecordType findRecordTypeByUrlStub(String urlStub, View<T> view, String dashboardUrlStub)
      throws InsufficientPrivilegesException,
      ObjectNotFoundException {
    RecordType rt;
    // A null dashboard stub selects the DAO lookup without dashboard filtering.
    if (dashboardUrlStub == null) {
      rt = getDao().findByUrlStub(urlStub, view);
    }
    else {
      rt = getDao().findByUrlStub(urlStub, view, dashboardUrlStub);
    }
    // Existence is checked before privileges, and the URL stub is the identifier reported when the
    // type is missing.
    rt = validateExists(rt, urlStub);
    ensureSufficientPrivilegesForItem(rt, requiredRoleFor(Action.get));
    externalize(rt);
    
    // The dashboard stub is passed on so that, for the dashboard lookup, only that dashboard's
    // related action configs are converted.
    toLatestVersionForRead(new RecordTypeSummaryWithView<T>((T) rt, view, dashboardUrlStub));
    evaluateAndSaveFieldsForView(rt, view);
    return rt;
  }
  
  /**
   * private method to be called by "find by URL" endpoints.
   * Use this method when a dashboard URL stub is not present in the call.
   *
   * @param urlStub
   * @param view used to specify what data is loaded from the database
   * @return
   * @throws InsufficientPrivilegesException
   * @throws ObjectNotFoundException
   */
  private RecordType findRecordTypeByUrlStub(String urlStub, View view)
          throws InsufficientPrivilegesException,
          ObjectNotFoundException {
    // A null dashboard stub means no dashboard filtering of related action configs.
    return findRecordTypeByUrlStub(urlStub, view, null);
  }

  @Override
  protected void checkSufficientPrivilegesForItem(RecordType item, Role requiredRole, String userUuid) throws InsufficientPrivilegesException 
  {
    // Privilege checks are skipped only when the type's security includes the PUBLIC flag and the
    // required role is the viewer role, so anyone may read a public record type. Any other role,
    // such as the editor role for update, still goes through the full role check.
    if(!RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, item.getSecurity()) || !requiredRole.equals(Roles.RECORD_TYPE_VIEWER)) 
    {
        super.checkSufficientPrivilegesForItem(item, requiredRole, userUuid);
    }
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public PropertiesSubset getColumnsById(Set<Long> recordTypeIds, PagingInfo pagingInfo, List<String> rdbmsPropertyNames) {
    // The property names are checked before IDs are mapped to UUIDs. IDs with no UUID drop out
    // without error, and getColumnsByUuid checks the names again.
    throwExceptionIfColumnsContainDT(rdbmsPropertyNames);
    Collection<String> recordTypeUuids = getRecordTypeUuidsFromIds(recordTypeIds.toArray(new Long[recordTypeIds.size()])).values();
    return getColumnsByUuid(new HashSet<String>(recordTypeUuids), pagingInfo, rdbmsPropertyNames);
  }
  
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
    throwExceptionIfColumnsContainDT(propertyNames);
    return super.getColumnsByUuid(uuids, pagingInfo, propertyNames);
  }
  
  @Override
  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  public PropertiesSubset query(Query query) {
    // The query is rejected before it reaches the base implementation if it refers to datatype
    // columns.
    throwExceptionIfQueryRefDTColumns(query);
    return super.query(query);
  }

  public ImmutableSet<String> getNonDatatypeColumns() {
    return RecordType.PROPERTIES_WHICH_CANNOT_REFERENCE_DATATYPES;
  }

  @Override
  public void toLatestVersionForRead(RecordTypeSummaryWithView<?> rtswv) {
    transformAllExpressions(rtswv, (expression) -> Expression.convertRuleUuidsToNamesAndTypesToUuids(expression));
  }

  /**
   * Order matters here. The raw expression lengths are checked first, then expressions are
   * converted to the stored form, and only then is the list view template checked against its
   * larger 65536-character limit. The template is not part of validateExpressionLengths, so this
   * later check is the only one it gets.
   */
  @Override
  public void toLatestVersionForWrite(RecordTypeSummaryWithView<?> rtswv) {
    // expressions that we persist should throw an exception if they are too long
    RecordTypeSummary recordTypeSummary = rtswv.rts;
    validateExpressionLengths(recordTypeSummary);

    // get latest version for any expressions we persist
    transformAllExpressions(rtswv, (expression) -> Expression.convertRuleNamesAndTypesToUuids(expression));

    // validate list view template after the transformation
    validateLength(recordTypeSummary.getListViewTemplateExpr(), 65536,
        new AppianRuntimeException(
            ErrorCode.LIST_VIEW_EXPR_VALIDATION_EXPR_TOO_LONG,
            65536));
  }

  private static void validateExpressionLengths(RecordTypeSummary rts) {
    // This assumes the summary is a RecordType; any other implementation fails this cast with
    // ClassCastException.
    RecordType rt = (RecordType) rts;
    // property values directly from RecordType
    validateLength(rt.getDataSrcExpr(), 4000);
    validateLength(rt.getDefaultFiltersExpr(), 4000);
    validateLength(rt.getFacetsListExpr(), 4000);

    // property values from each of the lists embedded in RecordType
    validateDefaultFilterExpressionLengths(rt);
    validateDetailViewCfgExpressionLengths(rt);
    validateFieldCfgExpressionLengths(rt);
    validateRelatedActionCfgExpressionLengths(rt);
  }

  private static void validateDefaultFilterExpressionLengths(RecordType rt) {
    List<Filter<TypedValue>> filters = rt.getDefaultFilters();
    if (filters != null) {
      for (Filter<TypedValue> filter : filters) {
        validateLength(filter.getValueExpression(), 4000);
      }
    }
  }

  private static void validateDetailViewCfgExpressionLengths(RecordType rt) {
    List<DetailViewCfg> viewCfgs = rt.getDetailViewCfgs();
    if (viewCfgs != null) {
      for (DetailViewCfg viewCfg : viewCfgs) {
        validateLength(viewCfg.getNameExpr(), 4000);
        validateLength(viewCfg.getHeaderExpr(), 4000);
        validateLength(viewCfg.getUiExpr(), 4000);
        validateLength(viewCfg.getVisibilityExpr(), 4000);

        List<RelatedActionCfg> relatedActionCfgs = viewCfg.getRelatedActionCfgs();
        for (RelatedActionCfg rac : relatedActionCfgs) {
          validateLength(rac.getContextExpr(), 4000);
          validateLength(rac.getVisibilityExpr(), 4000);
        }
      }
    }
  }

  private static void validateFieldCfgExpressionLengths(RecordType rt) {
    Set<FieldCfg> fieldCfgs = rt.getFieldCfgs();
    if (fieldCfgs != null) {
      for (FieldCfg fieldCfg : fieldCfgs) {
        validateLength(fieldCfg.getFacetExpr(), 4000);
        validateLength(fieldCfg.getFacetLabelExpr(), 4000);

        for (FacetOptionCfg option : fieldCfg.getFacetOptions()) {
          validateLength(option.getLabelExpr(), 4000);
          validateLength(option.getLowerLimitExpr(), 4000);
          validateLength(option.getUpperLimitExpr(), 4000);
          // All option values are serialized into one string and checked together. For example,
          // with 4000 as the limit, many short values can fail even though each value alone is
          // short.
          validateLength(StringsSerializer.serialize(option.getValues()), 4000);
        }
      }
    }
  }
  private static void validateRelatedActionCfgExpressionLengths(RecordType rt) {
    List<RelatedActionCfg> relatedActionCfgs = rt.getRelatedActionCfgs();
    for (RelatedActionCfg rac : relatedActionCfgs) {
      validateLength(rac.getContextExpr(), 4000);
      validateLength(rac.getVisibilityExpr(),  4000);
    }
  }

  private static void validateLength(String expression, int maxLength) {
    // The error carries both the limit and the offending expression.
    validateLength(expression, maxLength,
        new AppianRuntimeException(
            ErrorCode.EXPRESSION_VALIDATION_EXPRESSION_TOO_LONG,
            maxLength,
            expression));
  }

  private static void validateLength(String expression, int maxLength, AppianRuntimeException exceptionToThrow) {
    // Null expressions are skipped and count as valid.
    if (expression == null) {
      return;
    }
    if (expression.length() > maxLength) {
      throw exceptionToThrow;
    }
  }

  private static void transformAllExpressions(RecordTypeSummaryWithView<?> rtswv, Function<String, String> transformFxn) {
    RecordType rt = (RecordType) rtswv.rts;
    View<?> view = rtswv.view;
    // The top-level expressions are always converted, whatever the view. Nested collections are
    // converted only when the view loads them, so collections that were not loaded are left
    // untouched.
    rt.setDataSrcExpr(transformExpression(rt.getDataSrcExpr(), transformFxn));
    rt.setDefaultFiltersExpr(transformExpression(rt.getDefaultFiltersExpr(), transformFxn));
    rt.setFacetsListExpr(transformExpression(rt.getFacetsListExpr(), transformFxn));
    rt.setListViewTemplateExpr(transformExpression(rt.getListViewTemplateExpr(), transformFxn));
    rt.setTitleExpr(transformExpression(rt.getTitleExpr(), transformFxn));

    if(view.loadDefaultFilters()) {
      transformDefaultFilterExpressions(transformFxn, rt);
    }

    if(view.loadDetailViewCfgs()) {
      transformDetailViewCfgs(transformFxn, rt, view, rtswv.dashboardUrlStub);
    }

    if(view.loadFieldCfgs()) {
      transformFieldCfgs(transformFxn, rt);
    }

    if(view.loadRelatedActionCfgs()) {
      transformRelatedActionCfgs(transformFxn, rt);
    }
  }

  private static void transformDefaultFilterExpressions(Function<String, String> transformFxn, RecordType rt) {
    List<Filter<TypedValue>> filters = rt.getDefaultFilters();
    if (filters != null) {
      List<Filter<TypedValue>> transformedDefaultFilters = new ArrayList<>();
      for (Filter<TypedValue> filter : filters) {
        Filter<TypedValue> transformedFilter = TypedValueQuery.TypedValueBuilder.FilterOpExpr.filter(filter.getField(), filter.getOperator(),
            transformExpression(filter.getValueExpression(), transformFxn));
        transformedDefaultFilters.add(transformedFilter);
      }
      // The converted filters are put back into the same list object instead of replacing it, so
      // anything holding a reference to rt's default filter list sees the new entries. Each filter
      // is rebuilt from its field, its operator and the converted value expression.
      rt.getDefaultFilters().clear();
      rt.getDefaultFilters().addAll(transformedDefaultFilters);
    }
  }

  private static void transformDetailViewCfgs(Function<String, String> transformFxn, RecordType rt, View<?> view, String dashboardUrlStub) {
    List<DetailViewCfg> viewCfgs = rt.getDetailViewCfgs();
    if (viewCfgs != null) {
      for (DetailViewCfg viewCfg : viewCfgs) {
        viewCfg.setNameExpr(transformExpression(viewCfg.getNameExpr(), transformFxn));
        viewCfg.setHeaderExpr(transformExpression(viewCfg.getHeaderExpr(), transformFxn));
        viewCfg.setUiExpr(transformExpression(viewCfg.getUiExpr(), transformFxn));
        viewCfg.setVisibilityExpr(transformExpression(viewCfg.getVisibilityExpr(), transformFxn));

        // We only want to load related action configs in the following 2 cases:
        // 1) In case of View#Template or View#Full, we want to include related actions for all of the detail view configs
        // 2) In case of a usage of a related record dashboard, we only want the relatedActionCfgs for that specific dashboard (by it's urlStub)
        if (view == View.Full || view == View.Template || (dashboardUrlStub != null && dashboardUrlStub.equals(viewCfg.getUrlStub()))) {
          List<RelatedActionCfg> relatedActionCfgs = viewCfg.getRelatedActionCfgs();
          for (RelatedActionCfg rac : relatedActionCfgs) {
            rac.setContextExpr(transformExpression(rac.getContextExpr(), transformFxn));
            rac.setVisibilityExpr(transformExpression(rac.getVisibilityExpr(), transformFxn));
          }
        }
      }
    }
  }

  private static void transformFieldCfgs(Function<String, String> transformFxn, RecordType rt) {
    Set<FieldCfg> fieldCfgs = rt.getFieldCfgs();
    if (fieldCfgs != null) {
      for (FieldCfg fieldCfg : fieldCfgs) {
        fieldCfg.setFacetExpr(transformExpression(fieldCfg.getFacetExpr(), transformFxn));
        fieldCfg.setFacetLabelExpr(transformExpression(fieldCfg.getFacetLabelExpr(), transformFxn));
        fieldCfg.setVisibilityExpr(transformExpression(fieldCfg.getVisibilityExpr(), transformFxn));
        fieldCfg.setDefaultOptionExpr(transformExpression(fieldCfg.getDefaultOptionExpr(), transformFxn));

        for (FacetOptionCfg option : fieldCfg.getFacetOptions()) {
          option.setLabelExpr(transformExpression(option.getLabelExpr(), transformFxn));
          option.setLowerLimitExpr(transformExpression(option.getLowerLimitExpr(), transformFxn));
          option.setUpperLimitExpr(transformExpression(option.getUpperLimitExpr(), transformFxn));

          // The option values are replaced with a new list of converted values, rather than edited
          // in place.
          List<String> transformedValues = new ArrayList<>();
          for (String value : option.getValues()) {
            transformedValues.add(transformExpression(value, transformFxn));
          }
          option.setValues(transformedValues);
        }
      }
    }
  }

  private static void transformRelatedActionCfgs(Function<String, String> transformFxn, RecordType rt) {
    List<RelatedActionCfg> relatedActionCfgs = rt.getRelatedActionCfgs();
    for (RelatedActionCfg rac : relatedActionCfgs) {
      rac.setContextExpr(transformExpression(rac.getContextExpr(), transformFxn));
      rac.setVisibilityExpr(transformExpression(rac.getVisibilityExpr(), transformFxn));
    }
  }

  /**
   * Any exception from the conversion is swallowed and the input is returned unchanged, so an
   * invalid expression is stored or returned as it was. The failure is logged only at debug level.
   */
  private static String transformExpression(String expression, Function<String, String> transformFxn) {
    try {
      return transformFxn.apply(expression);
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
       LOG.debug("Could not transform expression because it was invalid. Original expression used.", e);
      }
      return expression;
    }
  }

  /**
   * Pairs a record type with the view it was loaded with, plus an optional dashboard URL stub. The
   * conversion code uses the view to decide which nested collections to touch. The type and view
   * must not be null; the stub may be.
   */
  static final class RecordTypeSummaryWithView<R extends RecordTypeSummary> {
    private final R rts;
    private final View<R> view;
    private final String dashboardUrlStub;

    RecordTypeSummaryWithView(final R rts, final View<R> view) {
      this(rts, view, null);
    }

    RecordTypeSummaryWithView(final R rts, final View<R> view, final String dashboardUrlStub) {
      this.rts = Preconditions.checkNotNull(rts);
      this.view = Preconditions.checkNotNull(view);
      this.dashboardUrlStub = dashboardUrlStub;
    }

    R getSummary() {
      return rts;
    }

    View<R> getView() {
      return view;
    }

    String getDashboardUrlStub() {
      return dashboardUrlStub;
    }
  }
}
