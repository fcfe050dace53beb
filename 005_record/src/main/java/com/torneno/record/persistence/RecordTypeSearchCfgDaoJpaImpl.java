/*
 * Counts record-type search configurations grouped by a caller-chosen set of properties. It builds
 * one projection list that groups by every property and then adds a COUNT aggregation, and runs it
 * as a detached criteria bound to the current session.
 */
package com.torneno.record.persistence;

import com.torneno.common.query.AggregationFunction;
import com.torneno.rdbms.hb.AggregationProjections;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.entities.RecordTypeSearchCfg;
import com.torneno.record.recordtypesearch.RecordTypeSearch;
import com.torneno.record.recordtypesearch.RecordTypeSearchCfgDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public class RecordTypeSearchCfgDaoJpaImpl extends GenericDaoHbImpl<RecordTypeSearch, Long> implements RecordTypeSearchCfgDao {

  public RecordTypeSearchCfgDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<Object[]> getCountsGroupedByProperties(Iterable<String> properties) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());

    ProjectionList projectionList = Projections.projectionList();
    // Each property becomes a group-by column in iteration order. With properties ["a", "b"], each
    // row is Object[]{a, b, count}.
    for (String property : properties) {
      projectionList.add(Projections.groupProperty(property));
    }

    // The count is taken over the first property. On an empty iterable, next() throws
    // NoSuchElementException.
    projectionList.add(AggregationProjections.from(AggregationFunction.COUNT, properties.iterator().next()));
    dCrit.setProjection(projectionList);

    // The detached criteria is bound to the current session only at this point.
    return dCrit.getExecutableCriteria(getSession()).list();
  }

  @Override
  public Class<RecordTypeSearchCfg> getEntityClass() {
    return RecordTypeSearchCfg.class;
  }
}
