/*
 * Immutable value holding what a caller needs to show one related action: an icon, title,
 * description, id and two flags. All of them are fixed at construction and exposed only through
 * getters.
 */
package com.torneno.record;

/**
 * Represents RelatedAction that a Record exposes: A triggerable action in the context
 */
public class RelatedAction {
  private final Object icon;
  private final String title;
  private final String description;
  private final Long id;
  private final boolean quickTask;
  private final boolean mobileEnabled;

  /**
   * Stores the arguments as given with no checks, so icon, title, description and id may be null;
   * the configured provider always passes a null icon.
   */
  public RelatedAction(Object icon, String title, String description, Long id, boolean quickTask, boolean mobileEnabled) {
    this.icon = icon;
    this.title = title;
    this.description = description;
    this.id = id;
    this.quickTask = quickTask;
    this.mobileEnabled = mobileEnabled;
  }

  public Object getIcon() {
    return icon;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public Long getId() {
    return id;
  }
  
  public boolean isQuickTask() {
    return quickTask;
  }
  
  public boolean isMobileEnabled() {
    return mobileEnabled;
  }
}
