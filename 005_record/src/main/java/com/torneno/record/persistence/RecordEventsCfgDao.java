/*
 * Stores and reads record events configuration entities through the generic Hibernate DAO and
 * publishes them through RecordEventsCfgStorage. Lookups are by the event record type uuid or by
 * the entity's own uuid, plus a count of the distinct base record types that appear across all
 * configurations.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.entities.RecordEventsCfgEntity;
import com.torneno.recordevents.persistence.RecordEventsCfgStorage;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;

public class RecordEventsCfgDao extends GenericDaoHbImpl<RecordEventsCfgEntity, Long>
        implements RecordEventsCfgStorage<RecordEventsCfgEntity> {

    public RecordEventsCfgDao(DaoContext context) {
        super(context);
    }

    @Override
    public Class<RecordEventsCfgEntity> getEntityClass() {
        return RecordEventsCfgEntity.class;
    }

    @Override
    public List<RecordEventsCfgEntity> getByEventRecordTypeUuid(String uuid) {
        return getListByProperty("eventRecordTypeUuid", Collections.singleton(uuid));
    }

    @Override
    public RecordEventsCfgEntity get(String uuid) {
        return super.getByUuid(uuid);
    }

    @Override
    public Long getUniqueBaseRecordTypeCount() {
        // Projects the distinct baseRecordTypeUuid values and passes that criteria to the
        // inherited count helper. Several configurations that share a base record type therefore
        // count once.
        Criteria uniqueByBaseCriteria = getSession().createCriteria(getEntityName())
                .setProjection(Projections.distinct(Projections.property("baseRecordTypeUuid")));
        return getCountByCriteria(uniqueByBaseCriteria);
    }

    @Override
    public List<RecordEventsCfgEntity> getAll() {
        return super.getAll();
    }
}
