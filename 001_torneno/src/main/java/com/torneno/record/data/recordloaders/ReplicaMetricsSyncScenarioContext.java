/*
 * Serializable value naming a sync scenario for metrics: which kinds of event occurred and whether
 * one or several tables changed. toString joins the lowercase event names with underscores and
 * appends the table text after a dot, giving keys such as insert_update.singleTableUpdated, and
 * equality compares the event collection and the table type.
 */
package com.torneno.record.data.recordloaders;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * Signals the context for which we are syncing data to better capture metrics.
 */
public class ReplicaMetricsSyncScenarioContext implements Serializable {
    private final Collection<EventType> eventTypes;
    private final TableUpdateType tableUpdateType;

    public ReplicaMetricsSyncScenarioContext(final Collection<EventType> eventTypes, final TableUpdateType tableUpdateType) {
        this.eventTypes = eventTypes;
        this.tableUpdateType = tableUpdateType;
    }

    /**
     * Converts the context to metric text.
     *
     * Example: {@code "insert_update_delete.multipleTablesUpdated"}
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Each name gets a trailing underscore, so with INSERT then DELETE the builder holds
        // insert_delete_ at this point.
        eventTypes.forEach(eventType -> builder.append(eventType.toString()).append("_"));
        // Replace the extra underscore at the end
        if (builder.length() > 0) {
            builder.replace(builder.length() - 1, builder.length(), ".");
        }
        builder.append(tableUpdateType.toString());
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicaMetricsSyncScenarioContext that = (ReplicaMetricsSyncScenarioContext) o;
        // Collection equality depends on the concrete type, so a List and a Set holding the same
        // events can compare unequal.
        return Objects.equals(eventTypes, that.eventTypes) && tableUpdateType == that.tableUpdateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventTypes, tableUpdateType);
    }

    public enum EventType {
        INSERT,
        UPDATE,
        DELETE;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public enum TableUpdateType {
        SINGLE("singleTableUpdated"),
        MULTIPLE("multipleTablesUpdated");

        private final String metricsText;

        TableUpdateType(final String metricsText) {
            this.metricsText = metricsText;
        }

        /**
         * One table gives SINGLE and two or more give MULTIPLE; a count of zero or less throws
         * UnsupportedOperationException.
         */
        public static TableUpdateType createFromNumTables(final int numTables) {
            if (numTables == 1) {
                return SINGLE;
            } else if (numTables > 1) {
                return MULTIPLE;
            }

            throw new UnsupportedOperationException("Unsupported number of tables: " + numTables);
        }

        @Override
        public String toString() {
            return metricsText;
        }
    }
}
