/*
 * Read-only view of a relationship from a source record type to a target, with its name, type,
 * operator and update behavior. It gives the target record type both as a Ref and as a uuid, along
 * with the join fields on each side. It also exposes a join table reference with its source and
 * target fields, raw relationship data, and a functionalEquals check taking any Object.
 */
package com.torneno.record.relatedrecords;

import com.torneno.type.refs.Ref;

public interface ReadOnlyRecordRelationship {
  Long getId();

  String getUuid();

  String getRelationshipName();

  RelationshipType getRelationshipType();

  RelationshipOperator getRelationshipOperator();

  UpdateBehavior getUpdateBehavior();

  Long getSourceRecordTypeId();

  String getSourceRecordTypeFieldUuid();

  Ref<Long, String> getTargetRecordTypeRef();

  String getTargetRecordTypeUuid();

  String getTargetRecordTypeFieldUuid();

  Ref<String, String> getJoinTableRef();

  String getJoinTableSourceField();

  String getJoinTableTargetField();

  String getRelationshipData();

  boolean functionalEquals(Object that);
}
