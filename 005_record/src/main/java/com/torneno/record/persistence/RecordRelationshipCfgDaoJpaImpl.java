/*
 * Reads record-type relationship configurations and computes usage statistics over the
 * record_type_relationships table. Lookups by uuid or target type go through criteria. The
 * statistics are native SQL that String.format assembles from fixed table and column names, with
 * typed scalars registered so that rows come back as Byte and Long values. All methods read and
 * none write.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateCriteriaBuilder;
import com.torneno.record.KnownRecordType;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.criterion.Projections;
import org.hibernate.type.StandardBasicTypes;

public class RecordRelationshipCfgDaoJpaImpl extends GenericDaoHbImpl<ReadOnlyRecordRelationship, Long> implements RecordRelationshipCfgDao {

  public RecordRelationshipCfgDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<ReadOnlyRecordRelationship> getAll() {
    return super.getAll();
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long[] recordRelationshipIds) {
    // Delegates to the inherited id-to-uuid mapping for the given ids.
    return super.getUuidsFromIds(recordRelationshipIds);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String[] recordRelationshipUuids) {
    return super.getIdsFromUuids(recordRelationshipUuids);
  }

  @Override
  public List<ReadOnlyRecordRelationship> getRelationshipsWithTargetRecordType(String recordTypeUuid) {
      // Matches rows whose targetRecordTypeUuid equals the given uuid, passed as a one-element
      // parameter list.
      return new HibernateCriteriaBuilder(getSession(), getEntityName())
              .property("targetRecordTypeUuid")
              .parameters(Collections.singletonList(recordTypeUuid))
              .getList();
  }

  @Override
  public ReadOnlyRecordRelationship getRelationshipByUuid(String relationshipUuid) {
    // Uses the builder's getUnique, so at most one row is expected per relationship uuid.
    return (ReadOnlyRecordRelationship) new HibernateCriteriaBuilder(getSession(), getEntityName())
            .property("uuid")
            .parameters(Collections.singletonList(relationshipUuid))
            .getUnique();
  }

  @Override
  public List<Object[]> getRelationshipsGroupedByType() {
    // After formatting, the text is "SELECT relationship_type, COUNT(*) as count FROM
    // record_type_relationships GROUP BY relationship_type ORDER BY relationship_type ASC".
    String query = "SELECT %s, COUNT(*) as %s FROM %s GROUP BY %s ORDER BY %s ASC";
    String countAlias = "count";

    SQLQuery relationshipTypeQuery = getSession().createSQLQuery(String.format(query,
        "relationship_type",
        countAlias,
        "record_type_relationships",
        "relationship_type",
        "relationship_type"));
    // Each row comes back as Object[]{Byte type, Long count}, ordered by type.
    relationshipTypeQuery.addScalar("relationship_type", StandardBasicTypes.BYTE);
    relationshipTypeQuery.addScalar(countAlias, StandardBasicTypes.LONG);

    return (List<Object[]>) relationshipTypeQuery.list();
  }

  @Override
  public Object getNumRecordTypesWithRelationships() {
    String query = "SELECT COUNT(DISTINCT %s) as %s FROM %s WHERE NOT %s LIKE %s AND NOT %s LIKE %s";
    String countAlias = "count";
    // Appends % and wraps the value in single quotes, so the uuid column is excluded when it
    // starts with the users record type uuid. The documents value on the next line works the same
    // way.
    String userRecordTypeUuidWildcard = String.format("'%s'", KnownRecordType.USERS_RECORD_TYPE.getUuid() + "%");
    String documentRecordTypeUuidWildcard = String.format("'%s'", KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid() + "%");

    SQLQuery numRecordTypesWithRelationshipsQuery = getSession().createSQLQuery(String.format(query,
        "src_rt_id",
        countAlias,
        "record_type_relationships",
        "uuid",
        userRecordTypeUuidWildcard,
        "uuid",
        documentRecordTypeUuidWildcard));
    numRecordTypesWithRelationshipsQuery.addScalar(countAlias, StandardBasicTypes.LONG);
    // COUNT DISTINCT over src_rt_id gives one row, returned as a Long object.
    return numRecordTypesWithRelationshipsQuery.uniqueResult();
  }

  @Override
  public Optional<Object> getMaxNumberOfRelationships() {
    // Counts relationships per source record type and sorts the counts from high to low.
    String query = "SELECT COUNT(*) as %s FROM %s GROUP BY %s ORDER BY %s DESC";
    String countAlias = "count";

    SQLQuery maxRelationshipsQuery = getSession().createSQLQuery(String.format(query,
            countAlias,
            "record_type_relationships",
            "src_rt_id",
            countAlias));
    // Keeps only the first, largest count. When the table is empty there is no group, so the
    // Optional is empty.
    maxRelationshipsQuery.setMaxResults(1);
    maxRelationshipsQuery.addScalar(countAlias, StandardBasicTypes.LONG);

    return Optional.ofNullable(maxRelationshipsQuery.uniqueResult());
  }

  @Override
  public List<Long> getIdsOfRecordTypesWithRelationships() {
    // Returns each distinct sourceRecordTypeId once.
    return (List<Long>) getSession().createCriteria(getEntityName())
            .setProjection(Projections.distinct(Projections.property("sourceRecordTypeId")))
            .list();
  }

  @Override
  public List<ReadOnlyRecordRelationship> getByUuids(Set<String> uuids) {
    return super.getByUuid(uuids);
  }

  @Override
  public List<Object[]> getCascadingRelationshipsGroupedByType() {
    // The code of CASCADING is formatted straight into the SQL. The result is "... WHERE
    // update_behavior = <code> GROUP BY relationship_type", with no ordering.
    String query = "SELECT %s, COUNT(*) AS %s FROM %s WHERE %s = %s GROUP BY %s";
    String countAlias = "cascading";

    SQLQuery numCascadingRelationshipsQuery = getSession().createSQLQuery(String.format(query,
            "relationship_type",
            countAlias,
            "record_type_relationships",
            "update_behavior",
            UpdateBehavior.CASCADING.getCode(),
            "relationship_type"));
    // Rows come back as Object[]{Byte type, Long cascading count}. Types with no cascading rows
    // are absent.
    numCascadingRelationshipsQuery.addScalar("relationship_type", StandardBasicTypes.BYTE);
    numCascadingRelationshipsQuery.addScalar(countAlias, StandardBasicTypes.LONG);

    return (List<Object[]>) numCascadingRelationshipsQuery.list();
  }

    @Override
  public Class<RecordRelationshipCfg> getEntityClass() {
    return RecordRelationshipCfg.class;
  }
}
