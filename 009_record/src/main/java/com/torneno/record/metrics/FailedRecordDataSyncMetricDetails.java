package com.torneno.record.metrics;

import com.appian.data.client.AdsException;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.PartialSyncExpressionErrorException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Class to help generate additional details to affix to key text that corresponds to the reason
 * for a failed record data sync.
 *
 * Details are:
 * <ol>
 * <li>Reason text corresponding to the error code from the exception.</li>
 * <li>For GenericDataSyncException and PartialSyncExpressionErrorException, details about the cause if present.
 * <ul>
 * <li>Similar to reason text - a reason that corresponds to a known cause error code, or else a cause
 * exception name for easier categorization. If the cause is an ADS exception, its error code is appended
 * after the exception name when present.</li>
 * <li>Errors with the cause of {@link AppianException} include the cause error code.</li>
 * </ul>
 * </li>
 * </ol>
 *
 * Example of generated text for an unknown error code without cause details:
 * <pre>
 *   errorReason.UnknownError
 * </pre>
 */
class FailedRecordDataSyncMetricDetails {

    /**
     * Computed once in the constructor and returned as is by toString, so each instance always
     * reports the same text.
     */
    private final String metricDetails;

    FailedRecordDataSyncMetricDetails(RecordDataSyncException exception) {
        // The reason segment comes from the exception itself and the cause segment from the
        // generator, and the reason is always written first.
        this.metricDetails = generateMetricDetails(exception, createCauseComponentGenerator(exception));
    }

    /**
     * Based on the type of exception, create a {@code CauseComponentGenerator} that can generate the details
     * about the cause for the failure.
     * <p>If the exception is a {@code GenericDataSyncException} with:
     * <ul>
     * <li>no cause, create a {@code EmptyCauseErrorGenerator}</li>
     * <li>a cause that is an {@code AppianException} or {@code AppianRuntimeException}, create a
     * {@code AppianExceptionFromGenericErrorGenerator}</li>
     * <li>a cause that is an ADS exception, create a {@code AdsExceptionFromGenericErrorGenerator}</li>
     * <li>some other kind of cause, create a {@code OtherExceptionFromGenericErrorGenerator}</li>
     * </ul>
     * If the exception is a {@code PartialSyncExpressionErrorException}, create a
     * {@code PartialSyncExpressionGenerator}, or otherwise create an {@code EmptyCauseErrorGenerator}.
     *
     * @param exception The exception passed into the FailedRecordDataSyncMetricDetails creation
     * @return An instance of a {@code CauseComponentGenerator} that can generate the details about the cause
     */
    private static CauseComponentGenerator createCauseComponentGenerator(RecordDataSyncException exception) {
        if (exception instanceof GenericDataSyncException) {
            Throwable cause = exception.getCause();

            // no cause
            if (cause == null) {
                return new EmptyCauseErrorGenerator();
            }

            // AppianException is checked first. An AppianRuntimeException is converted with
            // toAppianException so that both kinds share one generator. The fallback text is the
            // simple name of the original cause class, so checked and runtime causes stay
            // distinguishable.
            if (cause instanceof AppianException) {
                return new AppianExceptionFromGenericErrorGenerator((AppianException) cause, cause.getClass().getSimpleName());
            } else if (cause instanceof AppianRuntimeException) {
                return new AppianExceptionFromGenericErrorGenerator(((AppianRuntimeException) cause).toAppianException(), cause.getClass().getSimpleName());
            } else if (cause instanceof AdsException) {
                return new AdsExceptionFromGenericErrorGenerator((AdsException) cause);
            }

            // Any other Throwable contributes only its simple class name and no error code.
            return new OtherExceptionFromGenericErrorGenerator(cause);
        } else if (exception instanceof PartialSyncExpressionErrorException){
            // The cause is not null-checked here. A null cause fails the instanceof test in the
            // generator and yields "otherError".
            return new PartialSyncExpressionGenerator(exception.getCause());
        }

        // Other RecordDataSyncException subtypes never get a cause segment, even when they carry a
        // cause.
        return new EmptyCauseErrorGenerator();
    }

