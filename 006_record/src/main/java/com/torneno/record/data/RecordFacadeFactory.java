/*
 * Creates record facades, reading the site primary locale on each call so each new facade gets the
 * current setting; a null context or source reference is rejected by the facade constructor.
 */
package com.torneno.record.data;

import com.torneno.process.common.util.EnabledLocales;
import com.torneno.services.ServiceContext;
import com.torneno.type.refs.Ref;

import java.util.Locale;

public interface RecordFacadeFactory {
  public RecordFacade getRecordFacade(ServiceContext sc, Ref<?, ?> recordSourceType);
  
  public static class RecordFacadeFactoryImpl implements RecordFacadeFactory {
    @Override
    public RecordFacade getRecordFacade(ServiceContext sc, Ref<?, ?> recordSourceType) {
      Locale primaryLocale = EnabledLocales.getSiteLocaleSettings().getPrimaryLocale();
      return new RecordFacade.RecordFacadeImpl(sc, recordSourceType, primaryLocale);
    }
  }
}
