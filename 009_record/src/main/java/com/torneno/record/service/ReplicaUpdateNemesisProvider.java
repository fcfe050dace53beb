/*
 * Holds one no-op ReplicaUpdateNemesis and returns that same instance from every get call.
 */
package com.torneno.record.service;

public class ReplicaUpdateNemesisProvider {

    @SuppressWarnings("FieldCanBeLocal")
    private final ReplicaUpdateNemesis nemesis = new ReplicaUpdateNemesis();

    public ReplicaUpdateNemesis get() {
        return nemesis;
    }
}
