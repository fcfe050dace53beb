/*
 * Database icon that keeps the database type through its parent but always points to the default
 * database image, whatever that type is.
 */
package com.torneno.record.sources.icons;

import com.torneno.rdbms.datasource.DatabaseType;

public class AppianDefaultDatabaseSourceIcon extends RecordDatabaseSourceIcon {
    public AppianDefaultDatabaseSourceIcon(){
        super();
    }
    public AppianDefaultDatabaseSourceIcon(DatabaseType databaseType) {
        super(databaseType);
    }

    @Override
    public String getUri() {
        return ICON_FOLDER + "default_db_source.svg";
    }

}
