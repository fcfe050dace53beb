/*
 * Resolves a uuid string to a Long attribute id.
 */
package com.torneno.record.recordlevelsecurity.service;

public interface SecurityPolicyAttributeProvider {

    Long getAttributeIdFromUuid(final String uuid);

}
