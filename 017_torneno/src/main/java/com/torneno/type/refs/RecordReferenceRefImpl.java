/*
 * A record reference whose methods split its text id at the first slash.
 */
package com.torneno.type.refs;

public class RecordReferenceRefImpl extends AbstractRef<String, String> implements RecordReferenceRef {
  private static final long serialVersionUID = 1L;

  public RecordReferenceRefImpl(String id, String uuid) {
    super(id, uuid);
  }

  @Override
  public RecordTypeRef getRecordTypeRef() {
    // The part before the slash must parse as a Long, or Long.valueOf throws.
    return new RecordTypeRefImpl(Long.valueOf(getId().substring(0, separator())), null);
  }

  @Override
  public String getRecordInstanceIdStr() {
    return getId().substring(separator() + 1);
  }

  /**
   * With 12/a/b the type is 12 and the instance is a/b; a null id, or an id with no slash, throws
   * IllegalStateException.
   */
  private int separator() {
    int i = getId() == null ? -1 : getId().indexOf('/');
    if (i < 0) {
      throw new IllegalStateException("Not a record reference id: " + getId());
    }
    return i;
  }
}
