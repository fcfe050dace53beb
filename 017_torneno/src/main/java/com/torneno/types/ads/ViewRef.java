/*
 * A view reference by name or uuid, both kept in the uuid slot, or by id; a null argument makes
 * the Ref constructor throw.
 */
package com.torneno.types.ads;

/** A reference to a data service view (a search space), by name or uuid, or by id. */
public final class ViewRef extends Ref {
  private static final long serialVersionUID = 1L;

  private ViewRef(String uuid, Long id) {
    super(uuid, id);
  }

  public static ViewRef of(String nameOrUuid) {
    return new ViewRef(nameOrUuid, null);
  }

  public static ViewRef of(Long id) {
    return new ViewRef(null, id);
  }
}
