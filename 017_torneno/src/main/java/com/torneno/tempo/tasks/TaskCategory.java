/*
 * Pairs each task category with a feed entry category. The feed entry category's id prefix lets a
 * feed id be mapped back to its task category.
 */
package com.torneno.tempo.tasks;

/** The kinds of task a user can be sent, each shown in the news feed under its own id prefix. */
public enum TaskCategory {
  PROCESS_TASK(FeedEntryCategory.TASK), SOCIAL_TASK(FeedEntryCategory.SOCIAL_TASK);

  /** The feed's kinds of task entry and the prefix of their ids ("t-42"). */
  public enum FeedEntryCategory {
    /**
     * Prefixes must differ between entries, because fromPrefix returns the first match.
     */
    TASK("t-"), SOCIAL_TASK("st-");

    private final String idPrefix;

    FeedEntryCategory(String idPrefix) {
      this.idPrefix = idPrefix;
    }

    public String getIdPrefix() {
      return idPrefix;
    }
  }

  private final FeedEntryCategory feedEntryCategory;

  TaskCategory(FeedEntryCategory feedEntryCategory) {
    this.feedEntryCategory = feedEntryCategory;
  }

  public FeedEntryCategory getFeedEntryCategory() {
    return feedEntryCategory;
  }

  /** The category whose feed id prefix this is (dash included); any other prefix throws IllegalArgumentException. */
  public static TaskCategory fromPrefix(String prefix) {
    // Categories are scanned in declaration order. For example, "st-" gives SOCIAL_TASK, while
    // "st" without the dash, or a null prefix, matches nothing and throws.
    for (TaskCategory c : values()) {
      if (c.feedEntryCategory.getIdPrefix().equals(prefix)) {
        return c;
      }
    }
    throw new IllegalArgumentException("No task category with prefix " + prefix);
  }
}
