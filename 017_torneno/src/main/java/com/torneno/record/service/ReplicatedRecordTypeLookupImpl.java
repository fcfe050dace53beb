/*
 * Every public read hands a lambda to read(), which runs it in a read-only TransactionTemplate, so
 * load, build and byKey run with an open Hibernate session. load fetches RecordType rows by a
 * Criteria restriction in id order. canView filters them for the current user where a method needs
 * it. build batch-loads each config kind in one query for all the record types and touches their
 * lazy parts, so the definitions stay usable after the transaction closes. Not-found and privilege
 * failures leave the transaction as returned values and are thrown afterwards.
 */
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinitionImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordListActionCfg;
import com.torneno.record.entities.RecordEventsCfgEntity;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.recordlevelsecurity.persistence.RecordLevelSecurityDao;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.refs.RecordsReplicaDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads record type definitions from the platform database: the record type row with its configs
 * from their own tables (sources with their fields, relationships, record list actions,
 * record-level security rules and events configs), joined into {@link ReadOnlyRecordTypeDefinitionImpl}.
 * The {@code _readOnly} reads check that the current user may view the record type (viewer role
 * or higher in its role map, a public record type, or a system administrator); the
 * {@code AsAdmin} and replica-wide reads do not. Each read runs in a read-only transaction, or in
 * the caller's.
 */
