/*
 * A data store entity reference holding a numeric id and a text uuid.
 */
package com.torneno.type.refs;

public class DataStoreEntityRefImpl extends AbstractRef<Long, String> implements DataStoreEntityRef {
  private static final long serialVersionUID = 1L;

  public DataStoreEntityRefImpl(Long id, String uuid) {
    super(id, uuid);
  }
}
