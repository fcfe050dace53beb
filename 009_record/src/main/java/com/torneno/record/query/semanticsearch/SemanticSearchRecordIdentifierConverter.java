/*
 * Converts record identifier strings from search results into a list value of the identifier
 * field's type. It maps the field's type to an interchangeable core type and supports only integer
 * and string core types. Any other type is logged and rejected with
 * SemanticSearchRuntimeException.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert string ids from search results to the value type of the record identifier field
 */
public class SemanticSearchRecordIdentifierConverter {

    private static final Logger LOG = LoggerFactory.getLogger(SemanticSearchRecordIdentifierConverter.class);

    /**
     * Filled with the identifier type's name when the type is unsupported.
     */
    static final String UNEXPECTED_RECORD_ID_TYPE_ERROR_FORMAT = "Unexpected Record Identifier Field type (%s)";

    public Value<?> convertToValue(List<String> ids, ReadOnlyRecordSourceField recordIdSourceField) {
        Type<?> recordIdentifierType = getRecordIdentifierType(recordIdSourceField);

        // The type lookup may return empty, and an empty result leads to the error below.
        Optional<InterchangeableRecordFieldTypes> interchangeableRecordFieldTypes = InterchangeableRecordFieldTypes.forType(
                recordIdentifierType.getTypeId()
        );
        if (interchangeableRecordFieldTypes.isPresent()) {
            Long coreTypeId = interchangeableRecordFieldTypes.get().getCoreType();
            Type<Object> coreType = Type.getType(coreTypeId);
            if (coreType.isType(Type.INTEGER)) {
                // Strings that are not integers are dropped instead of failing the query; for
                // example, ["12", "abc", "7"] yields [12, 7]. Values outside int range are also
                // dropped, because parseInt throws on them.
                List<Integer> idsToFilterOn = ids.stream().filter(SemanticSearchRecordIdentifierConverter::isInteger)
                        .map(Integer::parseInt)
                        .toList();
                return Type.LIST_OF_INTEGER.valueOf((Integer[]) idsToFilterOn.toArray(new Integer[0]));
            } else if (coreType.isType(Type.STRING)) {
                // String identifiers are passed on as they are, with no filtering.
                return Type.LIST_OF_STRING.valueOf((String[]) ids.toArray(new String[0]));
            }
        }

        // Reached both when no interchangeable mapping exists and when the core type is neither
        // integer nor string.
        String errorMessage = String.format(
                UNEXPECTED_RECORD_ID_TYPE_ERROR_FORMAT,
                recordIdentifierType.getTypeName()
        );
        LOG.error(errorMessage);
        IllegalArgumentException exception = new IllegalArgumentException(errorMessage);
        throw new SemanticSearchRuntimeException(exception);
    }

    private Type<?> getRecordIdentifierType(ReadOnlyRecordSourceField recordIdSourceField) {
        String recordIdentifierTypeName = recordIdSourceField.getType();
        // QName.valueOf parses the stored type name, which may take the "{namespace}local" form.
        QName recordIdentifierTypeQName = QName.valueOf(recordIdentifierTypeName);
        return Type.getType(recordIdentifierTypeQName);
    }

    /**
     * Parses the id once here and again in the mapping step; this one only decides whether the id
     * is kept.
     */
    private static boolean isInteger(String id) {
        try {
            Integer.parseInt(id);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
