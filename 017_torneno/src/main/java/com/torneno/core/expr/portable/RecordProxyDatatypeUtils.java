/*
 * Makes one proxy type per record type UUID, named by that UUID in the proxy namespace and stored
 * as RecordMap.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordMap;

import javax.xml.namespace.QName;

/** The proxy types of record types: one type per record type UUID, whose values are RecordMaps. */
public final class RecordProxyDatatypeUtils {
  /** The namespace of the record proxy types' qualified names. */
  public static final String PROXY_NAMESPACE = "urn:torneno:types:record";

  private RecordProxyDatatypeUtils() {}

  public static Type<RecordMap> getProxyType(String recordTypeUuid) {
    // Null and empty UUIDs are refused before any type is registered.
    if (recordTypeUuid == null || recordTypeUuid.isEmpty()) {
      throw new IllegalArgumentException("No record type UUID given");
    }
    // The first call for a UUID registers the type and later calls return that same instance, so
    // one UUID never gets two types.
    return Type.getOrRegister(new QName(PROXY_NAMESPACE, recordTypeUuid), RecordMap.class);
  }
}
