/*
 * Entity contract for a single Boolean attribute, identified by a fixed attribute reference and an
 * alias, with a getter and a setter that returns the entity for chaining.
 */
package com.torneno.record.replicaupdate.generated;

import com.appian.data.schema._IsEntity;
import com.torneno.types.ads.AttrRef;

public interface _DetectLoadRunning extends _IsEntity {
    AttrRef DETECT_LOAD_RUNNING = AttrRef.of("3cded6a2-d463-4c0f-a763-37dea3846b6c");

    String DETECT_LOAD_RUNNING_ALIAS = "detectLoadRunning";
    Boolean isDetectLoadRunning();
    _DetectLoadRunning setDetectLoadRunning(Boolean aValue);
}
