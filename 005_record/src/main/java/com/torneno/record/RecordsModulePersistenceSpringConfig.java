/*
 * Registers the record module's data access objects as Spring beans so other components can get
 * them by interface. Each bean method receives the shared DaoContext from the container and wraps
 * it in one concrete implementation, so every DAO here works over the same persistence context.
 * Spring names each bean after its method, not after the class it returns, and callers that wire
 * by name must use those method names.
 */
package com.torneno.record;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.actions.persistence.RecordListActionCfgDao;
import com.torneno.record.actions.persistence.RecordRelatedActionCfgDao;
import com.torneno.record.detailview.persistense.RecordDetailViewCfgDao;
import com.torneno.record.persistence.HistoricalRecordTypeDefinitionDao;
import com.torneno.record.persistence.HistoricalRecordTypeDefinitionDaoJpaImpl;
import com.torneno.record.persistence.RecordDetailViewCfgDaoImpl;
import com.torneno.record.persistence.RecordEventsCfgDao;
import com.torneno.record.persistence.RecordFieldDao;
import com.torneno.record.persistence.RecordFieldDaoImpl;
import com.torneno.record.persistence.RecordLevelSecurityDaoJpaImpl;
import com.torneno.record.persistence.RecordListActionCfgDaoImpl;
import com.torneno.record.persistence.RecordQueryDetailsDaoHbImpl;
import com.torneno.record.persistence.RecordQuerySummaryDaoHbImpl;
import com.torneno.record.persistence.RecordRelatedActionCfgDaoImpl;
import com.torneno.record.persistence.RecordRelationshipCfgDaoJpaImpl;
import com.torneno.record.persistence.RecordSourceCfgDao;
import com.torneno.record.persistence.RecordSourceCfgDaoImpl;
import com.torneno.record.persistence.RecordTypeSearchCfgDaoJpaImpl;
import com.torneno.record.persistence.RecordUserFilterDao;
import com.torneno.record.persistence.RecordUserFilterDaoImpl;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.record.recordlevelsecurity.persistence.RecordLevelSecurityDao;
import com.torneno.record.recordtypesearch.RecordTypeSearchCfgDao;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;
import com.torneno.recordevents.persistence.RecordEventsCfgStorage;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordsModulePersistenceSpringConfig {
    @Bean
    public RecordLevelSecurityDao recordLevelSecurityDao(DaoContext daoContext) {
        return new RecordLevelSecurityDaoJpaImpl(daoContext);
    }

    @Bean
    public RecordTypeSearchCfgDao recordTypeSearchCfgDao(DaoContext daoContext) {
        return new RecordTypeSearchCfgDaoJpaImpl(daoContext);
    }

    @Bean
    public RecordFieldDao recordFieldDao(DaoContext daoContext) {
        return new RecordFieldDaoImpl(daoContext);
    }

    @Bean
    public RecordSourceCfgDao recordSourceCfgDao(DaoContext daoContext) {
        return new RecordSourceCfgDaoImpl(daoContext);
    }

    /**
     * The bean is named relationshipCfgDao, without the record prefix that the other beans use, so
     * by-name lookups must use this shorter name.
     */
    @Bean
    public RecordRelationshipCfgDao relationshipCfgDao(DaoContext daoContext) {
        return new RecordRelationshipCfgDaoJpaImpl(daoContext);
    }

    /**
     * Exposes RecordEventsCfgDao through the raw RecordEventsCfgStorage interface under the name
     * recordEventsCfgDao. Callers typed against the storage interface get entity-typed results
     * without any cast here.
     */
    @Bean
    public RecordEventsCfgStorage recordEventsCfgDao(DaoContext daoContext) {
        return new RecordEventsCfgDao(daoContext);
    }

    @Bean
    public RecordUserFilterDao recordUserFilterDao(DaoContext daoContext) {
        return new RecordUserFilterDaoImpl(daoContext);
    }

    @Bean
    public RecordDetailViewCfgDao recordDetailViewCfgDao(DaoContext daoContext) {
        return new RecordDetailViewCfgDaoImpl(daoContext);
    }

    @Bean
    public RecordRelatedActionCfgDao recordRelatedActionCfgDao(DaoContext daoContext) {
        return new RecordRelatedActionCfgDaoImpl(daoContext);
    }

    @Bean
    public RecordListActionCfgDao recordListActionCfgDao(DaoContext daoContext) {
        return new RecordListActionCfgDaoImpl(daoContext);
    }

    /**
     * The query summary and query details DAOs come from the query performance monitor packages
     * but are built from the same DaoContext as the configuration DAOs.
     */
    @Bean
    public RecordQuerySummaryDao recordQuerySummaryDao(DaoContext daoContext) {
        return new RecordQuerySummaryDaoHbImpl(daoContext);
    }

    @Bean
    public RecordQueryDetailsDao recordQueryDetailsDao(DaoContext daoContext) {
        return new RecordQueryDetailsDaoHbImpl(daoContext);
    }

    /**
     * Package-private, unlike the other bean methods; Spring still registers it, so injecting by
     * the HistoricalRecordTypeDefinitionDao interface works the same way.
     */
    @Bean
    HistoricalRecordTypeDefinitionDao historicalRecordTypeDefinitionDao(DaoContext daoContext) {
        return new HistoricalRecordTypeDefinitionDaoJpaImpl(daoContext);
    }
}
