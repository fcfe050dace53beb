/*
 * Computes statistics over record-type source configurations and projects selected columns from
 * them. Some counts use native SQL on record_type_sources. Others use criteria on the mapped
 * entity, which the inherited getCountByCriteria counts. The record-id-generator count first reads
 * the database product from the JDBC connection so that it can choose a length function.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.KnownRecordType;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

public class RecordSourceCfgDaoImpl extends GenericDaoHbImpl<ReadOnlyRecordSource, Long> implements RecordSourceCfgDao {

  public RecordSourceCfgDaoImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<Object[]> getRecordTypeWithSourceFiltersCountGroupedBySourceType() {
    String tableName = "record_type_sources";
    String sourceType = "source_type";
    String sourceFilterExpr = "source_filter_expr";
    String sourceFilterAlias = "sourceFilterExpr";

    // Per source type, the CASE adds 1 only for a non-null, non-empty filter expression. Rows with
    // 'x', null and '' give a sum of 1.
    String query = "SELECT %s, SUM(case when %s is null or %s like '' then 0 else 1 end) AS %s FROM %s GROUP BY %s";

    SQLQuery sourceFiltersQuery = getSession().createSQLQuery(String.format(query,
        sourceType,
        sourceFilterExpr,
        sourceFilterExpr,
        sourceFilterAlias,
        tableName,
        sourceType));
    // Rows come back as Object[]{Byte sourceType, Long filterCount}.
    sourceFiltersQuery.addScalar(sourceType, StandardBasicTypes.BYTE);
    sourceFiltersQuery.addScalar(sourceFilterAlias, StandardBasicTypes.LONG);
    return (List<Object[]>) sourceFiltersQuery.list();
  }

  @Override
  public long getRecordTypeWithRrsfCount() {
    // The % on both sides matches any filter expression that contains the name anywhere.
    String query = "SELECT COUNT(id) AS count "
        + "FROM record_type_sources WHERE source_filter_expr LIKE '"
        + "%SYSTEM_SYSRULES_relatedRecordSyncFilter%'";

    SQLQuery sourceFiltersQuery = getSession().createSQLQuery(query);
    sourceFiltersQuery.addScalar("count", StandardBasicTypes.LONG);
    // COUNT always yields one row, so the Long result unboxes to a long.
    return (long) sourceFiltersQuery.uniqueResult();
  }

  @Override
  public long getRecordTypeWithRateLimitCount() {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    // Counts only sources that have a readRateLimit set.
    criteria.add(Restrictions.isNotNull("readRateLimit"));
    return getCountByCriteria(criteria);
  }

  /**
   * NOT( sourceUuid LIKE("%SYSTEM_SYSDS_allUsers")
   *    OR sourceUuid LIKE("%SYSTEM_SYSDS_allDocuments") )
   *  AND (skip_failure_enabled = true)
   *
   */
  @Override
  public long getRecordTypeWithSkipFailureEnabledCount() {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());

    // A row is excluded when its sourceUuid ends with the source expression uuid of the users or
    // documents type, since the pattern has a leading % only.
    final LogicalExpression shouldLogRecordTypeWithSkipFailureEnabled = Restrictions.and(
        Restrictions.not(
            Restrictions.or(
                Restrictions.like("sourceUuid", "%" + KnownRecordType.USERS_RECORD_TYPE.getSourceExprUuid()),
                Restrictions.like("sourceUuid", "%" + KnownRecordType.DOCUMENTS_RECORD_TYPE.getSourceExprUuid())
            )
        ),
        Restrictions.eq("skipFailureEnabled", true)
    );



    criteria.add(shouldLogRecordTypeWithSkipFailureEnabled);
    return getCountByCriteria(criteria);
  }

  @Override
  public List<Object[]> getSourceTypeAndUuid() {
    // Each row is Object[]{recordTypeId, sourceTypeByte, sourceUuid}. No restriction is applied,
    // so every source row is returned.
    ProjectionList columns =
        Projections.projectionList()
            .add(Projections.property("recordTypeId"))
            .add(Projections.property("sourceTypeByte"))
            .add(Projections.property("sourceUuid"));

    Criteria criteria = getSession().createCriteria(getEntityName())
        .setProjection(columns);

    return criteria.list();
  }

  @Override
  public List<Object[]> getSourceTypeSubTypeAndUuid() {
    // Same as getSourceTypeAndUuid, with sourceSubTypeByte inserted as the third element.
    ProjectionList columns =
        Projections.projectionList()
            .add(Projections.property("recordTypeId"))
            .add(Projections.property("sourceTypeByte"))
            .add(Projections.property("sourceSubTypeByte"))
            .add(Projections.property("sourceUuid"));

    Criteria criteria = getSession().createCriteria(getEntityName())
        .setProjection(columns);

    return criteria.list();
  }

  @Override
  public long getRecordTypesWithRecordIdGeneratorCount() {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    DatabaseType databaseType = getDatabaseType();
    // Produces "len(record_id_generator_uuid) > 0" on SQL Server and
    // "length(record_id_generator_uuid) > 0" otherwise. A null uuid makes the comparison not true,
    // so that row is not counted.
    criteria.add(Restrictions.sqlRestriction(String.format("%s(%s) > 0",
        databaseType == DatabaseType.SQLSERVER ? "len" : "length",
        "record_id_generator_uuid")));
    return getCountByCriteria(criteria);
  }

  private DatabaseType getDatabaseType() {
    List<DatabaseType> list = new ArrayList<>();
    // A lambda can only use effectively final locals, so the result is carried out through the
    // list that doWork fills while it runs with the JDBC connection.
    getSession().doWork((Connection connection) ->
        list.add(
            DatabaseType.getDatabaseType(connection.getMetaData().getDatabaseProductName(), connection.getMetaData().getDriverName())
        )
    );
    // Reads the single element that the lambda added.
    return list.get(0);
  }

  @Override
  public Class<? extends ReadOnlyRecordSource> getEntityClass() {
    return RecordSourceCfg.class;
  }
}
