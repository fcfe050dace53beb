package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.recordlevelsecurity.RlsConstant;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencyException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Each operation comes in two forms: one without an account, and one taking an accountId that
 * limits reads, writes, updates and deletes to that account's constants. Keep the two forms of
 * each pair in step when changing either one. Deletes can target constants either by Long id or by
 * RlsConstant. updateConstantValues matches new constants to existing ones through their text ID,
 * not their numeric id. writeConstants returns a map keyed by mutation id, so callers can match
 * each write to the column value stored for it. Only writes, updates and deletes declare
 * RlsExternalDependencyException; getConstants declares no checked exception, so a failed read
 * cannot surface as that type.
 */
public interface AdsConstantsService {
    /**
     * Returns a list of RlsConstants from the Ads Lookup Table matching the specified uuids
     * @param uuids a Collection of String Constant uuids
     * @return the list of RlsConstants
     */
    List<RlsConstant> getConstants(Collection<String> uuids);

    /**
     * Returns a list of RlsConstants from the Ads Lookup Table matching the specified uuids and accountId
     * @param uuids a Collection of String Constant uuids
     * @param accountId the Long associated with the Constants
     * @return the list of RlsConstants
     */
    List<RlsConstant> getConstants(Collection<String> uuids, Long accountId);

    /**
     * Writes the specified List of RlsConstants to the Ads Lookup Table
     * @param constantsToWrite the List of RlsConstants to write
     * @return Map<String, String> where the key is the mutation Id and the value is the AppianLambdaConfigurationValue representing the column constats value in Ads.
     * @throws RlsExternalDependencyException
     */
    Map<String, String> writeConstants(final List<RlsConstant> constantsToWrite) throws RlsExternalDependencyException;

    /**
     * Writes the specified List of RlsConstants to the Ads Lookup Table
     * @param constantsToWrite the List of RlsConstants to write
     * @param accountId the Long associated with the constant
     * @return Map<String, String> where the key is the mutation Id and the value is the AppianLambdaConfigurationValue representing the column constats value in Ads.
     * @throws RlsExternalDependencyException
     */
    Map<String, String> writeConstants(final List<RlsConstant> constantsToWrite, final Long accountId) throws RlsExternalDependencyException;

    /**
     * Updates an existing ADS constant where the ID of the new constant is mapped to the ID of an old constant by the constant's text ID
     * @param constantsToUpdate
     * @throws RlsExternalDependencyException
     */
    void updateConstantValues(Collection<RlsConstant> constantsToUpdate) throws RlsExternalDependencyException;

    /**
     * Updates an existing ADS constant where the ID of the new constant is mapped to the ID of an old constant by the constant's text ID,
     * and replaces the constants belong to the specified accountId
     * @param constantsToUpdate
     * @param accountId
     * @throws RlsExternalDependencyException
     */
    void updateConstantValues(Collection<RlsConstant> constantsToUpdate, Long accountId) throws RlsExternalDependencyException;

    /**
     * Deletes the specified Constants from Ads
     * @param rlsConstantIds the Collection of constant ids to delete
     * @throws RlsExternalDependencyException
     */
    void deleteConstantsById(Collection<Long> rlsConstantIds) throws RlsExternalDependencyException;

    /**
     * Deletes the specified Constants from Ads
     * @param rlsConstantIds the Collection of constant ids to delete
     * @param accountId the Long associated with the constants
     * @throws RlsExternalDependencyException
     */
    void deleteConstantsById(Collection<Long> rlsConstantIds, Long accountId) throws RlsExternalDependencyException;

    /**
     * Deletes the specified Constants from Ads
     * @param rlsConstants the Collection of RlsConstants to delete
     * @throws RlsExternalDependencyException
     */
    void deleteConstants(Collection<RlsConstant> rlsConstants) throws RlsExternalDependencyException;

    /**
     * Deletes the specified Constants from Ads
     * @param rlsConstants the Collection of RlsConstants to delete
     * @param accountId the Long associated with the constants
     * @throws RlsExternalDependencyException
     */
    void deleteConstants(Collection<RlsConstant> rlsConstants, Long accountId) throws RlsExternalDependencyException;
}
