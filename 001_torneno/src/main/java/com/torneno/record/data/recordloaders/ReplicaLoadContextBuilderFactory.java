package com.torneno.record.data.recordloaders;

/** Factory used for creating a {@link ReplicaLoadContext.ReplicaLoadContextBuilder} */
public interface ReplicaLoadContextBuilderFactory {
    /**
     * Returns a builder for one context; set its values, then call build().
     */
    ReplicaLoadContext.ReplicaLoadContextBuilder create();
}
