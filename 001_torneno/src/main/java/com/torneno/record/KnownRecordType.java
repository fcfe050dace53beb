package com.torneno.record;

import com.torneno.record.sources.icons.SourceIcon;
import com.torneno.record.sources.icons.UnavailableSourceIcon;
import com.torneno.record.sources.icons.UserRecordSourceIcon;

import java.util.Optional;

/**
 * Enum for record types that are known to the system. Used for looking up icons and URL stubs.
 */
public enum KnownRecordType {
    /**
     * Only the uuid is used for lookup; the url stub and legacy icon are returned exactly as given
     * here.
     */
    USERS_RECORD_TYPE("SYSTEM_RECORD_TYPE_USER", "U1TzGg", UserRecordSourceIcon.getInstance(), "f007",
        "SYSTEM_SYSDS_allUsers"),
    /**
     * The tree holds no url stub, legacy icon or own source icon for documents (nothing reads the
     * first two); its icon is the unavailable-source one.
     */
    DOCUMENTS_RECORD_TYPE("SYSTEM_RECORD_TYPE_DOCUMENT", null, UnavailableSourceIcon.getInstance(), null,
        "SYSTEM_SYSDS_allDocuments");

    private final String uuid;
    private final String urlStub;
    private final SourceIcon icon;
    private final String legacyIcon;
    /** The uuid of the system data source expression the record type reads from. */
    private final String sourceExprUuid;

    KnownRecordType(String uuid, String urlStub, SourceIcon icon, String legacyIcon, String sourceExprUuid) {
        this.uuid = uuid;
        this.urlStub = urlStub;
        this.icon = icon;
        this.legacyIcon = legacyIcon;
        this.sourceExprUuid = sourceExprUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrlStub() {
        return urlStub;
    }

    public SourceIcon getIcon() {
        return icon;
    }

    public String getLegacyIcon() {
        return legacyIcon;
    }

    public String getSourceExprUuid() {
        return sourceExprUuid;
    }

    /**
     * Scans every constant and matches the uuid exactly and case-sensitively. A null or unknown
     * uuid gives an empty Optional rather than an exception.
     */
    public static Optional<KnownRecordType> getByUuid(String uuid) {
        for (KnownRecordType knownRecordType : KnownRecordType.values()) {
            if (knownRecordType.getUuid().equals(uuid)) {
                return Optional.of(knownRecordType);
            }
        }

        return Optional.empty();
    }
}
