/*
 * Holds only the qualified name of the related record sync filter type; this class registers no
 * instance properties for it.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a related record sync filter: which related records to sync with a record type. */
public final class RelatedRecordSyncFilterConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RelatedRecordSyncFilter");

  private RelatedRecordSyncFilterConstants() {}
}
