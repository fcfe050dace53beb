package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

/**
 * Looks up datatypes by id and by qualified name, and casts typed values between them.
 */
public interface TypeService {
  /** The type of that id, or null if there is none. */
  Datatype getType(Long id);

  /** The active type of that qualified name, or null if there is none. */
  Datatype getTypeByQualifiedName(QName qualifiedName);

  /** The value converted to the type of that id. */
  TypedValue cast(Long typeId, TypedValue value);
}
