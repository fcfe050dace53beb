/*
 * Kinds of action security binding; the constant's name is serialized as bindingType.
 */
package com.torneno.actionsecurity;

public enum RecordActionSecurityBindingValueType {
    EVALUABLE,
    FV_IDENTIFIERS,
    FV_ROW_INDEX,
    LIST_ACTION_NO_IDENTIFIER,
    TYPED_VALUE;
}
