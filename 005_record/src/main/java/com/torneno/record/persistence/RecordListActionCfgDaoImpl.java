package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.actions.persistence.RecordListActionCfgDao;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.RecordListActionCfg;

import java.util.List;

/**
 * Exposes record list action configurations through RecordListActionCfgDao, with loading done by
 * the generic Hibernate DAO over the RecordListActionCfg entity.
 */
public class RecordListActionCfgDaoImpl extends GenericDaoHbImpl<ReadOnlyRecordAction, Long> implements RecordListActionCfgDao {
    public RecordListActionCfgDaoImpl(DaoContext socDaoContext) {
        super(socDaoContext);
    }

    @Override
    public List<ReadOnlyRecordAction> getAll() {
        return super.getAll();
    }

    /**
     * Names RecordListActionCfg as the mapped entity, so getAll returns list action configurations
     * typed as ReadOnlyRecordAction.
     */
    @Override
    public Class<? extends ReadOnlyRecordAction> getEntityClass() {
        return RecordListActionCfg.class;
    }
}
