/*
 * Hands out the same SyncNemesis, created with the provider, on every call.
 */
package com.torneno.record.data.recordloaders.nemesis;

public class SyncNemesisProvider {
    private final SyncNemesis nemesis = new SyncNemesis();

    public SyncNemesis get() {
        return nemesis;
    }
}
