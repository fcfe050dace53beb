/*
 * Holds only the qualified name that TypeQNameUtil derives from the unsynced source reference
 * interface; it is computed once when the class loads, and the class has no instances.
 */
package com.torneno.type.refs;

import com.torneno.config.xsd.TypeQNameUtil;
import javax.xml.namespace.QName;

/** The source type of a record type read from the data service without syncing. */
public final class RecordsDataFabricUnsyncedDataType {
  public static final QName QNAME = TypeQNameUtil.getQName(RecordsDataFabricUnsyncedRef.class);

  private RecordsDataFabricUnsyncedDataType() {
  }
}
