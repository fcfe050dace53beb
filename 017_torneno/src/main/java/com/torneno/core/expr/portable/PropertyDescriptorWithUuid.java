/*
 * A property descriptor that also keeps a field UUID and a subtype; equality and hash add these
 * two to the name and type.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;

import java.util.Objects;

/** A property of a record type that also carries its field UUID and subtype. */
public class PropertyDescriptorWithUuid extends PropertyDescriptor {
  private static final long serialVersionUID = 1L;
  private final String uuid;
  private final RecordFieldSubtype subType;

  public PropertyDescriptorWithUuid(Type<?> type, String name, String uuid, RecordFieldSubtype subType) {
    super(type, name);
    this.uuid = uuid;
    this.subType = subType;
  }

  public String getUuid() {
    return uuid;
  }

  public RecordFieldSubtype getSubType() {
    return subType;
  }

  @Override
  public boolean equals(Object o) {
    // Equal only when the name and type match and the other object is also of this class with the
    // same UUID and the same subtype (compared by identity).
    return super.equals(o) && o instanceof PropertyDescriptorWithUuid
        && Objects.equals(uuid, ((PropertyDescriptorWithUuid) o).uuid)
        && subType == ((PropertyDescriptorWithUuid) o).subType;
  }

  @Override
  public int hashCode() {
    // Builds on the parent's hash of name and type, then mixes in the UUID and the subtype.
    return 31 * super.hashCode() + Objects.hash(uuid, subType);
  }
}
