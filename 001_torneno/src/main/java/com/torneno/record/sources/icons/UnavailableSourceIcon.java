/*
 * Shared icon that shows the invalid-source image for both the image and the tooltip but has no
 * text, since its display name and caption are both null.
 */
package com.torneno.record.sources.icons;

import java.util.Locale;
import java.util.ResourceBundle;

public final class UnavailableSourceIcon extends RecordSourceIcon {

    /**
     * Created on the first getInstance call, then reused.
     */
    private static UnavailableSourceIcon instance = null;

    private UnavailableSourceIcon() {}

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
        // Callers must handle null here; getCaption in the base class returns null too, through
        // getLocalizedCaption.
        return null;
    }

    @Override
    String getLocalizedCaption(ResourceBundle resourceBundle) {
        return null;
    }

    public static UnavailableSourceIcon getInstance() {
        if (instance == null) {
            instance = new UnavailableSourceIcon();
        }
        return instance;
    }
}
