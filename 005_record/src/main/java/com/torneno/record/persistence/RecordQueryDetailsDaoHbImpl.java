/*
 * Reads and writes query-detail rows that are keyed by a SHA-256 value, and finds detail rows that
 * no query summary points to. Batch creation goes through the inherited create-or-skip path. That
 * path can ask getExistingObjectIdentifier for the id of a matching row, and the lookup is by
 * hash. The orphan search uses a correlated NOT EXISTS subquery against the summary entity and is
 * bounded by the batch size.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.entities.queryperformancemonitor.RecordQueryDetails;
import com.torneno.record.entities.queryperformancemonitor.RecordQuerySummary;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.log4j.Logger;
import org.hibernate.query.Query;

public class RecordQueryDetailsDaoHbImpl extends GenericDaoHbImpl<ReadOnlyRecordQueryDetails, Long> implements RecordQueryDetailsDao {

  private static final Logger LOG = Logger.getLogger(RecordQueryDetailsDaoHbImpl.class);


  public RecordQueryDetailsDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public ReadOnlyRecordQueryDetails getBySha256Value(String sha256Value) {
    // Looks up rows through the queryDetailsSha256 property with a one-element list. It returns
    // the first match, or null when no row has this hash.
    List<ReadOnlyRecordQueryDetails> recordQueryDetails = getListByProperty("queryDetailsSha256", Lists.newArrayList(sha256Value));
    return recordQueryDetails.stream()
        .findFirst()
        .orElse(null);
  }

  @Override
  public List<Long> createAllWithBatchSize(List<ReadOnlyRecordQueryDetails> recordQueryDetails) {
    // Uses a fixed batch size of 100 and the inherited create-or-skip variant, unlike the summary
    // DAO's plain create.
    return super.createOrSkipAllWithBatchSize(recordQueryDetails, 100);
  }

  @Override
  protected Long getExistingObjectIdentifier(ReadOnlyRecordQueryDetails details) {
    // A null here means no row with the same hash exists. A non-null value is the id of the row
    // already stored for that hash.
    ReadOnlyRecordQueryDetails preexistingDetails = getBySha256Value(details.getQueryDetailsSha256());
    return preexistingDetails == null ? null : preexistingDetails.getId();
  }

  @Override
  public Class<? extends RecordQueryDetails> getEntityClass() {
    return RecordQueryDetails.class;
  }

  /**
   * Builds criteria approximately equivalent to:
   * SELECT rqd.ID FROM record_query_details rqd WHERE NOT EXISTS (
   *  SELECT DISTINCT rqs.query_details_id from record_query_summary rqs WHERE rqs.query_details_id = rqd.id
   * ) LIMIT :maxResults
   */
  @Override
  public List<Long> getOrphanedDetailIds(int batchSize) {
    CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
    CriteriaQuery<Long> queryDetailsQuery = cb.createQuery(Long.class);
    Root<RecordQueryDetails> queryDetailsRoot =
        queryDetailsQuery.from(RecordQueryDetails.class);

    // build the sub query first
    Subquery<Long> querySummarySubquery =
        queryDetailsQuery.subquery(Long.class);
    Root<RecordQuerySummary> querySummaryRoot =
        querySummarySubquery.from(RecordQuerySummary.class);
    // The subquery is correlated through queryDetailsRoot, so it tests each outer detail row on
    // its own. Distinct does not change the result of EXISTS.
    querySummarySubquery.select(querySummaryRoot.get("queryDetailsId"))
        .where(cb.equal(querySummaryRoot.get("queryDetailsId"),
            queryDetailsRoot.get("id")
        ))
        .distinct(true);

    // build the main select using the sub query
    queryDetailsQuery.select(queryDetailsRoot.get("id"))
        .where(cb.not(cb.exists(querySummarySubquery)));

    // finally create the query from the criteria object
    Query<Long> orphanedDetailsQuery =
        (Query<Long>) getSession()
        .createQuery(queryDetailsQuery)
        .setMaxResults(batchSize);

    // Returns at most batchSize ids, and no order is set. Repeated calls return orphans again
    // until those rows are removed or a summary references them.
    return orphanedDetailsQuery.getResultList();
  }
}
