/*
 * Carries a record-sync failure together with an optional user-facing message. That message is
 * resolved for a given locale from this service's resource bundle, using a key and its arguments.
 * Instances come only from the nested Builder. The Builder fixes the cause when it is constructed
 * and can set the message key and arguments. It can also ask for the cause's own message to be
 * appended as a final argument. getUserMessage falls back to the superclass message when no key
 * was set, and toString always renders in US locale.
 */
package com.torneno.record.service;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;

public final class SyncRecordsServiceException extends RecordsSmartServiceException {

    private static final String ERROR_RESOURCE_BUNDLE_NAME =
            "resources.com.torneno.record.service.SyncRecordsServiceImpl";
    /**
     * Null when the builder never called userMessage; getUserMessage and toString both branch on
     * that.
     */
    private final String userMessageKey;
    private final Object[] userMessageArgs;
    private final boolean addCauseToUserMessageArgs;

    private SyncRecordsServiceException(Builder builder) {
        super(builder.cause);
        this.userMessageKey = builder.userMessageKey;
        this.userMessageArgs = builder.userMessageArgs;
        this.addCauseToUserMessageArgs = builder.addCauseToUserMessageArgs;
    }

    public String getUserMessage(Locale locale) {
        if (userMessageKey != null) {
            return getMessageFromBundle(userMessageKey, getUserMessageArgs(locale), locale);
        } else {
            return super.getMessage();
        }
    }

    /**
     * When requested, the cause message becomes the last argument. For example, args {"Orders"}
     * become {"Orders", causeMsg}, so the bundle text can refer to it as the next positional
     * argument.
     */
    private Object[] getUserMessageArgs(Locale locale) {
        return addCauseToUserMessageArgs ? addArg(userMessageArgs, getCauseMessage(locale)) : userMessageArgs;
    }

    /**
     * A null new argument leaves args untouched, so a missing cause adds nothing. Null args with a
     * cause yield a one-element array. ArrayUtils.add returns a new, longer array rather than
     * changing the stored one.
     */
    private Object[] addArg(Object[] args, Object newArg) {
        if (newArg == null) {
            return args;
        } else if (args == null) {
            return new Object[] {newArg};
        } else {
            return ArrayUtils.add(args, newArg);
        }
    }

    /**
     * Platform exceptions contribute their localized message with error code. Any other throwable
     * is rendered as class name, colon and raw message, which prints "null" when that message is
     * null.
     */
    private String getCauseMessage(Locale locale) {
        Throwable cause = getCause();
        if (cause == null) {
            return null;
        } else {
            String causeMsg;
            if (cause instanceof AppianException) {
                causeMsg = ((AppianException) cause).getLocalizedMessageWithErrorCode(locale);
            } else if (cause instanceof AppianRuntimeException) {
                causeMsg = ((AppianRuntimeException) cause).getLocalizedMessageWithErrorCode(locale);
            } else {
                causeMsg = cause.getClass().getName() + ": " + cause.getMessage();
            }
            return causeMsg;
        }
    }

    private String getMessageFromBundle(String key, Object[] args, Locale locale) {
        ResourceBundle bundle = BundleUtils.getBundle(ERROR_RESOURCE_BUNDLE_NAME, locale);
        return BundleUtils.getText(bundle, key, args);
    }

    @Override
    public String toString() {
        // Without a key, uses the localized message in US locale. With a key, shows the key and
        // its resolved US text, so this output never follows the user's locale.
        StringBuilder sb = new StringBuilder(this.getClass().getName());
        sb.append(":");
        if (userMessageKey == null) {
            sb.append(" " + getLocalizedMessage(Locale.US));
        } else {
            sb.append(" userMsg[" + userMessageKey + "=" + getUserMessage(Locale.US) + "]");
        }
        return sb.toString();
    }

    public static class Builder {

        private final Throwable cause;
        private String userMessageKey;
        private Object[] userMessageArgs;
        private boolean addCauseToUserMessageArgs;

        /**
         * The cause may be null; the validation failures in SyncRecordsServiceImpl pass null
         * because no underlying exception exists.
         */
        public Builder(Throwable cause) {
            this.cause = cause;
            this.addCauseToUserMessageArgs = false;
        }

        /**
         * Calling this again replaces both key and arguments. Calling it with only a key stores an
         * empty array rather than null.
         */
        public Builder userMessage(String key, Object... args) {
            this.userMessageKey = key;
            this.userMessageArgs = args;
            return this;
        }

        /**
         * The cause text is computed lazily at message time from getCause, not captured here.
         */
        public Builder addCauseToUserMessageArgs() {
            this.addCauseToUserMessageArgs = true;
            return this;
        }

        public SyncRecordsServiceException build() {
            return new SyncRecordsServiceException(this);
        }
    }
}
