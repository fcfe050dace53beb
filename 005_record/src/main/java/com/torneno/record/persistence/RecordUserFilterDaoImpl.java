/*
 * Projects selected columns from field configurations for user filters. The public getColumns
 * starts a fresh criteria on the mapped FieldCfg entity each time and hands it to a private
 * overload, which adds the restriction and projection and runs the query.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.ReadOnlyFieldCfg;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class RecordUserFilterDaoImpl extends GenericDaoHbImpl<ReadOnlyFieldCfg, Long> implements RecordUserFilterDao {

  public RecordUserFilterDaoImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<Object[]> getUserFiltersWithRelatedRecordField() {
    ProjectionList columns =
        Projections.projectionList()
            .add(Projections.property("sourceRef"))
            .add(Projections.property("relatedRecordFieldUuid"));

    // Each row is Object[]{sourceRef, relatedRecordFieldUuid}, limited to fields whose
    // relatedRecordFieldUuid is set.
    return getColumns(columns, Restrictions.isNotNull("relatedRecordFieldUuid"));
  }

  /**
   * Callers can pass any projection and restriction. The result rows follow the order of the
   * projection columns.
   */
  public List<Object[]> getColumns(ProjectionList columns, Criterion restrictions) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    return getColumns(criteria, columns, restrictions);
  }

  private List<Object[]> getColumns(Criteria criteria, ProjectionList columns, Criterion restrictions) {
    // Criteria.add returns the same criteria, so sourceCriteria and criteria are one object.
    Criteria sourceCriteria = criteria.add(restrictions).setProjection(columns);
    return sourceCriteria.list();
  }

  @Override
  public Class<? extends ReadOnlyFieldCfg> getEntityClass() {
    return FieldCfg.class;
  }
}
