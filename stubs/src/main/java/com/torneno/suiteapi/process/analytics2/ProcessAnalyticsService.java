// Stand-in for the host process report engine's service.
package com.torneno.suiteapi.process.analytics2;

/**
 * Stand-in for the host process report engine's service. Its reports are run through
 * {@link com.torneno.process.analytics2.service.OceanService}, which the engine's implementation
 * also is.
 */
public interface ProcessAnalyticsService {
}
