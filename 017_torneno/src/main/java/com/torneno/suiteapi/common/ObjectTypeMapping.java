/*
 * Names the int codes that LocalObject.getType uses for users, process models and tasks.
 */
package com.torneno.suiteapi.common;

/** The kinds of platform object that a {@link LocalObject} can name. */
public final class ObjectTypeMapping {
  public static final int TYPE_USER = 4;
  public static final int TYPE_BPM_PROCESS_MODEL = 6;
  public static final int TYPE_BPM_TASK = 8;

  private ObjectTypeMapping() {
  }
}
