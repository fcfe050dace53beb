/*
 * Mutable holder of creation and last change users and times.
 */
package com.torneno.security.audit;

import java.util.Date;
import java.util.Objects;

/** Who created and last changed an object, and when. */
public class AuditInfo {
  private String createdBy;
  private Date createdAt;
  private String updatedBy;
  private Date updatedAt;

  public AuditInfo() {
  }

  public AuditInfo(String createdBy, Date createdAt, String updatedBy, Date updatedAt) {
    this.createdBy = createdBy;
    // The Date objects are stored as given, not copied, so a caller changing one later changes
    // this record too. The setters behave the same way.
    this.createdAt = createdAt;
    this.updatedBy = updatedBy;
    this.updatedAt = updatedAt;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuditInfo)) {
      return false;
    }
    AuditInfo that = (AuditInfo) o;
    // Every field may be null. Objects.equals treats two nulls as equal.
    return Objects.equals(createdBy, that.createdBy) && Objects.equals(createdAt, that.createdAt)
        && Objects.equals(updatedBy, that.updatedBy) && Objects.equals(updatedAt, that.updatedAt);
  }

  @Override
  public int hashCode() {
    // The hash follows the mutable fields, so changing a field while the object sits in a hash set
    // or map key loses it there.
    return Objects.hash(createdBy, createdAt, updatedBy, updatedAt);
  }
}
