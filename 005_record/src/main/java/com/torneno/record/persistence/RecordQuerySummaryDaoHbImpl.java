/*
 * Pages, counts and picks out batches of query-summary rows. Listing and counting build their
 * filter from the same criteria builder, so a total count matches the rows being paged. The batch
 * methods project only queryUuid. One selects rows at or before a start time, and the other orders
 * rows by start time.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.entities.queryperformancemonitor.RecordQuerySummary;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryCriteriaBuilder;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class RecordQuerySummaryDaoHbImpl extends GenericDaoHbImpl<ReadOnlyRecordQuerySummary, String> implements RecordQuerySummaryDao {

  private static final Logger LOG = Logger.getLogger(RecordQuerySummaryDaoHbImpl.class);


  public RecordQuerySummaryDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Class<? extends ReadOnlyRecordQuerySummary> getEntityClass() {
    return RecordQuerySummary.class;
  }

  public List<ReadOnlyRecordQuerySummary> getRecordQuerySummaries(
      RecordQuerySummaryCriteriaBuilder recordQuerySummaryCriteriaBuilder, PagingInfo pagingInfo) {
    // The caller's paging info is converted with toZeroBased before the criteria is built and run.
    PagingInfo zeroBasedPagingInfo = pagingInfo.toZeroBased();
    DetachedCriteria criteria = recordQuerySummaryCriteriaBuilder.build(getEntityName());
    // The two false flags are passed unchanged to the inherited paged lookup.
    return getListByCriteriaAndPagingInfo(criteria, zeroBasedPagingInfo, false, false);
  }

  public long getTotalCount(RecordQuerySummaryCriteriaBuilder recordQuerySummaryCriteria) {
    // Builds the criteria against the same entity name as getRecordQuerySummaries, so both apply
    // the same filter.
    return getCountByCriteria(recordQuerySummaryCriteria.build(getEntityName()));
  }

  @Override
  public List<String> createAllWithBatchSize(List<ReadOnlyRecordQuerySummary> recordQuerySummaries) {
    // Batches of 100, through the plain create path, so no existing-row check is made here.
    return super.createAllWithBatchSize(recordQuerySummaries, 100);
  }

  @Override
  public List<String> getBatchOlderThanStartTime(long startTimeMs, int batchSize) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    // The le restriction is inclusive. With startTimeMs of 5000, rows with a startTime of 5000 or
    // less match.
    criteria.add(Restrictions.le("startTime", startTimeMs));
    criteria.setProjection(Projections.property("queryUuid"));
    // No order is set, so which matching uuids fill the batch is not defined.
    criteria.setMaxResults(batchSize);
    return criteria.list();
  }

  @Override
  public List<String> getBatchOfOldestQueries(int batchSize) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    criteria.setProjection(Projections.property("queryUuid"));
    // Ascending startTime puts the oldest queries first, so the batch holds the batchSize earliest
    // rows.
    criteria.addOrder(Order.asc("startTime"));
    criteria.setMaxResults(batchSize);
    return criteria.list();
  }
}
