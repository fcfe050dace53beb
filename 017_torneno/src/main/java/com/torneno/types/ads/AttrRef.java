/*
 * An attribute reference built by uuid or by id through the factories; a null argument to either
 * makes the Ref constructor throw IllegalArgumentException.
 */
package com.torneno.types.ads;

/** A reference to a data service attribute, by uuid (or name) or by id. */
public final class AttrRef extends Ref implements Property {
  private static final long serialVersionUID = 1L;

  private AttrRef(String uuid, Long id) {
    super(uuid, id);
  }

  public static AttrRef of(String uuid) {
    return new AttrRef(uuid, null);
  }

  public static AttrRef of(Long id) {
    return new AttrRef(null, id);
  }
}
