package com.torneno.record.customfields.validation;

/**
 * Reuses the supported-functions base loader to read a list of unsupported functions instead.
 */
public class RecordLevelSecurityQueryTimeCustomFieldUnsupportedFunctionsLookup extends AbstractCustomFieldSupportedFunctionsLookup {

  public static final String UNSUPPORTED_FUNCTIONS_PATH =
      "com/torneno/record/customfields/validation/customFieldExpression_queryTime_recordLevelSecurity_unsupportedFunctions.txt";

  public RecordLevelSecurityQueryTimeCustomFieldUnsupportedFunctionsLookup() {
    super(UNSUPPORTED_FUNCTIONS_PATH);
  }

  // The loaded file lists unsupported functions, so anything not in it is supported.
  @Override
  public boolean isFunctionSupported(String functionName) {
    // A null name throws here. Only lowercase entries in the set can ever match.
    return !getFns().contains(functionName.toLowerCase());
  }

}
