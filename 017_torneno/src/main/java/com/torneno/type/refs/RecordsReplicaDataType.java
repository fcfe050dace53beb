/*
 * Holds only the qualified name that TypeQNameUtil derives from the replica reference interface;
 * it is computed once at class load, and the class has no instances.
 */
package com.torneno.type.refs;

import com.torneno.config.xsd.TypeQNameUtil;
import javax.xml.namespace.QName;

/** The source type of a record type whose data is synced into the replica. */
public final class RecordsReplicaDataType {
  public static final QName QNAME = TypeQNameUtil.getQName(RecordsReplicaRef.class);

  private RecordsReplicaDataType() {
  }
}
