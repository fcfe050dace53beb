/*
 * Sends each log call to two log4j loggers after a level check against the logger of the given
 * class. One is that class logger and the other is a logger shared under this class's name. The
 * AllowedLoggingString overloads first build one message from a fixed format, filling in the
 * arguments only if every argument passes a filter. If any argument fails, the whole message
 * becomes a fixed notice. Throwable overloads give the class logger the real throwable and give
 * the shared logger a NonSensitiveThrowable wrapper. The Object overloads forward their message
 * unchanged.
 */
package com.torneno.record.logging;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logs every message both to the logger of the given class and to a shared non-sensitive logger.
 * <p>
 * Message arguments are only kept if they are allowed logging enums or UUIDs (or collections of UUIDs);
 * otherwise they are omitted. Throwables are passed to the non-sensitive logger without their messages,
 * unless they provide a non-sensitive log message.
 * </p>
 * Level checks use the logger of the given class.
 */
public final class NonSensitiveDualLogger extends Logger {

    /**
     * Logger of the given class. Every level check asks it, and it receives the same message text
     * as the shared logger but with the real throwable.
     */
    private final Logger innerLogger;

    /**
     * Looked up by this class's name, so output from every instance, whatever class it was built
     * for, lands in one log4j category.
     */
    private final Logger nonSensitiveLogger;

    /**
     * Builds a new wrapper on each call. The wrapped loggers come from log4j's repository, which
     * returns the same Logger for the same name.
     */
    public static NonSensitiveDualLogger getLogger(Class clazz) {
        return new NonSensitiveDualLogger(clazz);
    }

    private NonSensitiveDualLogger(Class<?> clazz) {
        // The base Logger needs a name. This instance's own level is never consulted because the
        // level checks below are overridden, and output goes only through the two fields.
        super("");
        this.innerLogger = Logger.getLogger(clazz);
        this.nonSensitiveLogger = Logger.getLogger(NonSensitiveDualLogger.class);
    }

    public void fatal(AllowedLoggingString staticMessage) {
        // Passes an empty argument array, so a format that contains %s makes String.format throw.
        // The caller then gets the omitted-arguments notice instead of the format.
        fatal(staticMessage, new Object[0]);
    }

