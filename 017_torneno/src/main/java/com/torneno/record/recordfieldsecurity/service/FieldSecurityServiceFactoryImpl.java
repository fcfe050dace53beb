/*
 * Creates a new FieldSecurityServiceImpl on every call. It passes the shared lookup and script
 * engine, plus two flags: whether system administrators see all fields, and whether precedent
 * relationships are validated.
 */
package com.torneno.record.recordfieldsecurity.service;

import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

/** Makes the field security services, each checking fields for whoever is logged in when asked. */
public class FieldSecurityServiceFactoryImpl implements FieldSecurityServiceFactory {
  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final AppianScriptEngine scriptEngine;

  public FieldSecurityServiceFactoryImpl(ReplicatedRecordTypeLookup recordTypeLookup, AppianScriptEngine scriptEngine) {
    this.recordTypeLookup = recordTypeLookup;
    this.scriptEngine = scriptEngine;
  }

  /** Data stewards get no exemption: their fields are checked like anyone's. */
  @Override
  public FieldSecurityService getWithDataStewardPrivilegeChecker() {
    return new FieldSecurityServiceImpl(recordTypeLookup, scriptEngine, false, false);
  }

  @Override
  public FieldSecurityService get() {
    // Same as get(true): administrators are checked like anyone else.
    return get(true);
  }

  /** @param enforceDataStewardPrivilegeChecker false to let data stewards see every field */
  @Override
  public FieldSecurityService get(boolean enforceDataStewardPrivilegeChecker) {
    // The flag is inverted. get(false) is the only way to build a service in which administrators
    // see every field.
    return new FieldSecurityServiceImpl(recordTypeLookup, scriptEngine, !enforceDataStewardPrivilegeChecker, false);
  }

  @Override
  public FieldSecurityService getWithPrecedentQtcfValidation(boolean validatePrecedentRelationships) {
    // Administrators are always checked here; only the precedent-validation flag varies.
    return new FieldSecurityServiceImpl(recordTypeLookup, scriptEngine, false, validatePrecedentRelationships);
  }
}
