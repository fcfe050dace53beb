/*
 * Checked exception that always wraps an AdsException as its cause, with or without a message.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.AdsException;

public class RlsExternalDependencyException extends Exception {
    public RlsExternalDependencyException(String message, AdsException cause) {
        super(message, cause);
    }

    public RlsExternalDependencyException(AdsException cause) {
        super(cause);
    }
}
