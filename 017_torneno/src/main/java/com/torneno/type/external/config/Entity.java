/*
 * Declares what every entity exposes: its name and a reference to its row datatype.
 */
package com.torneno.type.external.config;

import com.torneno.type.refs.DatatypeRef;

/** An entity of a data store: a named table whose rows are values of a datatype. */
public interface Entity {
  String getName();

  DatatypeRef getTypeRef();
}
