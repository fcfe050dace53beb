package com.torneno.record.queryperformancemonitor.persistence;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.rdbms.hb.AppianLikeExpression;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryCriteriaBuilder;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Implementation of the hibernate DetachedCriteria builder for the Record query summary persistence layer.
 *
 */
public class RecordQuerySummaryCriteriaBuilderImpl extends RecordQuerySummaryCriteriaBuilder {

    /**
     * A DetachedCriteria object is like a criteria query of a simple subset based on the underlying entity.
     * <p>
     * This is used to build a parameterized SQL statement that can be reused across multiple queries rather than
     * sending a raw SQL statement to be parsed.
     *
     * @param criteriaEntityName
     *            the name of the persistence entity used to execute the database query against.
     * @return a prepared DetachedCriteria that can be reused for multiple queries.
     */
    @Override
    public DetachedCriteria build(String criteriaEntityName) {
        // Every restriction added below is ANDed, so a builder with nothing set yields a criteria
        // that matches all rows of the entity.
        DetachedCriteria criteria = DetachedCriteria.forEntityName(criteriaEntityName);
        if (StringUtils.isNotEmpty(traceIdExactString)) {
            criteria.add(Restrictions.eq("traceId", traceIdExactString));
        }
        // Both time bounds give an inclusive BETWEEN; with only one set, the other side is left
        // open but still inclusive.
        if (startTimeEpochMs != null && endTimeEpochMs != null) {
            criteria.add(Restrictions.between("startTime", startTimeEpochMs, endTimeEpochMs));
        } else if (startTimeEpochMs != null) {
            criteria.add(Restrictions.ge("startTime", startTimeEpochMs));
        } else if (endTimeEpochMs != null) {
            criteria.add(Restrictions.le("startTime", endTimeEpochMs));
        }
        // The collection fields must be non-null because isEmpty is called directly; an empty one
        // adds no restriction, so it means "any", not "none".
        if (!recordTypeUuids.isEmpty()) {
            criteria.add(Restrictions.in("recordTypeUuid", recordTypeUuids));
        }
        // Bounds form a half-open range: lower is exclusive (gt), upper is inclusive (le). With
        // lower 100 and upper 200, 200 matches but 100 does not.
        if (executionTimeLowerBound != null) {
            criteria.add(Restrictions.gt("executionTime", executionTimeLowerBound));
        }
        if (executionTimeUpperBound != null) {
            criteria.add(Restrictions.le("executionTime", executionTimeUpperBound));
        }
        if (StringUtils.isNotEmpty(queryUuidSearchString)) {
            // MatchMode.ANYWHERE makes this a substring match, unlike the exact traceId check
            // above.
            criteria.add(new AppianLikeExpression("queryUuid", queryUuidSearchString, MatchMode.ANYWHERE, true));
        }
        if (waitTimeLowerBound != null) {
            criteria.add(Restrictions.gt("waitTime", waitTimeLowerBound));
        }
        if (waitTimeUpperBound != null) {
            criteria.add(Restrictions.le("waitTime", waitTimeUpperBound));
        }
        // A null Boolean counts as false.
        if (waitTimeOnlyUnavailable != null && waitTimeOnlyUnavailable) {
            criteria.add(Restrictions.isNull("waitTime"));
        }
        if (StringUtils.isNotEmpty(errorCodeSearchString)) {
            criteria.add(new AppianLikeExpression("errorCode", errorCodeSearchString, MatchMode.ANYWHERE, true));
        }
        if (errorCodeOnlyNull != null && errorCodeOnlyNull) {
            criteria.add(Restrictions.isNull("errorCode"));
        }
        if (!issuers.isEmpty()) {
            criteria.add(Restrictions.in("issuer", issuers));
        }
        if (StringUtils.isNotEmpty(issuerUuidSearchStringCE)) {
            criteria.add(new AppianLikeExpression("issuer", issuerUuidSearchStringCE, MatchMode.ANYWHERE, true));
        }
        if (StringUtils.isNotEmpty(traceIdSearchString)) {
            criteria.add(new AppianLikeExpression("traceId", traceIdSearchString, MatchMode.ANYWHERE, true));
        }
        if (!topLevelInterfaceUuids.isEmpty()) {
            criteria.add(Restrictions.in("topDesignObjectUuid", topLevelInterfaceUuids));
        }
        if (!ruleUuids.isEmpty()) {
            criteria.add(Restrictions.in("currentDesignObjectUuid", ruleUuids));
        }
        // Component names that RecordQuerySource does not recognise are dropped. If none resolve,
        // no source restriction is added at all, so the query is not narrowed.
        if (!components.isEmpty()) {
            Set<Byte> querySourceBytes = new HashSet<>();
            for (String component : components) {
                RecordQuerySource recordQuerySource = RecordQuerySource.getRecordQuerySource(component);
                if (recordQuerySource != null) {
                    querySourceBytes.add(recordQuerySource.getSourceByte());
                }
            }
            if (!querySourceBytes.isEmpty()) {
                criteria.add(Restrictions.in("querySourceByte", querySourceBytes));
            }
        }
        return criteria;
    }
}
