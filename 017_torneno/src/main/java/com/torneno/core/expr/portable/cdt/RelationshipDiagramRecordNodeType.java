/*
 * Lists the four source kinds that a diagram record node can show.
 */
package com.torneno.core.expr.portable.cdt;

/** The kind of source that a record type node in the relationship diagram shows. */
public enum RelationshipDiagramRecordNodeType {
  DATABASE, WEBSERVICE, TRANSFORMATION, USER
}