public class ReplicatedRecordTypeLookupImpl
    implements ReplicatedRecordTypeLookup, ReadOnlyRecordTypeDefinitionService, SourceUuidToRecordTypeIdLookup {
  /**
   * String form of the replica data type's QName, matched against the sourceTypeStr property to
   * find synced record types.
   */
  private static final String REPLICA_SOURCE_TYPE = RecordsReplicaDataType.QNAME.toString();

  private final DaoContext daoContext;
  private final TransactionTemplate readTransaction;
  private final RecordLevelSecurityDao recordLevelSecurityDao;
  private final SpringSecurityContext securityContext;

  public ReplicatedRecordTypeLookupImpl(DaoContext daoContext, PlatformTransactionManager transactionManager,
      RecordLevelSecurityDao recordLevelSecurityDao, SpringSecurityContext securityContext) {
    this.daoContext = daoContext;
    this.readTransaction = new TransactionTemplate(transactionManager);
    // Read-only applies when the template starts a transaction; with the default propagation it
    // joins one the caller already has open.
    this.readTransaction.setReadOnly(true);
    this.recordLevelSecurityDao = recordLevelSecurityDao;
    this.securityContext = securityContext;
  }

  /** All synced record types, whoever asks. */
  @Override
  @Deprecated
  public List<SupportsReadOnlyReplicatedRecordType> getAllReplicaEnabled() {
    // No canView filter is applied, and every synced record type is fully built with its configs.
    return read(() -> new ArrayList<>(build(load(Restrictions.eq("sourceTypeStr", REPLICA_SOURCE_TYPE)))));
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<String> getAllReplicaEnabledUuids() {
    // Projects only the uuid column, so no entities or configs are loaded; the list is in id
    // order.
    return read(() -> session().createCriteria(RecordType.class).add(Restrictions.eq("sourceTypeStr", REPLICA_SOURCE_TYPE))
        .setProjection(Projections.property("uuid")).addOrder(Order.asc("id")).list());
  }

  @Override
  public List<SupportsReadOnlyReplicatedRecordType> getAllByUuidsAsAdmin(Collection<String> uuids) {
    // An empty collection returns a new list without opening a transaction; otherwise no view
    // check is made.
    return uuids.isEmpty() ? new ArrayList<>() : read(() -> new ArrayList<>(build(load(Restrictions.in("uuid", uuids)))));
  }

  @Override
  public ReadOnlyRecordTypeDefinition getById_readOnly(Long recordTypeId)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // The id doubles as the key put into a not-found or privilege error.
    return getOne(Restrictions.idEq(recordTypeId), recordTypeId);
  }

  @Override
  public ReadOnlyRecordTypeDefinition getByUuid_readOnly(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getOne(Restrictions.eq("uuid", uuid), uuid);
  }

  /** The record types of the ids that exist and that the current user may view. */
  @Override
  public List<ReadOnlyRecordTypeDefinition> getByIds_readOnly(Collection<Long> recordTypeIds) {
    return getViewable(recordTypeIds, "id");
  }

  /** The record types of the uuids that exist and that the current user may view. */
  @Override
  public List<ReadOnlyRecordTypeDefinition> getByUuids_readOnly(Collection<String> recordTypeUuids) {
    return getViewable(recordTypeUuids, "uuid");
  }

  /** The uuids of the record types that the current user may view. */
  @Override
  public List<String> getAllVisibleUuids() {
    // load(null) reads every record type and the filter runs in memory; no configs are built,
    // since only uuids are returned.
    return read(() -> load(null).stream().filter(this::canView).map(RecordType::getUuid).collect(Collectors.toList()));
  }

  /** The ids of the record types whose source has the uuid. */
  @Override
  @SuppressWarnings("unchecked")
  public Set<Long> getRecordTypeIdsBySourceUuid(String sourceUuid) {
    // The set drops repeated ids when one record type has several sources with the uuid; configs
    // with no record type id are left out by the query.
    return read(() -> new LinkedHashSet<Long>(session().createCriteria(RecordSourceCfg.class)
        .add(Restrictions.eq("sourceUuid", sourceUuid)).add(Restrictions.isNotNull("recordTypeId"))
        .setProjection(Projections.property("recordTypeId")).list()));
  }

  private ReadOnlyRecordTypeDefinition getOne(Criterion restriction, Object key)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // The lambda returns failures instead of throwing them, since a Supplier cannot throw checked
    // exceptions; they are rethrown below once the transaction is over.
    Object result = read(() -> {
      List<RecordType> found = load(restriction);
      if (found.isEmpty()) {
        return new ObjectNotFoundException(key, ErrorCode.RECORD_TYPE_NOT_FOUND, key);
      }
      // Only the first match, the lowest id, is checked. The check runs before build, so configs
      // are never loaded for a denied record type.
      if (!canView(found.get(0))) {
        return new InsufficientPrivilegesException(securityContext.getCurrentUsername(), key,
            ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES, key);
      }
      return build(found).get(0);
    });
    // A result that is neither exception is the built definition.
    if (result instanceof ObjectNotFoundException) {
      throw (ObjectNotFoundException) result;
    } else if (result instanceof InsufficientPrivilegesException) {
      throw (InsufficientPrivilegesException) result;
    }
    return (ReadOnlyRecordTypeDefinition) result;
  }

  private List<ReadOnlyRecordTypeDefinition> getViewable(Collection<?> keys, String property) {
    // Empty keys return a new list without a transaction. Otherwise missing keys are skipped and
    // unviewable types are dropped before build, so the result can be shorter than the keys and
    // follows id order, not key order.
    if (keys.isEmpty()) {
      return new ArrayList<>();
    }
    return read(() -> build(load(Restrictions.in(property, keys)).stream().filter(this::canView).collect(Collectors.toList())));
  }

  /** Whether the current user may view the record type: viewer role or higher, public, or administrator. */
  private boolean canView(RecordType recordType) {
    SecurityContext user = securityContext.getCurrentSecurityContext();
    // && binds tighter than ||, so this reads as (user present and system administrator) or
    // public; a public record type is viewable even with no current user.
    if (user != null && user.isSystemAdministrator()
        || RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, recordType.getSecurity())) {
      return true;
    }
    RoleMap roleMap = recordType.getRoleMap();
    // Without a user, a user uuid or a role map, nothing else can grant view.
    if (user == null || user.getUserUuid() == null || roleMap == null) {
      return false;
    }
    // Any entry whose role is in RecordType.ALL_ROLES and whose user uuids include the current
    // user grants view; the first such entry ends the loop.
    Set<Role> roles = RecordType.ALL_ROLES;
    for (RoleMapEntry entry : roleMap.getEntries()) {
      if (roles.contains(entry.getRole()) && entry.getUserUuids().contains(user.getUserUuid())) {
        return true;
      }
    }
    return false;
  }

  /** The record types that meet the restriction (all with none), in id order. */
  @SuppressWarnings("unchecked")
  private List<RecordType> load(Criterion restriction) {
    // A null restriction adds no filter, so every record type comes back; ordering by id makes the
    // first of several matches predictable.
    Criteria criteria = session().createCriteria(RecordType.class).addOrder(Order.asc("id"));
    if (restriction != null) {
      criteria.add(restriction);
    }
    return criteria.list();
  }

  /** Joins each record type with its configs, loaded for all of them at once. */
  private List<ReadOnlyRecordTypeDefinition> build(List<RecordType> recordTypes) {
    List<ReadOnlyRecordTypeDefinition> definitions = new ArrayList<>();
    // Returning early means byKey and the security DAO are never called with an empty key set.
    if (recordTypes.isEmpty()) {
      return definitions;
    }
    Set<Long> ids = recordTypes.stream().map(RecordType::getId).collect(Collectors.toSet());
    Set<String> uuids = recordTypes.stream().map(RecordType::getUuid).collect(Collectors.toSet());
    // One query per config kind covers all the record types at once, rather than one per record
    // type; relationships are keyed by their source record type id and events configs by uuid.
    Map<Long, List<RecordSourceCfg>> sources = byKey(RecordSourceCfg.class, "recordTypeId", ids, RecordSourceCfg::getRecordTypeId);
    Map<Long, List<RecordRelationshipCfg>> relationships =
        byKey(RecordRelationshipCfg.class, "sourceRecordTypeId", ids, RecordRelationshipCfg::getSourceRecordTypeId);
    Map<Long, List<RecordListActionCfg>> listActions = byKey(RecordListActionCfg.class, "recordTypeId", ids, RecordListActionCfg::getRecordTypeId);
    Map<String, List<RecordEventsCfgEntity>> eventsCfgs =
        byKey(RecordEventsCfgEntity.class, "baseRecordTypeUuid", uuids, RecordEventsCfgEntity::getBaseRecordTypeUuid);
    // Sorted by orderIdx before grouping; groupingBy keeps encounter order, so each record type's
    // rules stay in orderIdx order.
    Map<Long, List<ReadOnlyRecordLevelSecurity>> securityCfgs = recordLevelSecurityDao.getAllSecurityCfgsForRecordTypeIds(ids)
        .stream().sorted(Comparator.comparingInt(ReadOnlyRecordLevelSecurity::getOrderIdx))
        .collect(Collectors.groupingBy(ReadOnlyRecordLevelSecurity::getRecordTypeId));
    for (RecordType recordType : recordTypes) {
      for (DetailViewCfg detailView : recordType.getDetailViewCfgs()) {
        // The size is discarded; the call loads the related action collection while the session is
        // still open.
        detailView.getRelatedActionCfgs().size();
      }
      List<RecordSourceCfg> typeSources = sources.getOrDefault(recordType.getId(), List.of());
      // With several source configs the lowest id is used, and with none the source is null: for
      // record type 3 with sources 10 and 12, source 10 is taken.
      RecordSourceCfg source = typeSources.isEmpty() ? null : typeSources.get(0);
      if (source != null) {
        for (ReadOnlyRecordSourceField field : source.getSourceAndCustomFieldsReadOnly()) {
          // The return values are discarded; the calls load the field data while the session is
          // still open.
          field.getMetaData();
          field.getFieldAttributes();
        }
      }
      List<RecordEventsCfgEntity> typeEvents = eventsCfgs.getOrDefault(recordType.getUuid(), List.of());
      // Missing relationships, actions or rules become empty lists; a missing events config
      // becomes null, and with several the lowest id is taken, as with the source.
      definitions.add(new ReadOnlyRecordTypeDefinitionImpl(recordType, source,
          relationships.getOrDefault(recordType.getId(), List.of()), listActions.getOrDefault(recordType.getId(), List.of()),
          securityCfgs.getOrDefault(recordType.getId(), List.of()), typeEvents.isEmpty() ? null : typeEvents.get(0)));
    }
    return definitions;
  }

  /** The entities whose property is one of the keys, grouped by it, each group in id order. */
  @SuppressWarnings("unchecked")
  private <E, K> Map<K, List<E>> byKey(Class<E> entity, String property, Set<K> keys, Function<E, K> key) {
    // keys is never empty here because build returns early, and groupingBy keeps the query's id
    // order inside each group.
    List<E> found = session().createCriteria(entity).add(Restrictions.in(property, keys)).addOrder(Order.asc("id")).list();
    return found.stream().collect(Collectors.groupingBy(key));
  }

  /**
   * Only called inside read(), where a transaction is open.
   */
  private Session session() {
    return daoContext.getSession();
  }

  private <T> T read(Supplier<T> work) {
    // Runs the work in the read-only template and returns its result.
    return readTransaction.execute(status -> work.get());
  }
}
