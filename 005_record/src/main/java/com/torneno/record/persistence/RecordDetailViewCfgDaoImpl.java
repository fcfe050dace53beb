package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.detailview.persistense.RecordDetailViewCfgDao;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.ReadOnlyDetailViewCfg;

import java.util.List;

/**
 * Exposes detail view configurations through RecordDetailViewCfgDao, backed by the DetailViewCfg
 * entity. The inherited generic Hibernate DAO does the actual loading.
 */
public class RecordDetailViewCfgDaoImpl extends GenericDaoHbImpl<ReadOnlyDetailViewCfg, Long> implements RecordDetailViewCfgDao {

    public RecordDetailViewCfgDaoImpl(DaoContext context) {
        super(context);
    }

    @Override
    public List<ReadOnlyDetailViewCfg> getAll() {
        return super.getAll();
    }

    /**
     * Tells the generic DAO which mapped entity to query. getAll and the other inherited methods
     * read DetailViewCfg rows.
     */
    @Override
    public Class<DetailViewCfg> getEntityClass() {
        return DetailViewCfg.class;
    }

}
