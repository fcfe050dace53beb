// Stand-in for the host content registry's constants.
package com.torneno.suiteapi.content;

/** Stand-in for the host content registry's constants. */
public final class ContentConstants {
  /** Asks for an object's current version instead of a numbered one. */
  public static final Integer VERSION_CURRENT = -1;

  private ContentConstants() {
  }
}
