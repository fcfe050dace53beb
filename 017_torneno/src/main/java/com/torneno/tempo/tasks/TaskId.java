/*
 * An immutable task key. Two keys are equal only with the same id and the same category, and the
 * text form is the feed id.
 */
package com.torneno.tempo.tasks;

import java.io.Serializable;
import java.util.Objects;

/** A task's id together with its category. */
public final class TaskId implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Long id;
  private final TaskCategory taskCategory;

  public TaskId(Long id, TaskCategory taskCategory) {
    this.id = id;
    this.taskCategory = taskCategory;
  }

  public Long getId() {
    return id;
  }

  public TaskCategory getTaskCategory() {
    return taskCategory;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TaskId)) {
      return false;
    }
    TaskId other = (TaskId) o;
    // Categories are enum constants, so comparing by identity is enough.
    return Objects.equals(id, other.id) && taskCategory == other.taskCategory;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, taskCategory);
  }

  @Override
  public String toString() {
    // Writes the prefix and then the id, for example "st-42" for social task 42. A null category
    // throws NullPointerException here.
    return taskCategory.getFeedEntryCategory().getIdPrefix() + id;
  }
}
