/*
 * Reads record level security configurations, with both entity lookups and native SQL statistics
 * about security rules. getNumRecordTypesWithRls and getMaxNumberOfRlsRules assemble their SQL by
 * filling String.format templates with table and column names taken from constants or literals.
 * getAllSecurityCfgsForRecordTypeIds fetches configurations by record type id through the
 * inherited property lookup.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.KnownRecordType;
import com.torneno.record.entities.RecordLevelSecurityCfg;
import com.torneno.record.recordlevelsecurity.persistence.RecordLevelSecurityDao;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.util.CollectionUtils;

public class RecordLevelSecurityDaoJpaImpl extends GenericDaoHbImpl<ReadOnlyRecordLevelSecurity, Long> implements RecordLevelSecurityDao {
    private static final String RECORD_TYPE_TABLE_NAME = "record_type";
    private static final String RECORD_TYPE_TABLE_ID_FIELD = "id";
    private static final String RECORD_TYPE_TABLE_UUID_FIELD = "uuid";

    /**
     * Builds qualified column references. For example, record_type and id become record_type.id.
     */
    private static final String SQL_COLUMN_REFERENCE_FORMAT = "%s.%s";

    public RecordLevelSecurityDaoJpaImpl(DaoContext context) {
        super(context);
    }

    @Override
    public List<ReadOnlyRecordLevelSecurity> getAll() {
        return super.getAll();
    }

    @Override
    public Object getNumRecordTypesWithRls() {
        // The template has ten placeholders, filled in order by the ten arguments below. The
        // filled query counts the distinct rt_id values in record_type_rls_rules, joined to
        // record_type on the record type id. It then drops rows whose record_type.uuid equals the
        // users or documents record type uuid.
        final String query = "SELECT COUNT(DISTINCT %s) as %s FROM %s LEFT JOIN %s ON %s=%s WHERE %s<>%s" +
                "AND %s<>%s";
        final String countAlias = "count";
        final String rlsTableForeignKey = String.format(SQL_COLUMN_REFERENCE_FORMAT, "record_type_rls_rules", "rt_id");
        final String recordTypeTableForeignKey = String.format(SQL_COLUMN_REFERENCE_FORMAT, RECORD_TYPE_TABLE_NAME, RECORD_TYPE_TABLE_ID_FIELD);
        final String recordTypeTableUuidField = String.format(SQL_COLUMN_REFERENCE_FORMAT, RECORD_TYPE_TABLE_NAME, RECORD_TYPE_TABLE_UUID_FIELD);
        // The uuids are wrapped in single quotes so that they appear as SQL string literals in the
        // comparison.
        final String userRecordTypeUuidString = String.format("'%s'", KnownRecordType.USERS_RECORD_TYPE.getUuid());
        final String documentRecordTypeUuidString = String.format("'%s'", KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid());
        SQLQuery numRecordTypesWithRlsQuery = getSession().createSQLQuery(String.format(query,
                "rt_id",
                countAlias,
                "record_type_rls_rules",
                RECORD_TYPE_TABLE_NAME,
                rlsTableForeignKey,
                recordTypeTableForeignKey,
                recordTypeTableUuidField,
                userRecordTypeUuidString,
                recordTypeTableUuidField,
                documentRecordTypeUuidString)
        );
        numRecordTypesWithRlsQuery.addScalar(countAlias, StandardBasicTypes.LONG);
        // The LONG scalar makes the single result a Long, although the method's return type is
        // Object.
        return numRecordTypesWithRlsQuery.uniqueResult();
    }

    @Override
    public Optional<Object> getMaxNumberOfRlsRules() {
        final String query = "SELECT COUNT(*) as %s FROM %s GROUP BY %s ORDER BY %s DESC";
        final String countAlias = "count";
        SQLQuery maxRlsRulesQuery = getSession().createSQLQuery(String.format(query,
                countAlias,
                "record_type_rls_rules",
                "rt_id",
                countAlias
        ));
        maxRlsRulesQuery.setMaxResults(1);
        maxRlsRulesQuery.addScalar(countAlias, StandardBasicTypes.LONG);
        return Optional.ofNullable(maxRlsRulesQuery.uniqueResult());
    }

    @Override
    @Transactional
    public List<ReadOnlyRecordLevelSecurity> getAllSecurityCfgsForRecordTypeIds(Collection<Long> ids) {
        // A null or empty id collection returns an empty list right away, without calling the
        // inherited property lookup.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        return super.getListByProperty("recordTypeId", ids);
    }

    @Override
    public Class<RecordLevelSecurityCfg> getEntityClass() {
        return RecordLevelSecurityCfg.class;
    }
}
