/*
 * Describes a record type through read-only accessors: its identity, names, system flag, audit
 * info and record source. The source is given three ways: as a reference, as a RecordTypeType kind
 * and as the qualified name of its type. build makes a reference from any id and uuid pair.
 */
package com.torneno.record.domain;

import com.torneno.security.audit.AuditInfo;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.Ref;

import javax.xml.namespace.QName;

/**
 * What identifies and describes a record type, e.g. in suggestions: ids, names, audit info and
 * source.
 */
public interface RecordTypeDescriptor extends RecordTypeRef {
  Long getId();

  String getUuid();

  String getName();

  String getPluralName();

  String getDescription();

  String getUrlStub();

  /**
   * True for record types flagged as system ones.
   */
  boolean getIsSystem();

  AuditInfo getAuditInfo();

  /** The source of the records: a process model, data store entity, rule or datatype reference. */
  Ref<Long, String> getSource();

  /** The kind of source, from the source's type. */
  RecordType.RecordTypeType getType();

  /** The qualified name of the source's type. */
  QName getSourceType();

  /** A reference to the record type with the given id and uuid. */
  Ref<Long, String> build(Long id, String uuid);
}
