package com.torneno.record.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Provides two loggers for a class: a sensitive one and a non-sensitive one.
 * <ul><li>Use the sensitive Logger (<code>sensitive()</code>) for messages that may contain sensitive data.
 * </li><li>Use the non-sensitive Logger (<code>nonSensitive()</code>) for messages that are also written to the non-sensitive log.
 * </li></ul>
 * The level checks of this class are those of the sensitive logger.
 */
public final class LoggerProvider {

    private final Logger sensitiveLogger;
    private final NonSensitiveDualLogger nonSensitiveLogger;

    /**
     * Every call builds a new provider and a new dual logger; both wrap loggers named after the
     * same class.
     */
    public static LoggerProvider get(Class<?> clazz) {
        return new LoggerProvider(clazz);
    }

    private LoggerProvider(Class<?> clazz) {
        this.sensitiveLogger = Logger.getLogger(clazz);
        this.nonSensitiveLogger = NonSensitiveDualLogger.getLogger(clazz);
    }

    public Logger sensitive() {
        return sensitiveLogger;
    }

    public NonSensitiveDualLogger nonSensitive() {
        return nonSensitiveLogger;
    }

    /**
     * Level checks read only the sensitive logger; the dual logger checks that same class logger,
     * so both agree on which levels are on.
     */
    public boolean isInfoEnabled() {
        return sensitiveLogger.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return sensitiveLogger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return sensitiveLogger.isTraceEnabled();
    }

    /**
     * @param level The log priority to check with
     * @return true if this Logger is enabled for level, false otherwise.
     **/
    public boolean isEnabledFor(Priority level) {
        return sensitiveLogger.isEnabledFor(level);
    }
}