    public void fatal(AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isEnabledFor(Level.FATAL)) {
            // The message is built only after the level check passes, so calls below the
            // configured level cost no formatting or UUID parsing.
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.fatal(nonSensitiveMessage));
        }
    }

    public void fatal(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isEnabledFor(Level.FATAL)) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            // The same message text goes to both loggers; only the throwable differs, as logToBoth
            // decides.
            logToBoth((l, t) -> l.fatal(nonSensitiveMessage, t), throwable);
        }
    }

    public void error(AllowedLoggingString staticMessage) {
        error(staticMessage, new Object[0]);
    }

    public void error(AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isEnabledFor(Level.ERROR)) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.error(nonSensitiveMessage));
        }
    }

    public void error(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isEnabledFor(Level.ERROR)) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l, t) -> l.error(nonSensitiveMessage, t), throwable);
        }
    }

    public void warn(AllowedLoggingString staticMessage) {
        warn(staticMessage, new Object[0]);
    }

    public void warn(AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isEnabledFor(Level.WARN)) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.warn(nonSensitiveMessage));
        }
    }

    public void warn(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
        if (isEnabledFor(Level.WARN)) {
            logToBoth((l, t) -> l.warn(nonSensitiveMessage, t), throwable);
        }
    }

    public void info(AllowedLoggingString staticMessage) {
        info(staticMessage, new Object[0]);
    }

    public void info(AllowedLoggingString staticMessage, Object... messageArgs) {
        // isInfoEnabled is overridden to ask innerLogger, so the class logger's configuration
        // gates both outputs.
        if (isInfoEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.info(nonSensitiveMessage));
        }
    }

    public void info(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isInfoEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l, t) -> l.info(nonSensitiveMessage, t), throwable);
        }
    }

    public void debug(AllowedLoggingString staticMessage) {
        debug(staticMessage, new Object[0]);
    }

    public void debug(AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isDebugEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.debug(nonSensitiveMessage));
        }
    }

    public void debug(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isDebugEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l, t) -> l.debug(nonSensitiveMessage, t), throwable);
        }
    }

    public void trace(AllowedLoggingString staticMessage) {
        trace(staticMessage, new Object[0]);
    }

    public void trace(AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isTraceEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l) -> l.trace(nonSensitiveMessage));
        }
    }

    public void trace(Throwable throwable, AllowedLoggingString staticMessage, Object... messageArgs) {
        if (isTraceEnabled()) {
            String nonSensitiveMessage = getNonsensitiveMessage(staticMessage, messageArgs);
            logToBoth((l, t) -> l.trace(nonSensitiveMessage, t), throwable);
        }
    }

    /**
     * The Object overloads skip the argument filter, so whatever object is passed reaches the
     * shared logger as given.
     */
    @Deprecated
    @Override
    public void fatal(Object nonSensitiveMessage) {
        if (isEnabledFor(Level.FATAL)) {
            logToBoth((l) -> l.fatal(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void fatal(Object nonSensitiveMessage, Throwable throwable) {
        if (isEnabledFor(Level.FATAL)) {
            logToBoth((l, t) -> l.fatal(nonSensitiveMessage, t), throwable);
        }
    }

    @Deprecated
    @Override
    public void error(Object nonSensitiveMessage) {
        if (isEnabledFor(Level.ERROR)) {
            logToBoth((l) -> l.error(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void error(Object nonSensitiveMessage, Throwable throwable) {
        if (isEnabledFor(Level.ERROR)) {
            logToBoth((l, t) -> l.error(nonSensitiveMessage, t), throwable);
        }
    }

    @Deprecated
    @Override
    public void warn(Object nonSensitiveMessage) {
        if (isEnabledFor(Level.WARN)) {
            logToBoth((l) -> l.warn(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void warn(Object nonSensitiveMessage, Throwable throwable) {
        if (isEnabledFor(Level.WARN)) {
            logToBoth((l, t) -> l.warn(nonSensitiveMessage, t), throwable);
        }
    }

    @Deprecated
    @Override
    public void info(Object nonSensitiveMessage) {
        if (isInfoEnabled()) {
            logToBoth((l) -> l.info(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void info(Object nonSensitiveMessage, Throwable throwable) {
        if (isInfoEnabled()) {
            logToBoth((l, t) -> l.info(nonSensitiveMessage, t), throwable);
        }
    }

    @Deprecated
    @Override
    public void debug(Object nonSensitiveMessage) {
        if (isDebugEnabled()) {

            logToBoth((l) -> l.debug(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void debug(Object nonSensitiveMessage, Throwable throwable) {
        if (isDebugEnabled()) {
            logToBoth((l, t) -> l.debug(nonSensitiveMessage, t), throwable);
        }
    }

    @Deprecated
    @Override
    public void trace(Object nonSensitiveMessage) {
        if (isTraceEnabled()) {
            logToBoth((l) -> l.trace(nonSensitiveMessage));
        }
    }

    @Deprecated
    @Override
    public void trace(Object nonSensitiveMessage, Throwable throwable) {
        if (isTraceEnabled()) {
            logToBoth((l, t) -> l.trace(nonSensitiveMessage, t), throwable);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        // Delegating the level checks to innerLogger makes the shared logger's level matter only
        // after a message is already built.
        return innerLogger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return innerLogger.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return innerLogger.isTraceEnabled();
    }

    /**
     * @param level The log priority to check with
     * @return true if this Logger is enabled for level, false otherwise.
     **/
    @Override
    public boolean isEnabledFor(Priority level) {
        return innerLogger.isEnabledFor(level);
    }

    private void logToBoth(Consumer<Logger> logTo) {
        // The class logger is written first, then the shared logger, with the identical message
        // object.
        logTo.accept(innerLogger);
        logTo.accept(nonSensitiveLogger);
    }

    private void logToBoth(BiConsumer<Logger, Throwable> logTo, Throwable throwable) {
        logTo.accept(innerLogger, throwable);
        // The class logger sees the real throwable with its messages. The shared logger sees a
        // wrapper that keeps the class names and stack frames but only non-sensitive messages.
        logTo.accept(nonSensitiveLogger, new NonSensitiveThrowable(throwable));
    }

    /**
     * Returns the formatted message when every argument passes. If any argument fails, it returns
     * a notice followed by the unformatted format string.
     */
    private String getNonsensitiveMessage(AllowedLoggingString staticMessage, Object... messageArgs) {
        try {
            Object[] nonSensitiveArgs = Arrays.stream(messageArgs).map((arg) -> {
                AllowedLoggingString nonSensitiveString;
                // Both tests are needed. An enum that is not an AllowedLoggingString, or an
                // AllowedLoggingString that is not an enum, falls through to the UUID check and is
                // kept only if its toString parses as a UUID.
                if (arg instanceof Enum && arg instanceof AllowedLoggingString) {
                    nonSensitiveString = (AllowedLoggingString) arg;
                    return nonSensitiveString.getNonSensitiveLogMessage();
                } else if (arg instanceof Collection<?>) {
                    ((Collection<?>) arg).forEach(item -> {
                        // Each item's toString must parse as a UUID. An empty collection passes,
                        // and the collection itself is kept, so it is formatted through its own
                        // toString, such as "[uuid1, uuid2]".
                        UUID.fromString(item.toString());
                    });
                } else {
                    // A null argument or collection item throws NullPointerException here, which
                    // the catch below also handles.
                    UUID.fromString(arg.toString());
                }
                // Arguments that passed, other than allowed enums, are kept as the original
                // objects and not as their strings.
                return arg;
            }).toArray();

            // For example, with FAILED_TO_WRITE_SYNC_EVENT_TO_SYNC_HISTORY and one UUID argument,
            // the UUID fills the %s. With the argument "orders", UUID.fromString throws and the
            // catch returns the notice instead.
            return String.format(staticMessage.getNonSensitiveLogMessage(), nonSensitiveArgs);
        } catch (IllegalArgumentException | NullPointerException e) {
            // IllegalArgumentException also covers String.format's IllegalFormatException, so a
            // format with more placeholders than arguments lands here too. The notice keeps the
            // placeholders unfilled.
            return "Message arguments omitted due to potentially sensitive information: " + staticMessage.getNonSensitiveLogMessage();
        }
    }

    /**
     * Wraps a Throwable to make its toString() messages non-sensitive.
     */
    private static class NonSensitiveThrowable extends Throwable {

        /**
         * Kept for its class name and its cause chain; its own message is never read.
         */
        private final Throwable original;

        @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "stackTrace can be null when exceptions are mocked in tests")
        NonSensitiveThrowable(Throwable original) {
            // Only a HasNonSensitiveLogMessage supplies a message. Any other throwable gets an
            // empty message.
            super(original instanceof HasNonSensitiveLogMessage hasNonSensitiveLogMessage
                    ? hasNonSensitiveLogMessage.getNonSensitiveLogMessage()
                    : "");
            this.original = original;

            // Keep the original stack trace but drop any exception inheritance which may not be sensitive free
            StackTraceElement[] stackTrace = original.getStackTrace();
            setStackTrace(stackTrace != null ? stackTrace : new StackTraceElement[0]);
        }

        /**
         * Reports the original class rather than NonSensitiveThrowable. A plain IOException, for
         * example, prints as "java.io.IOException: " with nothing after the colon.
         */
        @Override
        public String toString() {
            return original.getClass().getName() + ": " + this.getMessage();
        }

        @Override
        public void printStackTrace(PrintWriter printWriter) {
            // Throwable.printStackTrace prints toString and then the copied frames. The wrapper
            // has no cause of its own, so the original's cause chain is appended by hand.
            super.printStackTrace(printWriter);
            printCausingExceptions(printWriter::println, original);
        }

        @Override
        public void printStackTrace(PrintStream printStream) {
            super.printStackTrace(printStream);
            printCausingExceptions(printStream::println, original);
        }

        private static void printCausingExceptions(Consumer<String> printer, Throwable throwable) {
            // Walks the cause chain recursively until getCause returns null. It prints one line
            // per cause with its class name and, only for HasNonSensitiveLogMessage causes, that
            // message, but no stack frames.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                String message = cause instanceof HasNonSensitiveLogMessage hasNonSensitiveLogMessage
                        ? (": " + hasNonSensitiveLogMessage.getNonSensitiveLogMessage())
                        : "";
                printer.accept(String.format("Caused by: %s%s", cause.getClass().getName(), message));
                printCausingExceptions(printer, cause);
            }
        }
    }
}
