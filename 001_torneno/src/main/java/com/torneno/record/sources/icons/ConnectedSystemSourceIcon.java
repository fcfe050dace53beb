/*
 * Icon for a web-service source that can carry its own image URI, a display name and a
 * connected-system name. Each missing value falls back to the generic expression-source image or
 * to bundle text. The diagram node type is always WEBSERVICE. Equality and hashing cover all three
 * fields.
 */
package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

public class ConnectedSystemSourceIcon extends RecordSourceIcon {

    private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";

    private String imageFileUri;
    private String displayName;
    private String connectedSystemName;

    /**
     * Package-private no-argument constructor that leaves all fields null, so every getter takes
     * its fallback path.
     */
    ConnectedSystemSourceIcon() {}

    public ConnectedSystemSourceIcon(String imageFileUri, String displayName) {
        this(imageFileUri, displayName, null);
    }

    public ConnectedSystemSourceIcon(String imageFileUri, String displayName, String connectedSystemName) {
        this.imageFileUri = imageFileUri;
        this.displayName = displayName;
        this.connectedSystemName = connectedSystemName;
    }

    @Override
    public String getUri() {
        // A null image URI falls back to the expression-source image, which the tooltip uses in
        // every case.
        return imageFileUri == null ? ICON_FOLDER + "expression_source.svg" : imageFileUri;
    }

    @Override
    public String getTooltipImageUri() {
        return ICON_FOLDER + "expression_source.svg";
    }

    @Override
    public RelationshipDiagramRecordNodeType getNodeSourceType() {
        return RelationshipDiagramRecordNodeType.WEBSERVICE;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Order of choice: the connected-system name, then the display name, then the localized
        // "webService" text for the given locale.
        if(connectedSystemName != null) {
            return connectedSystemName;
        }
        else if(displayName != null) {
            return displayName;
        }
        else {
            ResourceBundle icons = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
            return BundleUtils.getText(icons, "webService");
        }
    }

    @Override
    String getLocalizedCaption(ResourceBundle resourceBundle) {
        // The caption ignores the connected-system name. With no display name it formats the
        // generic caption template; otherwise it uses the "webServiceCaption" text with the
        // display name as its argument.
        if (displayName == null) {
            return genericCaption("webService", resourceBundle);
        } else {
            return BundleUtils.getText(resourceBundle, "webServiceCaption", displayName);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ConnectedSystemSourceIcon)) {
            return false;
        }
        
        final ConnectedSystemSourceIcon that = (ConnectedSystemSourceIcon) other;
        return Objects.equals(this.imageFileUri, that.imageFileUri) && 
                Objects.equals(this.displayName, that.displayName) && 
                Objects.equals(this.connectedSystemName, that.connectedSystemName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageFileUri, displayName, connectedSystemName);
    }
}
