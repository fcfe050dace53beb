/*
 * Base for source icons that holds the shared image folder and turns getCaption into a bundle load
 * plus a subclass hook. getCaption loads the icon bundle for the locale through this class's
 * loader and hands it to getLocalizedCaption. Subclasses without a diagram node type inherit null.
 */
package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class RecordSourceIcon implements SourceIcon {

    public static final String ICON_FOLDER = "/records/icons/sources/";
    private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";

    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract String getLocalizedCaption(ResourceBundle resourceBundle);

    @Override
    public String getCaption(Locale locale) {
        ResourceBundle icons = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale, getClass().getClassLoader());
        return getLocalizedCaption(icons);
    }

    /**
     * Two lookups: the source key gives a localized name, which is then formatted into the
     * "caption" template.
     */
    protected String genericCaption(String sourceKey, ResourceBundle resourceBundle) {
        String localizedSourceName = BundleUtils.getText(resourceBundle, sourceKey);
        return BundleUtils.getText(resourceBundle, "caption", localizedSourceName);
    }

    /*
     * Subclasses without a node source type fall back to null.
     */
    @Override
    public RelationshipDiagramRecordNodeType getNodeSourceType() {
        return null;
    }
}
