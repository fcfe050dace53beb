/*
 * Reads record source field configurations. It also gathers usage statistics about the fields'
 * display names, descriptions, formats and metadata rows. The overrides at the top only re-expose
 * inherited generic DAO methods through RecordFieldDao. The count methods use Hibernate criteria
 * over the RecordSourceFieldCfg entity. getRecordFieldMetadataStats runs seven native SQL counts
 * over the record_source_fields and rs_field_metadata tables through runCountQuery and returns
 * them in one map.
 */
package com.torneno.record.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

public class RecordFieldDaoImpl extends GenericDaoHbImpl<ReadOnlyRecordSourceField, Long> implements RecordFieldDao {

    @Override
    public Map<String, Long> getIdsFromUuids(final String... uuids) {
        return super.getIdsFromUuids(uuids);
    }

    @Override
    public Map<Long, String> getUuidsFromIds(final Long... ids) {
        return super.getUuidsFromIds(ids);
    }

    @Override
    public List<ReadOnlyRecordSourceField> getAll() {
        return super.getAll();
    }

    @Override
    public List<ReadOnlyRecordSourceField> getByUuid(final Set<String> uuids) {
        return super.getByUuid(uuids);
    }

    public RecordFieldDaoImpl(final DaoContext context) {
        super(context);
    }

    @Override
    public long getCountOfRecordFieldsUsingDisplayName() {
        // Counts the fields with a non-null displayName. A rowCount projection yields a single
        // Long, which is why the unchecked cast holds.
        Criteria criteria = getSession().createCriteria(getEntityClass());
        criteria.add(Restrictions.isNotNull("displayName"));
        criteria.setProjection(Projections.rowCount());
        return (Long)criteria.uniqueResult();
    }

    @Override
    public long getCountOfRecordFieldsUsingDescription() {
        // Same rowCount pattern as the display name count, filtered on a non-null description.
        Criteria criteria = getSession().createCriteria(getEntityClass());
        criteria.add(Restrictions.isNotNull("description"));
        criteria.setProjection(Projections.rowCount());
        return (Long)criteria.uniqueResult();
    }

    @Override
    public Map<String, Long> getRecordFieldMetadataStats() {
        // Record types that have fields that use the interface metadata object
        final String recordTypeCountQuery = "SELECT count(*) as count from (" +
                "SELECT DISTINCT rsf.source_id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where (rfm.meta_data_type = 1 and rfm.meta_data_object_uuid is not null " +
                " or LENGTH(rfm.meta_data_object_uuid) > 0) " +
                " and (rfm.meta_data_type = 2 and rfm.meta_data_object_uuid is not null " +
                " or LENGTH(rfm.meta_data_object_uuid) > 0)" +
                ") stats";
        final long recordTypeCountHavingInterface = runCountQuery(recordTypeCountQuery);

        // Record types that have fields that use the validation metadata object
        final String recordTypeCountValidationQuery = "SELECT count(*) as count from (" +
                "SELECT DISTINCT rsf.source_id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where rfm.meta_data_type = 3 and rfm.meta_data_expression is not null " +
                " and LENGTH(rfm.meta_data_expression) > 0" +
                ") stats";
        final long recordTypeCountHavingValidation = runCountQuery(recordTypeCountValidationQuery);

        // Fields that have any metadata object
        final String recordFieldCountQuery = "SELECT count(*) as count from (" +
                "SELECT DISTINCT rsf.id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where (rfm.meta_data_object_uuid is not null and LENGTH(rfm.meta_data_object_uuid) > 0)" +
                ") stats";
        final long recordFieldCount = runCountQuery(recordFieldCountQuery);

        // Count enhanced data types usages
        final String enhancedTypeCountQuery = "SELECT count(*) as count from (" +
                "SELECT DISTINCT rsf.id " +
                "FROM record_source_fields rsf " +
                " where rsf.field_format is not null and LENGTH(rsf.field_format) > 0" +
                ") stats";
        final long enhancedTypeCount = runCountQuery(enhancedTypeCountQuery);

        // Count metadata validations usages
        final String metadataValidationsCountQuery = "SELECT count(*) as count from " +
                "(SELECT DISTINCT rsf.id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where rfm.meta_data_type = 3 and rfm.meta_data_expression is not null " +
                "and LENGTH(rfm.meta_data_expression) > 0" +
                ") stats";
        final long metadataValidationsCount = runCountQuery(metadataValidationsCountQuery);

        // Count record field metadata input usages
        final String metadataInputCountQuery = "SELECT count(*) as count from " +
                "(SELECT DISTINCT rsf.id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where rfm.meta_data_type = 1 and rfm.meta_data_object_uuid is not null " +
                "and LENGTH(rfm.meta_data_object_uuid) > 0) stats";
        final long metadataInputCount = runCountQuery(metadataInputCountQuery);

        // Count record field metadata readonly usages
        final String metadataReadOnlyCountQuery = "SELECT count(*) as count from " +
                "(SELECT DISTINCT rsf.id " +
                " FROM record_source_fields rsf INNER JOIN rs_field_metadata rfm on rsf.id = rfm.field_id " +
                " where rfm.meta_data_type = 2 and rfm.meta_data_object_uuid is not null " +
                "and LENGTH(rfm.meta_data_object_uuid) > 0) stats";
        final long metadataReadOnlyCount = runCountQuery(metadataReadOnlyCountQuery);

        // Map.of returns an immutable map, so callers cannot add to or change these seven entries.
        // The record type count from the first query is stored under the key for record types
        // having fields with metadata.
        return Map.of(
                "TOTAL_NO_OF_RECORD_TYPES_HAVING_FIELDS_WITH_METADATA", recordTypeCountHavingInterface
                , "TOTAL_NO_OF_FIELDS_HAVING_METADATA", recordFieldCount
                , "TOTAL_NO_OF_FIELDS_HAVING_ENHANCED_DATATYPE_CONFIGURED", enhancedTypeCount
                , "TOTAL_NO_OF_RECORD_FIELD_METADATA_VALIDATIONS", metadataValidationsCount
                , "TOTAL_NO_OF_RECORD_FIELD_METADATA_INPUT", metadataInputCount
                , "TOTAL_NO_OF_RECORD_FIELD_METADATA_READONLY", metadataReadOnlyCount
                , "TOTAL_NO_OF_RECORD_TYPES_HAVING_FIELDS_WITH_VALIDATION", recordTypeCountHavingValidation
        );
    }

    /**
     * Registers the count alias as a LONG scalar so that each row comes back as a Long whatever
     * numeric type the database returns. A count(*) query always returns exactly one row, so
     * get(0) has a row to read.
     */
    private long runCountQuery(String query) {
        SQLQuery sqlQuery = getSession().createSQLQuery(query);
        sqlQuery.addScalar("count", StandardBasicTypes.LONG);
        return (long)sqlQuery.getResultList().get(0);
    }

    @Override
    public Class<RecordSourceFieldCfg> getEntityClass() {
        return RecordSourceFieldCfg.class;
    }
}
