/*
 * Single shared icon for a source that cannot be resolved. The image and tooltip are both the
 * invalid-source image, and the name and caption come from the "invalidSource" bundle entry.
 */
package com.torneno.record.sources.icons;

import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public final class InvalidSourceIcon extends RecordSourceIcon {

    private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";

    /**
     * Created on the first getInstance call and reused after that; the private constructor
     * prevents any other instances.
     */
    private static InvalidSourceIcon instance = null;

    private InvalidSourceIcon() {}

    @Override
    public String getUri() {
        return ICON_FOLDER + "invalid_source.svg";
    }

    @Override
    public String getTooltipImageUri() {
        return getUri();
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Loads the bundle for the given locale on every call and passes the default class loader,
        // unlike getCaption.
        ResourceBundle icons = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
        return BundleUtils.getText(icons, "invalidSource");
    }

    @Override
    String getLocalizedCaption(ResourceBundle resourceBundle) {
        return genericCaption("invalidSource", resourceBundle);
    }

    public static InvalidSourceIcon getInstance() {
        if (instance == null) {
            instance = new InvalidSourceIcon();
        }
        return instance;
    }
}
