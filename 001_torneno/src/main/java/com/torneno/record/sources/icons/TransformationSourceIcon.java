/*
 * Stateless icon for transformation sources. The main image is the default database image and the
 * tooltip shows the transformation image. The diagram node type is TRANSFORMATION, and the name
 * and caption both come from the "records" bundle entry.
 */
package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class TransformationSourceIcon extends RecordSourceIcon {

    private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";

    @Override
    public String getUri() {
        return ICON_FOLDER + "default_db_source.svg";
    }

    @Override
    public String getTooltipImageUri() {
        return ICON_FOLDER + "transformation_record_source.svg";
    }

    @Override
    public RelationshipDiagramRecordNodeType getNodeSourceType() {
        return RelationshipDiagramRecordNodeType.TRANSFORMATION;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Unlike getCaption, this loads the bundle without naming a class loader.
        ResourceBundle icons = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
        return BundleUtils.getText(icons, "records");
    }

    @Override
    String getLocalizedCaption(ResourceBundle resourceBundle) {
        return genericCaption("records", resourceBundle);
    }

    @Override
    public boolean equals(Object other) {
        // With no state, every instance of this class or a subclass is equal to any other, and
        // null gives false.
        return other instanceof TransformationSourceIcon;
    }

    @Override
    public int hashCode() {
        // All instances share one hash taken from the class object, which matches the class-only
        // equality.
        return TransformationSourceIcon.class.hashCode();
    }
}
