/*
 * Supplies the icon for user record sources as one shared object from getInstance. The image path
 * serves as both the icon and the tooltip image, and the display name is looked up under the
 * "userRecord" key in the locale's resource bundle.
 */
package com.torneno.record.sources.icons;

import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public final class UserRecordSourceIcon extends RecordSourceIcon {

  private static final String RESOURCE_BUNDLE = "com/torneno/record/sources/icons/recordSourceIcons";
  /**
   * Stays null until the first getInstance call; later calls reuse it.
   */
  private static UserRecordSourceIcon instance = null;

  /**
   * Private, so getInstance is the only way to get an object.
   */
  private UserRecordSourceIcon() {}

  @Override
  public String getUri() {
    return "/records/icons/sources/users_record_source.svg";
  }

  @Override
  public String getTooltipImageUri() {
    return getUri();
  }

  @Override
  String getLocalizedCaption(ResourceBundle resourceBundle) {
    return genericCaption("userRecord", resourceBundle);
  }

  @Override
  public RelationshipDiagramRecordNodeType getNodeSourceType() {
    return RelationshipDiagramRecordNodeType.USER;
  }

  /**
   * Loads the bundle for the given locale on each call.
   */
  @Override
  public String getDisplayName(Locale locale) {
    return BundleUtils.getText(
        ResourceBundle.getBundle(RESOURCE_BUNDLE, locale),
            "userRecord");
  }

  public static UserRecordSourceIcon getInstance() {
    if (instance == null) {
      instance = new UserRecordSourceIcon();
    }
    return instance;
  }
}
