package com.torneno.record.query;

import com.torneno.core.expr.portable.Type;

/**
 * This class gives information about fields actually in one of the backing ADS tables.
 * You can construct it one of two ways depending on whether you care if it is visible or not. 
 * If you always want the field to be visible, then you shouldn't have to worry about this
 * information. However, if you might not want the field to be visible, you can construct it
 * with the appropriate boolean.
 */
public class AdsQueryFieldInfo implements QueryFieldInfo {
  private final String attrUuid;
  private final Type fieldType;
  /**
   * Only visibility can change after construction, through setVisible; the uuid and the type stay
   * fixed.
   */
  private boolean isVisible;

  public AdsQueryFieldInfo(String attrUuid, Type fieldType, boolean isVisible) {
    this.attrUuid = attrUuid;
    this.fieldType = fieldType;
    this.isVisible = isVisible;
  }

  /**
   * The two-argument form always makes the field visible.
   */
  public AdsQueryFieldInfo(String attrUuid, Type fieldType) {
    this.attrUuid = attrUuid;
    this.fieldType = fieldType;
    this.isVisible = true;
  }

  public String getAttrUuid() {
    return attrUuid;
  }

  public Type getFieldType() {
    return fieldType;
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void setVisible(boolean visible) {
    this.isVisible = visible;
  } 
}
