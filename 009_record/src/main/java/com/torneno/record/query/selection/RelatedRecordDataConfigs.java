package com.torneno.record.query.selection;

import com.torneno.common.query.Criteria;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Maps from the relationship path to the related record data configs object.
 */
public class RelatedRecordDataConfigs {

  /**
   * Keyed by relationship path string. Each Config also keeps its own copy of that path.
   */
  private final Map<String, Config> relationshipPathToRelatedRecordDataConfig;

  public RelatedRecordDataConfigs() {
    // Collections.emptyMap is immutable, so a default instance holds no configs and isEmpty is
    // true.
    this.relationshipPathToRelatedRecordDataConfig = Collections.emptyMap();
  }

  public RelatedRecordDataConfigs(Map<String, Config> relationshipPathToRelatedRecordDataConfig) {
    // The given map is stored without copying. Later changes to it show through this object, and a
    // null map would fail on the first lookup.
    this.relationshipPathToRelatedRecordDataConfig = relationshipPathToRelatedRecordDataConfig;
  }

  /**
   * Returns the Related record data config for a particular relationship path.
   *
   * @param relationshipPath Relationship path to get the record data config.
   * @return The {@link Config} for that relationship path
   */
  public Optional<Config> getByRelationshipPath(String relationshipPath) {
    // The result is empty when no config is registered for exactly this path string.
    return Optional.ofNullable(relationshipPathToRelatedRecordDataConfig.get(relationshipPath));
  }

  /**
   * Returns all related records criteria in one list.
   *
   * @return List of related records criteria.
   */
  public List<Criteria> getCriteriaList() {
    // Configs without filters are skipped, so the list can be shorter than the number of configs.
    // Order follows the map's iteration order.
    List<Criteria> criteriaList = new ArrayList<>();
    for (Map.Entry<String, Config> entry : relationshipPathToRelatedRecordDataConfig.entrySet()) {
      Optional<Criteria> curr = entry.getValue().getFilters();
      curr.ifPresent(criteria -> criteriaList.add(criteria));
    }
    return criteriaList;
  }

  public List<Config> getAllConfigs() {
    // Returns a new list, so callers can modify it without touching the map.
    return new ArrayList<>(relationshipPathToRelatedRecordDataConfig.values());
  }

  public boolean isEmpty() {
    return relationshipPathToRelatedRecordDataConfig.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RelatedRecordDataConfigs that = (RelatedRecordDataConfigs) o;
    return Objects.equals(relationshipPathToRelatedRecordDataConfig, that.relationshipPathToRelatedRecordDataConfig);
  }

  @Override
  public int hashCode() {
    return Objects.hash(relationshipPathToRelatedRecordDataConfig);
  }

  public static class Config {
    private final String relationshipPath;
    /**
     * A null limit means none was given; getLimit then returns empty.
     */
    private final Integer limit;
    private final Criteria filters;
    private final List<SortInfo> sortInfos;

    public Config(String relationshipPath, Integer limit, Criteria filters, List<SortInfo> sortInfos) {
      this.relationshipPath = relationshipPath;
      this.limit = limit;
      this.filters = filters;
      this.sortInfos = sortInfos;
    }

    /**
     * Gets the requested relationship path
     *
     * @return relationship path string
     */
    public String getRelationshipPath() {
      return relationshipPath;
    }

    /**
     * Gets the row limit
     *
     * @return row limit
     */
    public Optional<Integer> getLimit() {
      return Optional.ofNullable(limit);
    }

    /**
     * Gets the filters Criteria.
     *
     * @return {@link Criteria} filters, if present.
     */
    public Optional<Criteria> getFilters() {
      return Optional.ofNullable(filters);
    }

    /**
     * Gets the list of SortInfos
     *
     * @return list of {@link SortInfo}
     */
    public List<SortInfo> getSortInfos() {
      // Returned as stored. This may be null when the caller passed null.
      return sortInfos;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Config config = (Config) o;
      // All four fields take part, so configs differing only in sort order are not equal.
      return Objects.equals(relationshipPath, config.relationshipPath) &&
              Objects.equals(limit, config.limit) &&
              Objects.equals(filters, config.filters) &&
              Objects.equals(sortInfos, config.sortInfos);
    }

    @Override
    public int hashCode() {
      return Objects.hash(relationshipPath, limit, filters, sortInfos);
    }
  }
}
