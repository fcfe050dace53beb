/*
 * Exposes the stored related-action configurations through the action-configuration DAO interface,
 * mapped to the RelatedActionCfg entity.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.actions.persistence.RecordRelatedActionCfgDao;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.RelatedActionCfg;

import java.util.List;

public class RecordRelatedActionCfgDaoImpl extends GenericDaoHbImpl<ReadOnlyRecordAction, Long> implements RecordRelatedActionCfgDao {

  public RecordRelatedActionCfgDaoImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<ReadOnlyRecordAction> getAll() {
    // Delegates to the inherited getAll to satisfy the interface.
    return super.getAll();
  }

  @Override
  public Class<? extends ReadOnlyRecordAction> getEntityClass() {
    // The entity class differs from the read-only generic type, and the inherited queries run
    // against this class.
    return RelatedActionCfg.class;
  }
}
