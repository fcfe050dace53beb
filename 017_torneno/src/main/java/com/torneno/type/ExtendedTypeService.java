package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.namespace.QName;

/** The type service with the lookups of deactivated type versions. */
public interface ExtendedTypeService extends TypeService {
  /** The newest deactivated version of the type of that name, or null if there is none. */
  Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName);
}
