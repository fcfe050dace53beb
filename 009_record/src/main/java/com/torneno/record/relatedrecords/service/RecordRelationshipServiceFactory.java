/*
 * Factory that creates relationship services from its injected collaborators. Each call builds a
 * fresh RecordRelationshipServiceImpl, so callers share no service state beyond the collaborators
 * themselves. get() and get(recordTypeDefinition) pass the same four collaborators.
 * getWithDefaultFilters also passes the given DefaultFilterService as the first constructor
 * argument.
 */
package com.torneno.record.relatedrecords.service;

import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.service.DefaultFilterService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.SafeTracer;

public class RecordRelationshipServiceFactory implements RelationshipServiceFactory {

  private final SafeTracer tracer;
  private final SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory;
  private final RecordRelationshipCfgService relationshipCfgService;
  private final ReplicatedRecordTypeLookup replicatedRtdService;
  private final PortableContentVersionService contentVersionService;

  public RecordRelationshipServiceFactory(
      SafeTracer tracer,
      SupportsReplicatedRecordTypeResolverFactory supportsReplicatedRecordTypeResolverFactory,
      RecordRelationshipCfgService relationshipCfgService,
      ReplicatedRecordTypeLookup replicatedRtdService,
      PortableContentVersionService contentVersionService) {
    this.tracer = tracer;
    this.supportsReplicatedRecordTypeResolverFactory = supportsReplicatedRecordTypeResolverFactory;
    this.relationshipCfgService = relationshipCfgService;
    this.replicatedRtdService = replicatedRtdService;
    this.contentVersionService = contentVersionService;
  }

  /**
   * Each call creates a new instance, so callers must not expect two get() results to be the same
   * object.
   */
  @Override
  public RecordRelationshipService get() {
    return new RecordRelationshipServiceImpl(supportsReplicatedRecordTypeResolverFactory, relationshipCfgService,
        replicatedRtdService, contentVersionService);
  }

  /**
   * The record type argument is not passed to the new service, so this returns a service built
   * exactly as get() builds one.
   */
  public RecordRelationshipService get(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    return new RecordRelationshipServiceImpl(supportsReplicatedRecordTypeResolverFactory, relationshipCfgService,
        replicatedRtdService, contentVersionService);
  }

  /**
   * Uses a different constructor of RecordRelationshipServiceImpl, which takes the caller's filter
   * service ahead of the other four collaborators.
   */
  public RecordRelationshipService getWithDefaultFilters(DefaultFilterService defaultFilterService) {
    return new RecordRelationshipServiceImpl(defaultFilterService, supportsReplicatedRecordTypeResolverFactory,
        relationshipCfgService, replicatedRtdService, contentVersionService);
  }

}
