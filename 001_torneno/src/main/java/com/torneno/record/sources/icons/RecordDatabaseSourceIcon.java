/*
 * Icon for a database-backed record source, chosen by DatabaseType. A private enum maps each known
 * type to a vendor image and a vendor name; a null or unmapped type falls back to the generic
 * database image and bundle text. The diagram node type is DATABASE. Equality and hashing use only
 * the database type, so icons with different display names still compare equal.
 */
package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

public class RecordDatabaseSourceIcon extends RecordSourceIcon {

    /**
     * Stays null until setDisplayName is called; while set, it overrides the type-based name in
     * getDisplayName.
     */
    private String displayName;

    /**
     * Protected so subclasses can compare and hash on it; null for the no-argument icon.
     */
    protected DatabaseType databaseType;

    private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";
    private static final String DATABASE_SOURCE_ICON = "database_source.svg";
    
    private enum DatabaseIconType {
        /**
         * AURORA_MYSQL and MYSQL share the same image and differ only in vendor name.
         */
        AURORA_MYSQL(DatabaseType.AURORA_MYSQL, "MySQL_source.svg", "Aurora MySQL"),
        MYSQL(DatabaseType.MYSQL, "MySQL_source.svg", "MySQL"),
        MARIA_DB(DatabaseType.MARIADB, "MariaDB_source.svg", "MariaDB"),
        ORACLE(DatabaseType.ORACLE, "Oracle_o_source.svg", "Oracle"),
        SQLSERVER(DatabaseType.SQLSERVER, "MicrosoftSQLServer_source.svg", "Microsoft SQL Server"),
        POSTGRES(DatabaseType.POSTGRESQL, "PostgreSQL_source.svg", "PostgreSQL"),
        DB2(DatabaseType.DB2, "IBMDB2_source.svg", "IBM Db2");

        private DatabaseType databaseType;
        private String name;
        private String imageFileName;

        /**
         * The argument order is image file name first, then vendor name, which is the reverse of
         * the field order.
         */
        DatabaseIconType(DatabaseType databaseType, String iFileName, String name) {
            this.databaseType = databaseType;
            this.name = name;
            this.imageFileName = iFileName;
        }

        public DatabaseType getDatabaseType() {
            return databaseType;
        }

        public String getName() {
            return name;
        }

        public String getImageFileName() {
            return imageFileName;
        }

        /**
         * Linear search over all entries. It returns null both for a null type and for a type with
         * no entry, so every caller must handle null.
         */
        public static DatabaseIconType getByDatabaseType(DatabaseType databaseType) {
            if(databaseType == null) {
                return null;
            }

            for (DatabaseIconType database : DatabaseIconType.values()) {
                if (database.getDatabaseType() == databaseType) {
                    return database;
                }
            }
            return null;
        }
    }

    public RecordDatabaseSourceIcon(){
        // Builds an icon with no database type, so getUri, getDisplayName and the caption all take
        // their generic paths.
        this((DatabaseType)null);
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public RecordDatabaseSourceIcon(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    @Override
    public String getUri() {
        // Example: POSTGRESQL gives "/records/icons/sources/PostgreSQL_source.svg"; null or an
        // unmapped type gives "/records/icons/sources/database_source.svg".
        DatabaseIconType iconType = DatabaseIconType.getByDatabaseType(this.databaseType);
        String imageFileName = iconType == null ? DATABASE_SOURCE_ICON : iconType.getImageFileName();
        return ICON_FOLDER + imageFileName;
    }

    @Override
    public String getTooltipImageUri() {
        // The tooltip always uses the generic database image, whatever the type.
        return ICON_FOLDER + DATABASE_SOURCE_ICON;
    }

    @Override
    public RelationshipDiagramRecordNodeType getNodeSourceType() {
        return RelationshipDiagramRecordNodeType.DATABASE;
    }

    /**
     * The locale is used only in the last fallback, when there is neither an explicit name nor a
     * type.
     */
    @Override
    public String getDisplayName(Locale locale) {
        if (displayName != null){
            return displayName;
        } else if (this.databaseType != null) {
            return this.databaseType.getDisplayName();
        }

        ResourceBundle icons = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
        return BundleUtils.getText(icons, "database");
    }

    @Override
    public String getLocalizedCaption(ResourceBundle resourceBundle) {
        // The caption uses the enum's vendor name, e.g. "IBM Db2" for DB2. It does not use the
        // type's getDisplayName or the explicit display name.
        DatabaseIconType iconType = DatabaseIconType.getByDatabaseType(this.databaseType);

        return iconType == null ? 
            genericCaption("database", resourceBundle) :
            BundleUtils.getText(resourceBundle, "databaseCaption", iconType.getName());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RecordDatabaseSourceIcon)) {
            return false;
        }
        final RecordDatabaseSourceIcon that = (RecordDatabaseSourceIcon) other;
        return Objects.equals(this.databaseType, that.databaseType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseType);
    }
}
