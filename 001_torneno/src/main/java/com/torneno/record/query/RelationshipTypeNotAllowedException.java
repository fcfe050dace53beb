/*
 * Checked exception that can carry the rejected relationship type and the query info where it
 * occurred.
 */
package com.torneno.record.query;

import com.torneno.record.relatedrecords.RelationshipType;

/**
 * Exception thrown when a relationship type is not allowed and must be rejected.
 */
public class RelationshipTypeNotAllowedException extends Exception {

  private RelationshipType relationshipType;
  private String queryInfo;

  public RelationshipTypeNotAllowedException() {
    super();
  }

  public RelationshipTypeNotAllowedException(String msg) {
    super(msg);
  }

  /**
   * Only this constructor sets the two fields; the other two constructors leave both getters
   * returning null.
   */
  public RelationshipTypeNotAllowedException(String msg, RelationshipType relationshipType, String queryInfo) {
    super(msg);
    this.relationshipType = relationshipType;
    this.queryInfo = queryInfo;
  }

  public RelationshipType getRelationshipType() {
    return relationshipType;
  }

  public String getQueryInfo() {
    return queryInfo;
  }
}
