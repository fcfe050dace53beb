/*
 * Constant names are lower case, so Action.valueOf needs the exact lower-case string.
 */
package com.torneno.record.service;

/**
 * The operations on a record type that need a role; {@code RecordTypeServiceImpl.requiredRoleFor}
 * maps each to the role required.
 */
public enum Action {
  create,
  get,
  update,
  delete,
  getRoleMap,
  setRoleMap
}