    private static String generateMetricDetails(RecordDataSyncException exception, CauseComponentGenerator causeComponentGenerator) {
        // With an unmapped error code and an IllegalStateException cause, this builds
        // "errorReason.UnknownError.cause.IllegalStateException".
        StringBuilder errorDetailsBuilder = new StringBuilder();
        appendReason(exception, errorDetailsBuilder);
        appendCause(causeComponentGenerator, errorDetailsBuilder);
        return errorDetailsBuilder.toString();
    }

    private static void appendReason(RecordDataSyncException exception, StringBuilder errorDetailsBuilder) {
        // An unmapped error code falls back to "UnknownError", so the reason segment is never
        // missing.
        errorDetailsBuilder.append("errorReason.")
                .append(RecordReplicaLoadMetricsLoggerImpl.ERROR_CODE_REASONS.getOrDefault(exception.getErrorCode(), "UnknownError"));
    }

    /**
     * Generic Data Sync Exceptions and some specific Data Sync Exceptions might have additional exception information
     * as the cause of the Data Sync Exception. If a cause is present, then append the a generated reason for
     * that cause and other details associated with that cause if applicable such as the cause error code
     * if present (when it is an ADS Exception or an AppianException).
     *
     * @param causeComponentGenerator Used to obtain the details about the cause if present from the retrieved exception
     * @param errorDetailsBuilder String builder currently containing reason details to add cause details to
     */
    private static void appendCause(CauseComponentGenerator causeComponentGenerator, StringBuilder errorDetailsBuilder) {
        // The two parts are independent. Text "X" with code "Y" gives ".cause.X.Y", a code alone
        // gives ".cause.Y", and with neither nothing is appended.
        Optional<String> causeText = causeComponentGenerator.generateCauseText();
        Optional<String> causeErrorCode = causeComponentGenerator.generateCauseErrorCode();

        // only add a ".cause" prefix if a cause is present
        errorDetailsBuilder.append(causeText.isPresent() || causeErrorCode.isPresent() ? ".cause" : "")
                .append(causeText.map(text -> "." + text).orElse(""))
                .append(causeErrorCode.map(errorCode -> "." + errorCode).orElse(""));
    }

    @Override
    public String toString() {
        return this.metricDetails;
    }

    /**
     * Each Optional stands for one dot-separated segment, and an empty Optional means that segment
     * is left out.
     */
    private interface CauseComponentGenerator {
        Optional<String> generateCauseText();
        Optional<String> generateCauseErrorCode();
    }

    /**
     * Generates the cause text and error code from an {@link AppianException} in the cause
     * of a {@link GenericDataSyncException}.
     */
    private static final class AppianExceptionFromGenericErrorGenerator implements CauseComponentGenerator {
        private final AppianException cause;
        private final String defaultCauseText;

        private AppianExceptionFromGenericErrorGenerator(@Nonnull AppianException cause, String defaultCauseText) {
            this.cause = cause;
            this.defaultCauseText = defaultCauseText;
        }

        /**
         * Return the metric "reason" text that corresponds to the error code provided in the cause. If the cause
         * error code does not have a corresponding reason text, then use the default cause text
         * (normally the class name of object representing the cause).
         *
         * @return The metrics reason text based on the cause error code present, or else the default cause text
         * used in {@link FailedRecordDataSyncMetricDetails} if it is not a known error code
         */
        @Override
        public Optional<String> generateCauseText() {
            // A known cause code reuses the same reason table as the top-level exception.
            // Otherwise the class name passed in by the caller is used.
            return Optional.of(RecordReplicaLoadMetricsLoggerImpl.ERROR_CODE_REASONS.getOrDefault(cause.getErrorCode(), defaultCauseText));
        }

        /**
         * Return the cause error code as a string for easier distinction by type.
         *
         * @return a present optional with the AppianException cause error code in string format
         */
        @Override
        public Optional<String> generateCauseErrorCode() {
            // This is always present, so causes handled here always end with their error code
            // segment.
            return Optional.of(cause.getErrorCode().toString());
        }
    }

    /**
     * Generates the cause text from an {@link AdsException} in the cause of a {@link GenericDataSyncException}.
     */
    private static final class AdsExceptionFromGenericErrorGenerator implements CauseComponentGenerator {
        private final AdsException cause;

