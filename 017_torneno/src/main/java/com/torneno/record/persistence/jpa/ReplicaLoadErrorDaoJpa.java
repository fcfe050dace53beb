/*
 * Reads and writes ReplicaLoadErrorImpl rows through Hibernate, selecting errors by their replica
 * load event id. Every query builds its criteria through forLoadEvents, an IN restriction on the
 * event id. The paged read and the summary read both order by ascending id, so "first" always
 * means the error with the lowest id.
 */
package com.torneno.record.persistence.jpa;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.persistence.ReplicaLoadErrorDao;
import com.torneno.record.replicaloaderror.ReplicaLoadError;
import com.torneno.record.replicaloaderror.ReplicaLoadErrorImpl;
import com.torneno.record.replicaloaderror.ReplicaLoadErrorSummary;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/** The errors of sync runs (replica load events), stored through Hibernate. */
public class ReplicaLoadErrorDaoJpa extends GenericDaoHbImpl<ReplicaLoadError, Long> implements ReplicaLoadErrorDao {
  private static final String PROP_LOAD_EVENT_ID = "replicaLoadEventId";

  public ReplicaLoadErrorDaoJpa(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<ReplicaLoadError> getAll() {
    return super.getAll();
  }

  /** The errors of the event in the order they were written, one page of them. */
  @Override
  public List<ReplicaLoadError> getErrorsForLoadEventId(Long loadEventId, PagingInfo pagingInfo) {
    // The single event id is wrapped in a one-element list, so the same IN criteria serves one
    // event here and many in the summaries.
    return getListByCriteriaAndPagingInfo(forLoadEvents(List.of(loadEventId)).addOrder(Order.asc(ID_PROPERTY)),
        pagingInfo, false, false);
  }

  @Override
  public Long getCountOfErrorsForLoadEventId(Long loadEventId) {
    // Counts every error of the event, not only one page of them.
    return getCountByCriteria(forLoadEvents(List.of(loadEventId)));
  }

  /** Per event that has errors: their count and the code of the first one written. */
  @Override
  public Map<Long, ReplicaLoadErrorSummary> getReplicaLoadErrorSummaries(Collection<Long> loadEventIds) {
    Map<Long, ReplicaLoadErrorSummary> summaries = new HashMap<>();
    // Null or empty ids return an empty map without a query, which also keeps an empty IN list out
    // of the criteria.
    if (loadEventIds == null || loadEventIds.isEmpty()) {
      return summaries;
    }
    // Ascending id order is what makes the code carried below the code of the first error written
    // for each event.
    List<ReplicaLoadError> errors = getListByCriteria(forLoadEvents(loadEventIds).addOrder(Order.asc(ID_PROPERTY)));
    for (ReplicaLoadError error : errors) {
      // Example: errors with ids 4, 6 and 9 for events 1, 1 and 2, with codes X, Y and Z, give
      // event 1 a count of 2 with first code X and event 2 a count of 1 with first code Z. Events
      // without errors get no entry.
      ReplicaLoadErrorSummary previous = summaries.get(error.getReplicaLoadEventId());
      // Each error replaces the event's summary with a new one that adds one to the count and
      // keeps the earlier first code.
      summaries.put(error.getReplicaLoadEventId(), previous == null
          ? new ReplicaLoadErrorSummary(error.getReplicaLoadEventId(), 1, error.getErrorCode())
          : new ReplicaLoadErrorSummary(error.getReplicaLoadEventId(), previous.getErrorCount() + 1,
              previous.getFirstErrorCode()));
    }
    return summaries;
  }

  @Override
  public Long create(ReplicaLoadError replicaLoadError) {
    return super.create(replicaLoadError);
  }

  private DetachedCriteria forLoadEvents(Collection<Long> loadEventIds) {
    return DetachedCriteria.forEntityName(getEntityName()).add(Restrictions.in(PROP_LOAD_EVENT_ID, loadEventIds));
  }

  @Override
  public Class<ReplicaLoadErrorImpl> getEntityClass() {
    return ReplicaLoadErrorImpl.class;
  }
}
