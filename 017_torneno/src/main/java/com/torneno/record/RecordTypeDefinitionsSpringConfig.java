/*
 * Wires the record type lookup and the services built on it. The lookup is created from the DAO
 * context, the transaction manager, the record-level security DAO and the security context. The
 * resolver factory and the relationship configuration service receive that same instance as their
 * ReplicatedRecordTypeLookup. The relationship service factory then combines all three with a
 * tracer and a content version service.
 */
package com.torneno.record;

import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.content.PortableContentVersionServiceImpl;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactoryImpl;
import com.torneno.record.recordlevelsecurity.persistence.RecordLevelSecurityDao;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;
import com.torneno.record.relatedrecords.service.RecordRelationshipCfgService;
import com.torneno.record.relatedrecords.service.RecordRelationshipCfgServiceImpl;
import com.torneno.record.relatedrecords.service.RecordRelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.ReplicatedRecordTypeLookupImpl;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.tracing.SafeTracer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The record type definitions that the sync, query and write code reads: the lookup of record
 * type definitions (also the visible-uuids service and the source-uuid lookup), the resolver
 * factory, and the relationship services over them. Needs the host's DaoContext, transaction
 * manager, security context, tracer and content service, and the DAOs of
 * {@link RecordsModulePersistenceSpringConfig}.
 */
@Configuration
public class RecordTypeDefinitionsSpringConfig {

  /** Also the ReadOnlyRecordTypeDefinitionService and the SourceUuidToRecordTypeIdLookup. */
  @Bean
  public ReplicatedRecordTypeLookupImpl replicatedRecordTypeLookup(DaoContext daoContext,
      PlatformTransactionManager transactionManager, RecordLevelSecurityDao recordLevelSecurityDao,
      SpringSecurityContext springSecurityContext) {
    // The bean's declared type is the concrete class, so Spring can inject this one instance
    // wherever any interface it implements is requested.
    return new ReplicatedRecordTypeLookupImpl(daoContext, transactionManager, recordLevelSecurityDao, springSecurityContext);
  }

  @Bean
  public SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory(
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
    // The parameter is typed by interface, so it receives the lookup instance declared above.
    return new SupportsReplicatedRecordTypeResolverFactoryImpl(replicatedRecordTypeLookup);
  }

  @Bean
  public RecordRelationshipCfgService recordRelationshipCfgService(RecordRelationshipCfgDao relationshipCfgDao,
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
    // Pairs the relationship configuration DAO from the persistence configuration with the shared
    // lookup instance.
    return new RecordRelationshipCfgServiceImpl(relationshipCfgDao, replicatedRecordTypeLookup);
  }

  /**
   * Also the RelationshipServiceFactory. Document folders are looked up through the
   * PortableContentVersionService bean, or through the content service when no config declares one.
   */
  @Bean
  public RecordRelationshipServiceFactory recordRelationshipServiceFactory(SafeTracer safeTracer,
      SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory,
      RecordRelationshipCfgService recordRelationshipCfgService, ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      ObjectProvider<PortableContentVersionService> portableContentVersionService, ContentService contentService) {
    // getIfAvailable returns the declared PortableContentVersionService when the context has one.
    // Otherwise it builds a new, unregistered instance over contentService that only this factory
    // uses. RecordsQueryServicesSpringConfig declares such a bean and is registered together with
    // this configuration, so in this program the declared bean is used. Taking an ObjectProvider
    // keeps startup from failing when no such bean exists.
    return new RecordRelationshipServiceFactory(safeTracer, supportsReplicatedRecordTypeResolverFactory,
        recordRelationshipCfgService, replicatedRecordTypeLookup,
        portableContentVersionService.getIfAvailable(() -> new PortableContentVersionServiceImpl(contentService)));
  }
}
