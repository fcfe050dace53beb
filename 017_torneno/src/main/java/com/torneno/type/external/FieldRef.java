/*
 * Identifies one step of a field path by the id of the owning datatype, the property name and the
 * id of the property's type. Two steps are equal only when all three parts match, with null parts
 * equal only to null parts, and hashCode uses the same three parts.
 */
package com.torneno.type.external;

import java.io.Serializable;
import java.util.Objects;

/** One step of a field path: a property of a datatype and the type of its values. */
public final class FieldRef implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long ownerTypeId;
  private final String name;
  private final Long typeId;

  public FieldRef(Long ownerTypeId, String name, Long typeId) {
    this.ownerTypeId = ownerTypeId;
    this.name = name;
    this.typeId = typeId;
  }

  /** The id of the datatype that has the property. */
  public Long getOwnerTypeId() {
    return ownerTypeId;
  }

  public String getName() {
    return name;
  }

  /** The id of the property's type. */
  public Long getTypeId() {
    return typeId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldRef && Objects.equals(ownerTypeId, ((FieldRef) o).ownerTypeId)
        && Objects.equals(name, ((FieldRef) o).name) && Objects.equals(typeId, ((FieldRef) o).typeId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ownerTypeId, name, typeId);
  }

  @Override
  public String toString() {
    // Only the name is printed, so two steps with the same name on different types print alike.
    return name;
  }
}
