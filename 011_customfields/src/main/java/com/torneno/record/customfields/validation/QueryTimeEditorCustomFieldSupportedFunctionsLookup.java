/*
 * Selects the query-time editor function list for the inherited supported-function lookup.
 */
package com.torneno.record.customfields.validation;

public class QueryTimeEditorCustomFieldSupportedFunctionsLookup extends AbstractCustomFieldSupportedFunctionsLookup {

  public static final String SUPPORTED_FUNCTIONS_PATH =
      "com/torneno/record/customfields/validation/customFieldExpression_queryTime_editor_supportedFunctions.txt";

  public QueryTimeEditorCustomFieldSupportedFunctionsLookup() {
    // The parent receives only this path; the membership check is inherited without an override.
    super(SUPPORTED_FUNCTIONS_PATH);
  }

}
