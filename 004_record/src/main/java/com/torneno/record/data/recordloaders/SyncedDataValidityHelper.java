package com.torneno.record.data.recordloaders;

import com.appian.data.client.Reservation;

import java.util.Collection;
import java.util.Set;

/**
 * Provides a helper to check and invalidate data validity for a given record type
 */
public interface SyncedDataValidityHelper extends SyncedDataValidityChecker {

  /**
   * Loads all uuids from the passed in set that are considered invalid.
   *
   * Specifically, if a uuid is present in the input set, but NOT present in the validity recordTypeUuid column, that uuid is invalid.
   *
   * @param recordTypeUuids   set of recordTypeUuids that need to be checked
   * @return                  subset of the passed in recordTypeUuids, i.e. if B, C are invalid
   *                          input   (A,B,C)     -> output  (B,C)
   *                          input   ()          -> output   ()
   *                          input   (C)         -> output   ()
   *                          input   (X,Y,Z)     -> output   (X,Y,Z)   ||   where X, Y, Z  not in the invalidRecordTypes table
   */
  Set<String> findInvalid(Collection<String> recordTypeUuids);

  /**
   * Loads all uuids from the passed in set that are considered valid.
   *
   * Specifically, if a uuid is present in the input set AND present in the validity recordTypeUuid column, that uuid is valid.
   *
   * @param recordTypeUuids   set of recordTypeUuids that need to be checked
   * @return                  subset of the passed in recordTypeUuids, i.e. if B, C are invalid
   *                          input   (A,B,C)     -> output  (A)
   *                          input   ()          -> output   ()
   *                          input   (C)         -> output   (C)
   *                          input   (X,Y,Z)     -> output   ()   ||   where X, Y, Z  not in the invalidRecordTypes table
   */
  Set<String> findValid(Collection<String> recordTypeUuids);

  /**
   * Marks a given data set as invalid.
   *
   * Inserts a row into the invalidRecordTypes table.
   *
   * @param recordTypeUuid   new uuid to mark invalid
   */
  void invalidate(String recordTypeUuid);

  /**
   * Marks a given data set as invalid using an existing reservation.
   *
   * Inserts a row into the invalidRecordTypes table using the provided reservation.
   *
   * @param recordTypeUuid   new uuid to mark invalid
   * @param reservation      existing reservation to re-use
   */
  void invalidate(String recordTypeUuid, Reservation reservation);

}
