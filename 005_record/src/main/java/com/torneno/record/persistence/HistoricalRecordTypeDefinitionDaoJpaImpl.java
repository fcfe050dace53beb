/*
 * Reads historical snapshots of record type definitions through Hibernate criteria and HQL. All
 * past versions of one record type share a uuid, and their ascending database ids give the version
 * order. getAllIdsByUuid supplies that order, and getVersionIdToVersionNumMapping turns it into
 * 1-based version numbers. It then adds a sentinel id that stands for the live version. The other
 * methods page through the snapshots of one uuid, count them, or report the smallest or largest
 * number of snapshots kept for any record type.
 */
package com.torneno.record.persistence;

import com.torneno.common.CastUtil;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.domain.HistoricalRecordTypeDefinition;
import com.torneno.record.domain.ReadOnlyHistoricalRecordTypeDefinition;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.ContentConstants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HistoricalRecordTypeDefinitionDaoJpaImpl
    extends GenericDaoHbImpl<ReadOnlyHistoricalRecordTypeDefinition, Long>
    implements HistoricalRecordTypeDefinitionDao {

    /**
     * Sentinel id used as the key for the current version of a record type. Long.MAX_VALUE keeps
     * it apart from the ids that the database assigns to stored snapshots.
     */
    public static final Long ID_OF_LATEST_HISTORICAL_RECORD_TYPE = Long.MAX_VALUE;

    public HistoricalRecordTypeDefinitionDaoJpaImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public PropertiesSubset query(Query query) {
        // The lambda builds a fresh Criteria on each call, so handing the same supplier to both
        // parameters of the inherited query gives each use its own Criteria rather than a shared
        // one.
        Supplier<Criteria> supplier = () -> getSession().createCriteria(HistoricalRecordTypeDefinition.class);
        return super.query(supplier, supplier, query);
    }

    @Override
    public Map<Long, Integer> getVersionIdToVersionNumMapping(String uuid) {
        List<Long> historicalVersionsInAscendingOrder = getAllIdsByUuid(uuid);
        Map<Long, Integer> historicalVersionIdsWithVersionNumber = new HashMap<>();
        final int maxVersion = historicalVersionsInAscendingOrder.size();
        // The loop index starts at 1 so that it is the version number itself, and index - 1 reads
        // the matching list position.
        for (int index = 1; index <= maxVersion; index++) {
            final int versionNumber = index;
            historicalVersionIdsWithVersionNumber.put(historicalVersionsInAscendingOrder.get(index - 1), versionNumber);
        }

        // The placeholder id of the latest version of the record type maps to the current version number.
        historicalVersionIdsWithVersionNumber.put(ID_OF_LATEST_HISTORICAL_RECORD_TYPE, ContentConstants.VERSION_CURRENT);
        return historicalVersionIdsWithVersionNumber;
    }

    @Override
    public List<Long> getAllIdsByUuid(String uuid) {
        // Projects only the id and sorts ascending by id, which is the order that
        // getVersionIdToVersionNumMapping relies on when it assigns version numbers.
        Criteria criteria = getSession().createCriteria(getEntityName());
        criteria.add(Restrictions.eq("uuid", uuid));
        criteria.addOrder(Order.asc("id"));
        criteria.setProjection(Projections.id());

        return CastUtil.cast(criteria.list());
    }

    @Override
    public List<ReadOnlyHistoricalRecordTypeDefinition> getAllByUuidWithPaging(String uuid, PagingInfo pagingInfo) {
        Criteria criteria = getSession().createCriteria(getEntityName());
        criteria.add(Restrictions.eq("uuid", uuid));
        criteria.setMaxResults(pagingInfo.getBatchSize());
        criteria.setFirstResult(pagingInfo.getStartIndex());
        criteria.addOrder(getOrderFromPagingInfo(pagingInfo));

        return CastUtil.cast(criteria.list());
    }

    /**
     * Turns the caller's sort request into a single Hibernate Order. A null pagingInfo, a null
     * sort list or an empty sort list all fall back to ascending id, which matches version order.
     */
    private Order getOrderFromPagingInfo(PagingInfo pagingInfo) {
        if (pagingInfo != null) {
            List<SortInfo> sortInfoList = pagingInfo.getSort();
            if (sortInfoList != null &&  !sortInfoList.isEmpty()) {
                // Even if multiple sort conditions are passed in, we are only using the first one.
                SortInfo sortInfo = sortInfoList.get(0);
                String field = sortInfo.getField();
                if (sortInfo.isAscending()) {
                    return Order.asc(field);
                }
                return Order.desc(field);
            }
        }

        return Order.asc("id");
    }

    @Override
    public int countByCurrentRecordTypeUuid(String uuid) {
        // Counts every snapshot row whose uuid matches. The long count from the inherited helper
        // is narrowed to int.
        DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
        dCrit.add(Restrictions.eq("uuid", uuid));
        return (int) getCountByCriteria(dCrit);
    }

    @Override
    public int getMaxVersionsPerRecordType() {
        return getMinOrMaxVersionsPerRecordType(true);
    }

    @Override
    public int getMinVersionsPerRecordType() {
        return getMinOrMaxVersionsPerRecordType(false);
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_HIBERNATE", justification = "no user generated values")
    private int getMinOrMaxVersionsPerRecordType(boolean isMax) {
        Session s = getSession();
        // The only value concatenated into this HQL is the entity name and a fixed sort keyword
        // chosen by the boolean, with no caller-supplied text.
        org.hibernate.Query query = s.createQuery("select count(id) as countPerRecordType from " + getEntityName()
                + " group by recordTypeId order by countPerRecordType " + (isMax ? "desc" : "asc"));
        query.setMaxResults(1);
        Number n = (Number)  query.uniqueResult();
        return n == null ? 0 : n.intValue();
    }

    @Override
    public Class<? extends ReadOnlyHistoricalRecordTypeDefinition> getEntityClass() {
        return HistoricalRecordTypeDefinition.class;
    }
}
