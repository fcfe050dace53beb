/*
 * A record type reference holding a numeric id and a text uuid.
 */
package com.torneno.type.refs;

public class RecordTypeRefImpl extends AbstractRef<Long, String> implements RecordTypeRef {
  private static final long serialVersionUID = 1L;

  public RecordTypeRefImpl(Long id, String uuid) {
    super(id, uuid);
  }
}
