/*
 * Datatype references can turn their uuid into a QName through QName.valueOf; a null uuid gives
 * null.
 */
package com.torneno.type.refs;

import javax.xml.namespace.QName;

/** A reference to a datatype. Its uuid is the type's qualified name in "{namespace}local" form. */
public interface DatatypeRef extends Ref<Long, String> {
  default QName getQName() {
    return getUuid() == null ? null : QName.valueOf(getUuid());
  }
}
