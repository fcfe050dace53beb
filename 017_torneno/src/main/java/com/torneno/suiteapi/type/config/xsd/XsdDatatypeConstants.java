/*
 * Holds the four instance property names that datatype definitions reserve: id, uuid, type and
 * value. The set is immutable, so callers cannot add names to it.
 */
package com.torneno.suiteapi.type.config.xsd;

import com.google.common.collect.ImmutableSet;
import java.util.Set;

/** Names that the datatype definitions reserve. */
public final class XsdDatatypeConstants {
  /**
   * Instance property names that every datatype instance may carry besides its declared
   * properties; they are accepted as names even where a declared name must be an XML NCName.
   */
  public static final Set<String> INSTANCE_PROPERTY_RESERVED_NAMES = ImmutableSet.of("id", "uuid", "type", "value");

  private XsdDatatypeConstants() {
  }
}
