/*
 * A runtime exception that wraps the exception from another runtime exception and puts the name of
 * the failing custom field in front of its message. The message comes from a localized template in
 * a resource bundle.
 */
package com.torneno.record.queryrecordconversion.exceptions;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.Locale;

public class CustomFieldQueryException extends AppianRuntimeException {
    final String customFieldName;
    private static final String CUSTOM_FIELD_ERROR_MESSAGE_KEY = "customField.exceptionWrapper";
    protected static final String RESOURCE_BUNDLE =
            "text.java.com.torneno.core.custom-fields.resources";

    public CustomFieldQueryException(AppianRuntimeException exception, String customFieldName) {
        super(exception.toAppianException());
        this.customFieldName = customFieldName;
    }

    @Override
    public String getLocalizedMessage() {
        // Without a locale, the message is built for Locale.US.
        return this.getLocalizedMessage(Locale.US);
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        // The template gets two arguments: the field name, then the wrapped message localized for
        // the same locale.
        return ResourceFromBundleAppianInternal.getInternationalizedValue(RESOURCE_BUNDLE, CUSTOM_FIELD_ERROR_MESSAGE_KEY, locale,
                new Object[]{customFieldName, super.getLocalizedMessage(locale)});
    }

    @Override
    public boolean equals(Object obj) {
        // customFieldName plays no part in equality, which matches hashCode delegating to super.
        return obj instanceof CustomFieldQueryException && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
