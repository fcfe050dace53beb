/*
 * Holds the shared record type role constants.
 */
package com.torneno.security.acl;

/** The roles on a record type, from the least to the most privileged. */
public final class Roles {
  public static final Role RECORD_TYPE_VIEWER = new Role("record_type_viewer");
  public static final Role RECORD_TYPE_AUDITOR = new Role("record_type_auditor");
  public static final Role RECORD_TYPE_EDITOR = new Role("record_type_editor");
  public static final Role RECORD_TYPE_ADMIN = new Role("record_type_admin");

  /**
   * Constants only, never instantiated.
   */
  private Roles() {
  }
}
