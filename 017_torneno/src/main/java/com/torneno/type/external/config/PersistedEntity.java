/*
 * Describes an entity of a published data store by its name, its data store and its datatype's id
 * and qualified name. It derives two string keys from the name and the data store, one on the
 * store's uuid and one on its content id, and bases equality and hashing on the uuid key alone.
 */
package com.torneno.type.external.config;

import com.torneno.type.refs.DatatypeRef;
import java.io.Serializable;
import java.util.Objects;
import javax.xml.namespace.QName;

/** An entity of a published data store; its uuid is "entityName@dataStoreUuid". */
public class PersistedEntity implements Entity, Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final PersistedDataStoreConfig dataStoreConfig;
  private final Long typeId;
  private final QName typeName;

  public PersistedEntity(String name, PersistedDataStoreConfig dataStoreConfig, Long typeId, QName typeName) {
    this.name = name;
    this.dataStoreConfig = dataStoreConfig;
    this.typeId = typeId;
    this.typeName = typeName;
  }

  /** The uuid that entity references use. */
  public String getUuid() {
    return name + "@" + dataStoreConfig.getUuid();
  }

  /** The id that designers pick the entity by: "entityName@dataStoreContentId". */
  public String getId() {
    // For an entity Orders in a store with content id 42 this gives "Orders@42", while getUuid
    // puts the store's uuid after the "@" instead.
    return name + "@" + dataStoreConfig.getId();
  }

  @Override
  public String getName() {
    return name;
  }

  public PersistedDataStoreConfig getDataStoreConfig() {
    return dataStoreConfig;
  }

  @Override
  public DatatypeRef getTypeRef() {
    // The reference's uuid is the string form of the qualified name, not a separate uuid.
    return new TypeRef(typeId, typeName.toString());
  }

  @Override
  public boolean equals(Object o) {
    // Two entities are equal when name and data store uuid match, whatever their type id and type
    // name hold.
    return o instanceof PersistedEntity && getUuid().equals(((PersistedEntity) o).getUuid());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getUuid());
  }

  private static final class TypeRef implements DatatypeRef, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String uuid;

    TypeRef(Long id, String uuid) {
      this.id = id;
      this.uuid = uuid;
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public String getUuid() {
      return uuid;
    }
  }
}
