/*
 * Maps connected-system type identifiers taken from source URNs to fixed, bundled icons.
 */
package com.torneno.record.sources;

import com.torneno.record.sources.icons.ConnectedSystemSourceIcon;
import com.torneno.record.sources.icons.SourceIcon;

import java.util.Optional;

public enum KnownConnectedSystem {
    SALESFORCE("salesforce",
            new ConnectedSystemSourceIcon("/records/icons/sources/salesforce_source.svg", "Salesforce")),
    /**
     * The lone semicolon ends the constant list, so new entries can be added above it.
     */
    ;

    private final String urnIdentifier;
    private final SourceIcon icon;

    KnownConnectedSystem(String urnIdentifier, SourceIcon icon) {
        this.urnIdentifier = urnIdentifier;
        this.icon = icon;
    }

    public String getUrnIdentifier() {
        return urnIdentifier;
    }

    public SourceIcon getIcon() {
        return icon;
    }

    /**
     * Linear scan with case-sensitive equals, returning the first match; a null or unknown
     * identifier yields an empty Optional.
     */
    public static Optional<KnownConnectedSystem> getByUrnIdentifier(String urnIdentifier) {
        for (KnownConnectedSystem knownConnectedSystem : values()) {
            if (knownConnectedSystem.getUrnIdentifier().equals(urnIdentifier)) {
                return Optional.of(knownConnectedSystem);
            }
        }
        return Optional.empty();
    }

}
