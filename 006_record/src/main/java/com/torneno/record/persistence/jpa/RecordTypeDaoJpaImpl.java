/*
 * Stores and loads record types through Hibernate criteria, adding record-type rules on top of a
 * generic role-map DAO. Lookups by id, uuid or url stub share one criteria builder: it eager-loads
 * the role map, fetches a unique result, initializes only the lazy collections the requested view
 * asks for, then sets the user's role name. Merging a stored record type first copies the stored
 * detail view config ids onto incoming configs that have the same url stub. Name suggestions run a
 * starts-with query and, if that does not fill the page, a contains query, with starts-with
 * matches listed first. Visibility filters are widened so public record types always pass, and
 * deleting a record type removes its followings first.
 */
package com.torneno.record.persistence.jpa;

import com.appian.core.collections.Iterables2;
import com.appian.core.collections.Maps2;
import com.torneno.rdbms.hb.AppianLikeExpression;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoWithRoleMapHbImpl;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeDescriptor;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class RecordTypeDaoJpaImpl extends GenericDaoWithRoleMapHbImpl<RecordType, Long> implements RecordTypeDao {

    public RecordTypeDaoJpaImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Map<Long, String> getUuidsFromIds(Long... ids) {
        return super.getUuidsFromIds(ids);
    }

    @Override
    public Map<String, Long> getIdsFromUuids(String... uuids) {
        return super.getIdsFromUuids(uuids);
    }

    @Override
    public List<RecordType> getAll() {
        return super.getAll();
    }

    @Override
    public List<RecordType> getAll(PagingInfo pagingInfo) {
        return super.getAll(pagingInfo, true);
    }

    @Override
    public RecordType getRecordType(Long id, View view) {
        return getRecordTypeWithRestriction("id", id, view);
    }

    @Override
    public RecordType getRecordType(String uuid, View view) {
        return getRecordTypeWithRestriction("uuid", uuid, view);
    }

    @Override
    public RecordType findByUrlStub(String urlStub, View view) {
        return getRecordTypeWithRestriction("urlStub", urlStub, view);
    }

    /**
     * @param urlStub
     * @param view
     * @param dashboardUrlStub may be null
     */
    @Override
    public RecordType findByUrlStub(String urlStub, View view, String dashboardUrlStub) {
        // The dashboard stub only matters for views other than Full and Template, where it picks
        // the single detail view whose related actions get loaded.
        return getRecordTypeWithRestriction("urlStub", urlStub, view, dashboardUrlStub);
    }

    private RecordType getRecordTypeWithRestriction(String property, Object value, View view) {
        // With no dashboard stub, detail view related actions load only for the Full and Template
        // views.
        return getRecordTypeWithRestriction(property, value, view, null);
    }

    private RecordType getRecordTypeWithRestriction(String property, Object value, View view, String dashboardUrlStub) {
        // The alias "recordType" must match the alias given to the role-map eager loading on the
        // next line.
        DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName(), "recordType");
        createRoleMapEagerLoadingCriteria(dCrit, "recordType");
        dCrit.add(Restrictions.eq(property, value));

        // A null result means no match, and the steps below are skipped.
        RecordType rt = getUniqueResultByCriteria(dCrit);
        if (rt != null) {
            initialize(rt, view, dashboardUrlStub);
            setUserRoleName(rt); // all query maps in this dao join on the roleMap, so we can do this here
        }

        return rt;
    }

    /**
     * Forces lazy collections to load according to the view's flags, so callers can read them
     * after the lookup returns.
     */
    private void initialize(RecordType rt, View view, String dashboardUrlStub) {
        if (rt == null)
            return;

        if (view.loadDefaultFilters()) {
            Hibernate.initialize(rt.getDefaultFilters());
        }
        if (view.loadRelatedActionCfgs()) {
            Hibernate.initialize(rt.getRelatedActionCfgs());
        }
        if (view.loadDetailViewCfgs()) {
            Hibernate.initialize(rt.getDetailViewCfgs());

            List<DetailViewCfg> detailViewCfgs = rt.getDetailViewCfgs();
            if (detailViewCfgs != null) {
                // Full and Template load related actions for every detail view; other views load
                // them only for the detail view matching the dashboard stub.
                if (view == View.Full || view == View.Template) {
                    for (DetailViewCfg detailViewCfg : detailViewCfgs) {
                        Hibernate.initialize(detailViewCfg.getRelatedActionCfgs());
                    }
                } else if (dashboardUrlStub != null) {
                    // An unknown dashboard stub yields null here and nothing extra is loaded.
                    DetailViewCfg detailViewCfg = rt.getDetailViewCfgByUrlStub(dashboardUrlStub);
                    if (detailViewCfg != null) {
                        Hibernate.initialize(detailViewCfg.getRelatedActionCfgs());
                    }
                }
            }
        }
        if (view.loadFieldCfgs()) {
            Set<FieldCfg> fieldCfgs = rt.getFieldCfgs();
            Hibernate.initialize(fieldCfgs);
            if (fieldCfgs != null) {
                // Facet options of each field config are loaded too, so loading field configs also
                // pulls in their nested collection.
                for (FieldCfg cfg : fieldCfgs) {
                    Hibernate.initialize(cfg.getFacetOptions());
                }
            }
        }
    }

    @Override
    public long countByUrlStub(String urlStub) {
        DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
        dCrit.add(Restrictions.eq("urlStub", urlStub));
        return getCountByCriteria(dCrit);
    }

    @Override
    public RecordTypeStats getRecordTypeStats() {
        long totalCount = 0;
        long modelCount = 0;
        long entityCount = 0;

        // Counts are keyed by the source type string, which for a QName is its toString form,
        // "{namespace}localPart".
        LinkedHashMap<String, Long> results = getCountsGroupedByStringProperty("sourceTypeStr");
        // Example: counts of 3 process models, 2 data store entities and 1 other give total 6,
        // model 3, entity 2.
        for (String label : results.keySet()) {
            if (label.equals(new QName("http://www.appian.com/ae/types/2009", "ProcessModel").toString())) {
                modelCount = results.get(label);
                totalCount += modelCount;
            } else if (label.equals(new QName("http://www.appian.com/ae/types/2009", "DataStoreEntity").toString())) {
                entityCount = results.get(label);
                totalCount += entityCount;
            } else {
                totalCount += results.get(label);
            }
        }

        return new RecordTypeStats(totalCount, modelCount, entityCount);
    }

    @Override
    protected RecordType merge(RecordType recordType) {
        // A record type with no id has nothing stored yet, so there are no ids to relink.
        if (recordType.getId() != null) {
            relinkDetailViewCfgIds(recordType);
        }
        return super.merge(recordType);
    }

    // Gives incoming detail view configs the ids of the stored ones that share their url stub.
    private void relinkDetailViewCfgIds(RecordType recordType) {
        // The Template view is used because it loads the stored detail view configs.
        RecordType old = getRecordType(recordType.getId(), View.Template);
        Map<String, Long> dvcStubIdMap = new HashMap<>();

        List<DetailViewCfg> oldDvcs = old.getDetailViewCfgs();
        for (DetailViewCfg dvc : oldDvcs) {
            // If two stored configs share a url stub, the later one's id wins.
            dvcStubIdMap.put(dvc.getUrlStub(), dvc.getId());
        }

        List<DetailViewCfg> newDvcs = recordType.getDetailViewCfgs();
        for (DetailViewCfg dvc : newDvcs) {
            if (dvcStubIdMap.containsKey(dvc.getUrlStub())) {
                // Example: stored "summary" has id 7, so an incoming "summary" config gets id 7
                // and the merge can match it to the stored row; configs with new stubs keep their
                // own id.
                dvc.setId(dvcStubIdMap.get(dvc.getUrlStub()));
            }
        }
    }

    @Override
    public List<RecordTypeDescriptor> suggest(String query, int maxResults, Role requiredRole) {
        // A null or empty query returns an empty list without querying.
        if (Strings.isNullOrEmpty(query)) {
            return Collections.<RecordTypeDescriptor> emptyList();
        }
        final boolean ignoreCase = true;
        final LinkedHashSet<Role> allRoles = RecordType.ALL_ROLES;
        // Both queries share this page: first row 0, maxResults rows, sorted by name ascending.
        PagingInfo pi = new PagingInfo(0, maxResults, SortInfo.asc("name"));

        // Prioritize Matching started with query
        Criteria filterCriteriaStartsWith = newFilterCriteria(requiredRole, allRoles);
        filterCriteriaStartsWith.add(new AppianLikeExpression("name", query, MatchMode.START, ignoreCase));

        Criteria c1 = newLoadCriteria();

        List<RecordType> mostRelevant = getPagedByCriteria(filterCriteriaStartsWith, pi, true, c1, true); // execute the query

        // A full page of starts-with matches leaves no room for contains matches, so the second
        // query is skipped.
        if (mostRelevant.size() == pi.getBatchSize()) {
            // The record types are returned as descriptors through an unchecked cast.
            return (List<RecordTypeDescriptor>) (List<?>) mostRelevant;
        }

        Criteria filterCriteriaContains = newFilterCriteria(requiredRole, allRoles);
        // Contains matches include every starts-with match as well, so the two lists overlap.
        filterCriteriaContains.add(new AppianLikeExpression("name", query, MatchMode.ANYWHERE, ignoreCase));
        Criteria c2 = newLoadCriteria();

        List<RecordType> leastRelevant = getPagedByCriteria(filterCriteriaContains, pi, true, c2, true);

        // Order by and combine results
        Map<Long, RecordTypeDescriptor> results = new LinkedHashMap<>(mostRelevant.size() + leastRelevant.size());
        // Keying by id drops duplicates; re-putting an existing key in a LinkedHashMap keeps its
        // first position, so starts-with matches stay ahead.
        results.putAll(Maps2.newLinkedHashMap(mostRelevant, RecordType.selectId));
        results.putAll(Maps2.newLinkedHashMap(leastRelevant, RecordType.selectId));

        // Example: maxResults 5, starts-with gives A, B, C and contains gives A, X, B, Y, Z; the
        // map holds A, B, C, X, Y, Z and the result is A, B, C, X, Y.
        return Lists.newArrayList(Iterables2.take(results.values(), pi.getBatchSize()));
    }

    /**
     * Override default role/uuid filters so that records with PUBLIC security are always visible.
     */
    @Override
    protected Criterion newFilterCriterion(SecurityContext secCtx, Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
        Criterion newFilterCriterion = super.newFilterCriterion(secCtx, requiredRole, ascendingRoles);
        // Rows whose security value is at or above the public value pass even when the inherited
        // role filter would reject them.
        return Restrictions.or(Restrictions.ge("security", RecordTypeSecurity.getPublicValidSecurity()), newFilterCriterion);
    }

    public void deleteAllNonSystem() {
        Session session = getSession();
        // Loads every record type and deletes only those not flagged as system.
        List<RecordType> all = getAll();
        for (RecordType rt : all) {
            if (!rt.getIsSystem()) {
                session.delete(rt);
            }
        }
        // Flushing sends the queued deletes to the database before returning.
        session.flush();
    }

    @Override
    public void delete(Long id) {

        RecordFollowerCfgDao recordFollowerDao = (RecordFollowerCfgDao) getDao(RecordFollowerCfgDao.class);
        // Followings of the record type are removed before the record type itself is deleted.
        recordFollowerDao.deleteFollowingsForRecordType(id);

        super.delete(id);
    }

    @Override
    protected void setPublic(RecordType rt) {
        // The public flag is derived from the PUBLIC bit of the stored security value, not stored
        // on its own.
        boolean isPublic = RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, rt.getSecurity());
        rt.setPublic(isPublic);
    }

}
