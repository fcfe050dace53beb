package com.torneno.record.recordlevelsecurity.service;

import com.appian.data.client.api.query.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;

/**
 * Several methods here take or return Object, so callers must cast. Changing the type an
 * implementation produces breaks those callers at run time, not at compile time. Only the AsAdmin
 * methods are documented as skipping caller security checks.
 */
public interface RecordLevelSecurityService {
    /**
     * Given a Record System of Engagement recordType, return a list of the security policy descriptor(s)
     * derived from the record's record level security currently configured in SaaS. The descriptor format
     * is defined by the production replica for the record type data model.
     * <p>
     * This is to be used anywhere data sync calculates security policy rules (calls ADS, Data Controller, etc)
     *
     * @param recordType        Object
     * @param accountNationalId the account the security policy belongs to
     * @param adsVersion        null for a read of current version security policy
     *                          Long value for a read of a historical version of a security policy
     * @return output from ADS, used for calling the Data Controller
     */
    List<Object> getRecordLevelSecurityPolicyDescriptors(SupportsReadOnlyReplicatedRecordType recordType, String accountNationalId, Long adsVersion);

    /**
     * Given a Record System of Engagement recordType, return a AdsFilter that represents
     * the security policy that can be applied to find a single record. This query will
     * only be true if the record can be found in the first place.
     * <p>
     * This is to be used anywhere we query ADS (Data Controller, etc)
     *
     * @param recordType Object
     * @return AdsFilter
     */
    Query.Filter getSecurityPolicyFilterAsAdmin(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Given a Record System of Engagement recordType, update the cache record view security
     * policy from SAIL constants. This operation is as a system administrator and performs no
     * security checks for caller users.
     *
     * @param recordType Object
     */
    void updateRecordViewerSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Given a Record System of Engagement recordType, invalidate the cache for record view security
     * policy. This operation is as a system administrator and performs no
     * security checks for caller users.
     *
     * @param recordType Object
     */
    void invalidateRecordViewSecurityPolicyAsAdmin(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Takes descriptors in the same List<Object> form that getRecordLevelSecurityPolicyDescriptors
     * returns, plus a Long version.
     */
    String writeRecordViewerSecurityPolicy(List<Object> descriptors, Long version);

    /**
     * Unlike getRecordLevelSecurityPolicyDescriptors, this takes no account or version, so it
     * cannot ask for a historical policy.
     */
    Object getSecurityPolicyFromAds(SupportsReadOnlyReplicatedRecordType recordType);
}
