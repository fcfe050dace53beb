/*
 * Resolves an entity uuid to a PersistedEntity by reading the current content version of its data
 * store, mapping the entity's table to a datatype, and looking that datatype up by name. The uuid
 * is split at its first '@' into entity name and data store uuid, and the datatype's QName is the
 * entity name in the Type namespace.
 */
package com.torneno.type.external.config.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.teneoimpl.JdbcEntityMapping;
import javax.xml.namespace.QName;

/**
 * Data stores kept in the content registry. An entity's datatype is named after the entity, and
 * its properties are the columns of the entity's table, read when the entity is first looked up.
 */
public class DataStoreConfigRepositoryContentImpl implements DataStoreConfigRepository {
  private final ContentService contentService;
  private final Provider<? extends TypeService> typeRepository;

  public DataStoreConfigRepositoryContentImpl(ContentService contentService, TypeService typeService,
      Provider<? extends ExtendedTypeService> typeRepository) {
    this.contentService = contentService;
    // A null provider falls back to one that returns the given TypeService, so types can come from
    // either source.
    this.typeRepository = typeRepository != null ? typeRepository : () -> typeService;
  }

  public DataStoreConfigRepositoryContentImpl(ContentService contentService, Provider<? extends ExtendedTypeService> typeRepository) {
    this(contentService, null, typeRepository);
  }

  @Override
  public PersistedEntity getLatestPublishedVersionEntityByUuid(String entityUuid) throws AppianException {
    int at = entityUuid == null ? -1 : entityUuid.indexOf('@');
    // Rejects null, a uuid with no '@', and one starting with '@' (an empty entity name);
    // "Orders@abc" gives at = 6, name "Orders" and store uuid "abc".
    if (at <= 0) {
      throw new IllegalArgumentException("Not a data store entity uuid: " + entityUuid);
    }
    String entityName = entityUuid.substring(0, at);
    Content store;
    try {
      // Resolving the uuid to an id and reading the current version share one try, so a failure in
      // either becomes a PrivilegeException carrying the original cause.
      store = contentService.getVersion(contentService.getIdByUuid(entityUuid.substring(at + 1)), ContentConstants.VERSION_CURRENT);
    } catch (AppianException e) {
      PrivilegeException pe = new PrivilegeException("Cannot read data store " + entityUuid.substring(at + 1));
      pe.initCause(e);
      throw pe;
    }
    PersistedDataStoreConfig config = new PersistedDataStoreConfig(store.getId(), store.getUuid(), store.getName());
    QName typeName = new QName(Type.NAMESPACE, entityName);
    // Runs before the lookup below, which searches for the datatype by this same typeName.
    JdbcEntityMapping.mapEntityType(config, entityName, typeName);
    Datatype type = typeRepository.get().getTypeByQualifiedName(typeName);
    return new PersistedEntity(entityName, config, type.getId(), typeName);
  }
}
