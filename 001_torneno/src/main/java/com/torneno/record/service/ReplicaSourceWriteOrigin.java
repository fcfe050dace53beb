/*
 * Lists the origins of a write made directly to a replica source, each with a display label;
 * getName returns that label, not the constant's enum name.
 */
package com.torneno.record.service;

public enum ReplicaSourceWriteOrigin {

  SMART_SERVICE_DATA_STORE_ENTITY("Smart Service: Data Store Entity"),
  CONNECTED_SYSTEM_SALESFORCE("Connected System: Salesforce"),
  SMART_SERVICE_SYNC_RECORDS("Smart Service: Sync Records"),
  SMART_SERVICE_WRITE_RECORDS("Smart Service: Write Records"),
  SMART_SERVICE_DELETE_RECORDS("Smart Service: Delete Records"),
  USER_PROFILE_UPDATE("User Profile Update");

  private final String name;

  private ReplicaSourceWriteOrigin(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
