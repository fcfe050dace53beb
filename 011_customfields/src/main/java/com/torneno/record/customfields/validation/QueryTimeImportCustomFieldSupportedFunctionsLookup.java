/*
 * Selects the query-time import function list for the inherited supported-function lookup.
 */
package com.torneno.record.customfields.validation;

public class QueryTimeImportCustomFieldSupportedFunctionsLookup extends AbstractCustomFieldSupportedFunctionsLookup {

  public static final String SUPPORTED_FUNCTIONS_PATH =
      "com/torneno/record/customfields/validation/customFieldExpression_queryTime_import_supportedFunctions.txt";

  public QueryTimeImportCustomFieldSupportedFunctionsLookup() {
    // Only the list path differs from the editor variant; the lookup behaviour is inherited.
    super(SUPPORTED_FUNCTIONS_PATH);
  }

}
