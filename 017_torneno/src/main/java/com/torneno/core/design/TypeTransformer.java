package com.torneno.core.design;

/** Which way expression text is converted between the forms that name data types. */
public enum TypeTransformer {
  /** Stored form to display form: type ids become type names with their namespace. */
  TYPE_ID_TO_TYPE_NAMESPACE_EXACT,
  /** Display form to stored form: type names with their namespace become type ids. */
  TYPE_NAMESPACE_TO_TYPE_ID
}
