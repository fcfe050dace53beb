/*
 * Exposes the list of relationship infos behind related field references.
 */
package com.torneno.record.query;

import com.torneno.record.domain.RecordRelationshipInfo;

import java.util.List;

public interface SupportsRelatedFieldReferences {
  List<RecordRelationshipInfo> getRecordRelationshipInfoList();
}
