/*
 * Static debug-logging helpers that concatenate their arguments into a single message, built only
 * when debug is enabled on this class's logger.
 */
package com.torneno.record.replicaupdate;

import org.apache.log4j.Logger;

@SuppressWarnings({"conditional", "ConstantConditions"})
public final class LogRyowVsBulk {

    private static final Logger LOG = Logger.getLogger(LogRyowVsBulk.class);

    private static long startMs = System.currentTimeMillis();

    private static final boolean DEBUGGING_RandomConcurrentRyowAndSyncTest = false;

    private LogRyowVsBulk() {
    }

    public static boolean doLog() {
        return LOG.isDebugEnabled();
    }

    public static void log(Object... os) {
        if (!doLog()) {
            return;
        }
        // print itself does not check the level, so this guard avoids building strings that would
        // be discarded.
        print(os);
    }

    public static void print(Object[] os) {
        // The capacity assumes about 20 characters per argument. Null elements are appended as
        // "null".
        StringBuilder buf = new StringBuilder(os.length * 20);
        for (Object o : os) {
            buf.append(o);
        }
        LOG.debug(buf.toString());
    }

    public static void resetStartMs() {
        startMs = System.currentTimeMillis();
    }

}
