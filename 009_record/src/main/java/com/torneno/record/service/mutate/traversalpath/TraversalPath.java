/*
 * Tracks the current position in a stack-style walk over nested records as nodes and relationship
 * edges, and renders it as a readable path. Pushes and pops must pair up in reverse order. Edges
 * also go into a second list so that the first non-cascading relationship on the path can be
 * found.
 */
package com.torneno.record.service.mutate.traversalpath;

import com.torneno.core.data.RecordMap;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class TraversalPath {

    private final List<TraversalPathSegment> currentPath = new ArrayList<>();
    private final List<TraversalPathEdge> currentPathEdges = new ArrayList<>();

    /**
     * Taken from the first node pushed onto an empty path and not cleared by later pops.
     */
    private String baseRecordTypeName;

    public void pushTraversalPathNode(RecordMap recordMap, Integer index, SupportsReadOnlyReplicatedRecordType recordType) {
        if (currentPath.isEmpty()) {
            baseRecordTypeName = recordType.getName();
        }
        currentPath.add(new TraversalPathNode(recordMap, index, recordType));
    }

    public void popTraversalPathNode() {
        // Removes whatever segment is last, so it must only be called when a node is on top.
        currentPath.remove(currentPath.size() - 1);
    }

    public void pushTraversalPathEdge(String parentRecordTypeName, String childRecordTypeName, ReadOnlyRecordRelationship relationship) {
        TraversalPathEdge edge = new TraversalPathEdge(parentRecordTypeName, childRecordTypeName, relationship);
        currentPath.add(edge);
        currentPathEdges.add(edge);
    }

    /**
     * Drops the last entry of both lists, which stay aligned only if an edge is on top.
     */
    public void popTraversalPathEdge() {
        currentPath.remove(currentPath.size() - 1);
        currentPathEdges.remove(currentPathEdges.size() - 1);
    }

    public Optional<TraversalPathEdge> getFirstNonCascadingRelationship() {
        return this.currentPathEdges.stream().filter(TraversalPathEdge::isNonCascading).findFirst();
    }

    @Override
    public String toString() {
        // For example, base Order with key 7, then edge items, then a node with only index 2,
        // gives Order(id: 7).items[2].
        return baseRecordTypeName + currentPath.stream().map(Objects::toString).collect(Collectors.joining());
    }

}
