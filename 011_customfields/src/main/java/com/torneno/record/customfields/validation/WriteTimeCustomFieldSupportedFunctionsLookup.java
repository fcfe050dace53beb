/*
 * Selects the write-time function list for the inherited supported-function lookup.
 */
package com.torneno.record.customfields.validation;

public class WriteTimeCustomFieldSupportedFunctionsLookup extends AbstractCustomFieldSupportedFunctionsLookup {

  public static final String SUPPORTED_FUNCTIONS_PATH =
      "com/torneno/record/customfields/validation/customFieldExpression_writeTime_supportedFunctions.txt";

  public WriteTimeCustomFieldSupportedFunctionsLookup() {
    // Supplies only the path, so a function is supported when the parent finds it listed.
    super(SUPPORTED_FUNCTIONS_PATH);
  }

}
