/*
 * An immutable, serializable description of a datatype: its id, qualified name, the ids of its
 * list and foundation types, whether it is itself a list, and its named instance properties.
 * Properties are found by a linear search on their names. Equality rests only on the id and the
 * qualified name.
 */
package com.torneno.suiteapi.type;

import java.io.Serializable;
import java.util.Objects;
import javax.xml.namespace.QName;

/**
 * The description of a datatype as the type service gives it out: its id, qualified name, the id
 * of its list type, its foundation type and its instance properties.
 */
public class Datatype implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Shared empty array used when no properties are given, so getInstanceProperty can loop without
   * a null check.
   */
  private static final NamedTypedValue[] NO_PROPERTIES = new NamedTypedValue[0];

  private final Long id;
  private final QName qualifiedName;
  private final Long list;
  private final Long foundation;
  private final boolean listType;
  private final NamedTypedValue[] instanceProperties;

  /**
   * The arguments come in the order foundation, listType, list, not in the order the fields are
   * declared.
   */
  public Datatype(Long id, QName qualifiedName, Long foundation, boolean listType, Long list,
      NamedTypedValue[] instanceProperties) {
    this.id = id;
    this.qualifiedName = qualifiedName;
    this.foundation = foundation;
    this.listType = listType;
    this.list = list;
    // A given array is kept as is, not copied.
    this.instanceProperties = instanceProperties == null ? NO_PROPERTIES : instanceProperties;
  }

  public Long getId() {
    return id;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  /** The id of the list of this type; null for a list type. */
  public Long getList() {
    return list;
  }

  /** The id of the built-in type this type is stored as (its own id for a built-in type). */
  public Long getFoundation() {
    return foundation;
  }

  public boolean isListType() {
    return listType;
  }

  /** The instance property of that name, or null if the type has none. */
  public NamedTypedValue getInstanceProperty(String name) {
    // Returns the first property with a matching name. A null name matches a property whose name
    // is null.
    for (NamedTypedValue p : instanceProperties) {
      if (Objects.equals(p.getName(), name)) {
        return p;
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Only the id and the qualified name count. The list, foundation and properties are ignored.
    return o instanceof Datatype && Objects.equals(id, ((Datatype) o).id)
        && Objects.equals(qualifiedName, ((Datatype) o).qualifiedName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, qualifiedName);
  }

  @Override
  public String toString() {
    return "Datatype[" + id + " " + qualifiedName + "]";
  }
}
