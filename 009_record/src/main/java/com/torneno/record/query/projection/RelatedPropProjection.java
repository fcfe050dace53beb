/*
 * Describes a single field reached by following a path of record relationships from a base
 * projection. The constructor keeps the base projection and the path, takes its type from the
 * base, and builds the projection name by joining each relationship's UUID and then the base
 * projection's name with the delimiter. That name is the only state equals and hashCode use, so
 * two instances with the same path UUIDs and base name are equal whatever else their relationship
 * infos hold.
 */
package com.torneno.record.query.projection;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Represents projections specified with paths that allow record relationships to be traversed. Still points to a
 * singular field
 *
 * e.g. /employee/fieldUuid
 * /employee/manager/employer/revenue
 */
public class RelatedPropProjection implements ComplexRecordProjection {
  public static final String FULL_UUID_DELIMITER = "--";
  private final ComplexRecordProjection baseProjection;
  private final List<RecordRelationshipInfo> recordRelationshipInfos;
  private final String fullPathUuid;
  private final Type type;

  public RelatedPropProjection(ComplexRecordProjection baseProjection, List<RecordRelationshipInfo> relationshipPath) {
    this.baseProjection = baseProjection;
    this.recordRelationshipInfos = relationshipPath;
    this.type = baseProjection.getProjectionType();
    String relationshipUuids = relationshipPath.stream()
      .map(recordRelationshipInfo -> recordRelationshipInfo.getRecordRelationship()
        .getUuid())
      .collect(Collectors.joining(FULL_UUID_DELIMITER));
    // For relationships with UUIDs a and b and base name f this gives a--b--f; an empty path gives
    // --f, since the delimiter is appended even after an empty join.
    this.fullPathUuid = relationshipUuids + FULL_UUID_DELIMITER + baseProjection.getProjectionName();
  }

  @Override
  public String getProjectionName() {
    return fullPathUuid;
  }

  @Override
  public Type getProjectionType() {
    return type;
  }

  public ComplexRecordProjection getBaseProjection() {
    return baseProjection;
  }

  public List<RecordRelationshipInfo> getRecordRelationshipInfos() {
    return recordRelationshipInfos;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RelatedPropProjection that = (RelatedPropProjection) o;
    return Objects.equals(fullPathUuid, that.fullPathUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fullPathUuid);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
