/*
 * Declares a factory that supplies the custom-field query converter for a given source field,
 * along with the ADS filter service.
 */
package com.torneno.record.customfields;

import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public interface QueryTimeCustomFieldToQueryConverterFactory {

  /**
   * Creates a {@link QueryTimeCustomFieldToQueryConverter} for the given field.
   */
  QueryTimeCustomFieldToQueryConverter get(
      ReadOnlyRecordSourceField fieldToRead,
      AdsFilterService adsFilterService);
}
