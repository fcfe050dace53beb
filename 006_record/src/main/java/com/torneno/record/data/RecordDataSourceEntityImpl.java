/*
 * Serves record data from a data store entity. getDataAccessor wraps a record type in an inner
 * accessor whose constructor resolves the latest published entity for the source reference's UUID
 * and keeps it for the accessor's lifetime. Each query and each identifier-field lookup opens a
 * new DataStore from that entity's config, uses it and closes it in a finally block. Queries run
 * inside a data store transaction with the group service's cached credentials. Privilege failures
 * become an insufficient-privileges error keyed by the record type UUID, and other failures become
 * access or retrieval errors keyed by its name.
 */
package com.torneno.record.data;

import com.torneno.common.query.Query;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.Entity;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.Ref;
import com.google.common.base.Preconditions;

public class RecordDataSourceEntityImpl implements RecordDataSource<TypedValue, TypedValue> {

  private final ServiceContext sc;
  private final DataStoreConfigRepository dataStoreConfigRepo;
  private final DataStoreFactory dsf;
  private final ContentService contentService;
  private final GroupService gs;
  private final TypeService ts;

  public RecordDataSourceEntityImpl(ServiceContext sc, DataStoreConfigRepository dataStoreConfigRepo, DataStoreFactory dsf, ContentService contentService,
      GroupService gs, TypeService ts) {
    // Only the service context is null-checked; the other collaborators are stored as given and
    // shared by every accessor this instance creates.
    this.sc = Preconditions.checkNotNull(sc);
    this.dataStoreConfigRepo = dataStoreConfigRepo;
    this.dsf = dsf;
    this.contentService = contentService;
    this.gs = gs;
    this.ts=ts;
  }

  @Override
  public RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
    return new RecordEntityDataAccessor(recordType);
  }

  public class RecordEntityDataAccessor extends TypedValueRecordDataAccessor {
    private final PersistedEntity persistedEntity;

    /**
     * Resolves the persisted entity once, so an entity version published after construction is not
     * seen by this accessor.
     */
    protected RecordEntityDataAccessor(RecordTypeWithDefaultFilters rt) {
      super(rt);
      // recordType here is the field set by super(rt), so the superclass constructor must run
      // first.
      Ref<?, ?> recordTypeSource = recordType.getSource();
      // Validation runs before the UUID is cast to String, so the cast below only runs for
      // DataStoreEntityRef sources that pass validation.
      RecordDataAccessor.validateRecordTypeSource(recordTypeSource, rt, DataStoreEntityRef.class);
      try {
        String dataStoreEntityUuid = (String) recordTypeSource.getUuid();
        persistedEntity = dataStoreConfigRepo.getLatestPublishedVersionEntityByUuid(dataStoreEntityUuid);
      } catch (PrivilegeException e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES_TEMP, recordType.getUuid());
      } catch (Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
      }
    }

    @Override
    public Type.PropertyDescriptor[] getInstanceProperties() {
      PersistedEntity entity = persistedEntity;
      // The entity's type reference id keys the portable Type registry, which supplies the
      // property descriptors.
      Long typeId = entity.getTypeRef().getId();
      return Type.getType(typeId).getInstanceProperties();
    }

    @Override
    public Long getIdentifierFieldTypeId() {
      // Derived through idFieldFoundationType, so each call opens and closes a data store to read
      // the entity mapping.
      return idFieldFoundationType();
    }

    @Override
    protected String getIdentifierField() {
      // beginMethod and endMethod are paired through the outer finally, even when opening the
      // store or reading the mapping throws.
      FeatureContext.beginMethod(RecordEntityDataAccessor.class, "getIdentifierField");
      try {
        PersistedEntity entity = persistedEntity;
        DataStore ds = getDataStore(recordType, entity);
        try {
          // The entity mapping supplies the id property's name; the inner finally closes the store
          // before the value is returned or an exception propagates.
          return ds.getEntityMapping(entity).getIdPropertyAppianName();
        } finally {
          ds.close();
        }
      } finally {
        FeatureContext.endMethod();
      }
    }

    @Override
    protected DataSubset<TypedValue, TypedValue> getRecordsInner(Query query) {
      // Each query uses its own data store, released in the finally block whether the query
      // succeeds or fails.
      DataStore ds = getDataStore(recordType, persistedEntity);
      try {
        return queryDataStoreEntity(ds, persistedEntity, recordType, query);
      } finally {
        ds.close();
      }
    }

    private DataSubset<TypedValue, TypedValue> queryDataStoreEntity(final DataStore ds, final Entity entity, final RecordTypeSummary recordType,
        final Query query) {
      try {
        String queryName = "Report on Record Type";
        // The query runs inside the lambda passed to runInTransaction; its untyped result is cast
        // back to a data subset, and the fixed query name labels every such query.
        return (DataSubset<TypedValue, TypedValue>) ds.runInTransaction(
            () -> ds.query(entity, query, queryName, gs.getCachedCredentials()));
      } catch (PrivilegeException e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES_TEMP, recordType.getUuid());
      } catch (Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_RETRIEVE_DATA, recordType.getName());
      }
    }

    private DataStore getDataStore(final RecordTypeSummary recordType, final PersistedEntity entity) {
      PersistedDataStoreConfig dsc = entity.getDataStoreConfig();
      try {
        // A new security resolver over the content service is built for every store that is
        // opened.
        return dsf.getDataStore(dsc, new PersistedDataStoreConfigSecurityResolver(contentService));
      } catch (PrivilegeException e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES_TEMP, recordType.getUuid());
      } catch (Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_ACCESS_SOURCE, recordType.getName());
      }
    }

    @Override
    protected ServiceContext getServiceContext() {
      return sc;
    }

    @Override
    public TypedValue getTypedValueRecordId(String id) {
      final Long type = idFieldFoundationType();
      if (AppianTypeLong.INTEGER.equals(type)) {
        Long longId = Long.parseLong(id);
        return new TypedValue(type, longId);
      } else if (AppianTypeLong.STRING.equals(type)) {
        return new TypedValue(type, id);
      }
      throw new IllegalStateException("Invalid type for entity backed record id");
    }

    /**
     * Finds the identifier field name, looks that property up on the entity's datatype and returns
     * the foundation of the property's type; a missing property throws IllegalStateException.
     */
    private Long idFieldFoundationType() {
      final String idFieldName = getIdentifierField();
      Datatype type = ts.getType(persistedEntity.getTypeRef().getId());

      NamedTypedValue ntv = type.getInstanceProperty(idFieldName);
      if (ntv == null) {
        throw new IllegalStateException("Id PropertyDescriptor not found");
      }
      return ts.getType(ntv.getInstanceType()).getFoundation();
    }
  }

}
