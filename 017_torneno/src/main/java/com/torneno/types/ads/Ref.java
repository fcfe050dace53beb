/*
 * An immutable reference to a data service object that must carry a uuid, an id, or both; the
 * subclasses add only typed factories.
 */
package com.torneno.types.ads;

import java.io.Serializable;
import java.util.Objects;

/** A reference to a data service object by its uuid or its id. */
public class Ref implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String uuid;
  private final Long id;

  protected Ref(String uuid, Long id) {
    // Requiring at least one means getValue always has a uuid or an id to render.
    if (uuid == null && id == null) {
      throw new IllegalArgumentException("A reference needs a uuid or an id");
    }
    this.uuid = uuid;
    this.id = id;
  }

  public static Ref of(String uuid) {
    return new Ref(uuid, null);
  }

  public static Ref of(Long id) {
    return new Ref(null, id);
  }

  /** The uuid, or null for a reference by id. */
  public String getUuid() {
    return uuid;
  }

  /** The id, or null for a reference by uuid. */
  public Long getId() {
    return id;
  }

  /** The key that the data service names the object by in rows: its uuid, or its id as text. */
  public String getValue() {
    // The uuid wins when both are set; a reference with only the id 42 gives the text 42.
    return uuid != null ? uuid : String.valueOf(id);
  }

  @Override
  public boolean equals(Object o) {
    // The classes must match exactly, so AttrRef.of("u") and ViewRef.of("u") are not equal; the
    // class is also part of the hash so that hashCode agrees with equals.
    return o != null && o.getClass() == getClass() && Objects.equals(uuid, ((Ref) o).uuid)
        && Objects.equals(id, ((Ref) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), uuid, id);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getValue() + ")";
  }
}
