/*
 * Query origin with two constants, each storing a string equal to its own name, returned by
 * getOriginString.
 */
package com.torneno.record.queryperformancemonitor.service;

public enum RecordQueryOrigin {
    DESIGN("DESIGN"),
    OTHER("OTHER");

    final String origin;

    RecordQueryOrigin(final String origin) {
        this.origin = origin;
    }

    public String getOriginString() {
        return origin;
    }


}