        private AdsExceptionFromGenericErrorGenerator(@Nonnull AdsException cause) {
            this.cause = cause;
        }

        /**
         * Return the metric "reason" text, which is the simple class name of the ADS exception.
         *
         * @return The simple class name of the cause
         */
        @Override
        public Optional<String> generateCauseText() {
            // The reason table is not consulted for ADS causes. Only the class name is used.
            return Optional.of(cause.getClass().getSimpleName());
        }

        /**
         * Return the cause error code.
         *
         * @return An optional with the AdsException cause error code, or empty if no error code is present.
         */
        @Override
        public Optional<String> generateCauseErrorCode() {
            // A null code leaves only ".cause.<class name>".
            return Optional.ofNullable(cause.getCode());
        }
    }

    /**
     * Generates the cause text from a Throwable that is not an {@link AppianException} or {@link AdsException}
     * in the cause of a {@link GenericDataSyncException}.
     */
    private static final class OtherExceptionFromGenericErrorGenerator implements CauseComponentGenerator {
        private final Throwable cause;

        private OtherExceptionFromGenericErrorGenerator(@Nonnull Throwable cause) {
            this.cause = cause;
        }

        /**
         * Return the simple class name of the exception in the cause of a {@link GenericDataSyncException}.
         *
         * @return The simple class name of the cause
         */
        @Override
        public Optional<String> generateCauseText() {
            return Optional.of(cause.getClass().getSimpleName());
        }

        /**
         * This always returns {@link Optional#empty()} for this implementation.
         *
         * @return {@link Optional#empty()}
         */
        @Override
        public Optional<String> generateCauseErrorCode() {
            // Only the class name identifies these causes in the metric.
            return Optional.empty();
        }
    }

    /**
     * Generator for a {@link RecordDataSyncException} without cause details.
     */
    private static final class EmptyCauseErrorGenerator implements CauseComponentGenerator {

        /**
         * This always returns {@link Optional#empty()} for this implementation.
         *
         * @return {@link Optional#empty()}
         */
        @Override
        public Optional<String> generateCauseText() {
            return Optional.empty();
        }

        /**
         * This always returns {@link Optional#empty()} for this implementation.
         *
         * @return {@link Optional#empty()}
         */
        @Override
        public Optional<String> generateCauseErrorCode() {
            return Optional.empty();
        }
    }

    /**
     * Generates the cause text for the cause of a {@link PartialSyncExpressionErrorException}.
     */
    private static final class PartialSyncExpressionGenerator implements CauseComponentGenerator {
        private final Throwable cause;

        /**
         * These two values are the only cause texts this generator can produce.
         */
        private static final String INTEGRATION_ERROR = "integrationError";
        private static final String OTHER_ERROR = "otherError";

        private PartialSyncExpressionGenerator(@Nonnull Throwable cause) {
            this.cause = cause;
        }

        /**
         * When an exception is thrown to determine which records should be changed in partial sync,
         * this exception is either an {@code AppianRuntimeException} with the {@code ErrorCode.SXBR_INTEGRATION_ERROR_PARTIAL_SYNC}
         * in case of a valid integration error or another exception type. Return different text to differentiate the
         * metrics.
         *
         * @return "integrationError" for the partial sync integration error code, otherwise "otherError"
         */
        @Override
        public Optional<String> generateCauseText() {
            if (cause instanceof AppianRuntimeException) {
                AppianRuntimeException appianRuntimeException = (AppianRuntimeException) cause;
                // Calling equals on the constant means a null error code compares false instead of
                // throwing.
                if (ErrorCode.SXBR_INTEGRATION_ERROR_PARTIAL_SYNC.equals(appianRuntimeException.getErrorCode())) {
                    return Optional.of(INTEGRATION_ERROR);
                } else {
                    return Optional.of(OTHER_ERROR);
                }
            } else {
                // Every cause type other than AppianRuntimeException is grouped as "otherError".
                return Optional.of(OTHER_ERROR);
            }
        }

        /**
         * This always returns {@link Optional#empty()} for this implementation.
         *
         * @return {@link Optional#empty()}
         */
        @Override
        public Optional<String> generateCauseErrorCode() {
            return Optional.empty();
        }
    }
}
