/*
 * Database icon that copies the database type from another database icon and adds a display name
 * and a connected-system name. The connected-system name wins when a name is shown. Equality and
 * hashing cover the type and both names.
 */
package com.torneno.record.sources.icons;

import java.util.Locale;
import java.util.Objects;

public class ConnectedSystemDatabaseIcon extends RecordDatabaseSourceIcon {
    /**
     * Separate from the parent's private display name, so the parent's setDisplayName has no
     * effect on what this class shows.
     */
    private String displayName;
    private String connectedSystemName;

    public ConnectedSystemDatabaseIcon(RecordDatabaseSourceIcon databaseSourceIcon, String displayName, String connectedSystemName) {
        super(databaseSourceIcon.getDatabaseType());
        this.displayName = displayName;
        this.connectedSystemName = connectedSystemName;
    }

    /**
     * Falls back to the stored display name only when no connected-system name is set; the locale
     * is not used.
     */
    @Override
    public String getDisplayName(Locale locale) {
        if(connectedSystemName != null) {
            return connectedSystemName;
        }
        else {
            return displayName;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || !(ConnectedSystemDatabaseIcon.class.isAssignableFrom(other.getClass()))) {
            return false;
        }
        final ConnectedSystemDatabaseIcon that = (ConnectedSystemDatabaseIcon) other;
        return Objects.equals(this.databaseType, that.databaseType) && 
                Objects.equals(this.displayName, that.displayName) && 
                Objects.equals(this.connectedSystemName, that.connectedSystemName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseType, displayName, connectedSystemName);
    }
}
