/*
 * A group reference built from an id alone; its uuid is always null.
 */
package com.torneno.type.refs;

public class GroupRefImpl extends AbstractRef<Long, String> implements GroupRef {
  private static final long serialVersionUID = 1L;

  public GroupRefImpl(Long id) {
    super(id, null);
  }
}
