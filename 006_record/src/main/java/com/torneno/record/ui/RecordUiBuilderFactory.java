/*
 * Builds and caches per-record UI builders, keyed first by the current service context name and
 * then by a key made of the record type stub, opaque record id, dashboard stub and form format. On
 * a cache miss, get resolves the record type through RecordTypeService and turns the opaque id
 * into a RecordId. It then has RecordUiSourceFactory build the builder and stores it. The cache is
 * static, so every factory instance shares it, and a miss relies on get having run getCache first
 * so the cache exists. invalidate drops the entries for the current context name, or all entries
 * when that name is null, and records the call time for getLastInvalidateTime.
 */
package com.torneno.record.ui;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.common.clientstate.ClientState;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.data.RecordService;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.record.service.RecordTypeService;
import com.torneno.sail.UiService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory responsible for returning a RecordUiBuilder for the resource 
 * identified by the provided args.
 */
public interface RecordUiBuilderFactory {
  
  /**
   * Returns a cached builder when one exists for the same context name, stubs, opaque id and
   * format; otherwise it builds and caches a new one.
   */
  RecordUiBuilder get(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats format, ClientState cs) throws InsufficientPrivilegesException, ObjectNotFoundException;
  
  /**
   * Flush the cache.
   */
  void invalidate();

  /**
   * @return Last time invalidate() called (not necessarily time of actual invalidation operation).
   */
  long getLastInvalidateTime();
  
  public static class RecordUiBuilderFactoryImpl implements RecordUiBuilderFactory {
    
    private final ServiceContextProvider scp;
    private final RecordTypeService rts;
    private final RecordUiSourceFactory ruisf;
    private final UiService uiService;
    private final RecordService recordService;
    private final OpaqueUrlBuilder opaqueUrlBuilder;
    /**
     * Last invalidate call time in milliseconds, keyed by context name, or by
     * RECORD_UI_BUILDER_KEY when the name is null; unlike the cache, it belongs to this instance.
     */
    private final Map<Object, Long> lastInvalidateCallMap;

    public RecordUiBuilderFactoryImpl(ServiceContextProvider scp, RecordTypeService rts, UiService uiService, RecordUiSourceFactory ruisf, RecordService recordService, 
                              OpaqueUrlBuilder opaqueUrlBuilder) {
      // Only the service context provider is null-checked here; the other collaborators are used
      // as given.
      this.scp = Preconditions.checkNotNull(scp);
      this.rts = rts;
      this.ruisf = ruisf;
      this.uiService = uiService;
      this.recordService = recordService;
      this.opaqueUrlBuilder = opaqueUrlBuilder;
      this.lastInvalidateCallMap = Maps.newHashMap();
    }
    
    // *** Cache Stuff ***
    private static final String RECORD_UI_BUILDER_KEY = "recordUiBuilder";

    /**
     * Outer cache from context name to a synchronized map of CacheKey to RecordUiBuilder; it stays
     * null until initCache runs.
     */
    private static Cache recordUiBuilderCache;

    /**
     * Creates the shared cache once, locking on the same interned string constant that
     * buildAndCache and invalidate use.
     */
    private static void initCache() {
      if (recordUiBuilderCache == null) {
        synchronized (RECORD_UI_BUILDER_KEY) {
          if (recordUiBuilderCache == null) {
            CacheFactory factory = CacheManager.getInstance().getCacheFactory();
            recordUiBuilderCache = factory.createCache(RECORD_UI_BUILDER_KEY);
          }
        }
      }

    }

    /**
     * Returns null when the key is null, when no map exists for the context name, or when the map
     * lacks the key; with a non-null key it also ensures the cache exists.
     */
    @SuppressWarnings("unchecked")
    private static RecordUiBuilder getCache(String validityKey, final CacheKey cacheKey) {
      if (cacheKey != null) {
        initCache();
        Map<CacheKey, RecordUiBuilder> mapByValidityKey = (Map<CacheKey, RecordUiBuilder>) recordUiBuilderCache.get(validityKey);
        if (mapByValidityKey != null) {
          return mapByValidityKey.get(cacheKey);
        }
      }
      return null;
    }
    
    /**
     * Builds first, outside any lock, then stores the result under the current context name; it
     * uses recordUiBuilderCache directly, so getCache must have initialized it earlier.
     */
    private RecordUiBuilder buildAndCache(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, 
        String dashboardUrlStub, LegacyDesignerForm.FormFormats format, ClientState cs, RecordCacheKey cacheKey) throws ObjectNotFoundException {
      // The context name is read again here rather than passed in, so it must match the name get
      // used for the lookup.
      String validityKey = scp.get().getName();
      RecordUiBuilder recordUiBuilder = build(recordId, dashboardUrlStub, format, cs);
      if (cacheKey != null) {
        synchronized (RECORD_UI_BUILDER_KEY) {
          @SuppressWarnings("unchecked")
          Map<CacheKey, RecordUiBuilder> mapByValidityKey = (Map<CacheKey, RecordUiBuilder>) recordUiBuilderCache.get(validityKey);
          // The first builder cached for a context name creates that name's inner map; doing this
          // under the lock keeps two threads from installing competing maps.
          if (mapByValidityKey == null) {
            mapByValidityKey = Collections.synchronizedMap(new HashMap<CacheKey, RecordUiBuilder>());
            recordUiBuilderCache.put(validityKey, mapByValidityKey);
          }
          mapByValidityKey.put(cacheKey, recordUiBuilder);
        }
      }
      return recordUiBuilder;
    }
    
    /**
     * Converts the opaque id to its transparent form, then resolves it against the record type.
     */
    private RecordId getRecordId(RecordTypeWithDetailViewCfgs recordType, String opaqueRecordId) throws ObjectNotFoundException {
      try {
        String transparentId = opaqueUrlBuilder.makeRecordUrlTransparent(recordType, opaqueRecordId);
        return recordService.getRecordId(transparentId, recordType);
      }catch (ObjectNotFoundException e) {
        // A missing record propagates unchanged so callers can tell it apart; any other failure is
        // wrapped as a record UI initialization error.
        throw e;
      } catch (Exception e) {
        // wrap any unexpected exception in a record UI initialization error
        throw new AppianRuntimeException(e, ErrorCode.RECORD_UI_INITIALIZATION);
      }
    }
    
    private RecordUiBuilder build(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats format, ClientState cs) throws ObjectNotFoundException { 
      
      return ruisf.buildRecordUiBuilder(uiService, recordId, dashboardUrlStub, format, cs);
    }
     
    /**
     * A record type lookup that returns null fails with a NullPointerException whose message is
     * "RecordType", before any record id is resolved.
     */
    @Override
    public RecordUiBuilder get(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats format, ClientState cs) throws InsufficientPrivilegesException, ObjectNotFoundException {
      ServiceContext serviceContext = this.scp.get();
      RecordCacheKey cacheKey = new RecordCacheKey(recordTypeUrlStub, opaqueRecordId, dashboardUrlStub, format);
      // The key is never null here, so this call also initializes the shared cache that
      // buildAndCache later writes to.
      RecordUiBuilder cachedRecordUiBuilder = getCache(serviceContext.getName(), cacheKey);
      if (cachedRecordUiBuilder != null) {
        return cachedRecordUiBuilder;
      }
      // Lookup the record type by record and dashboard url stubs.
      RecordTypeWithRelatedActionsAndDetailViewCfgs recordType = (RecordTypeWithRelatedActionsAndDetailViewCfgs)Preconditions.checkNotNull(
          rts.findByRecordAndDashboardUrlStubWithRelatedActionAndDetailViewCfgs(recordTypeUrlStub, dashboardUrlStub), "RecordType");
      
      RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId = getRecordId(recordType, opaqueRecordId);

      return buildAndCache(recordId, dashboardUrlStub, format, cs, cacheKey);  
    }
    
    /**
     * Does nothing when no builder has ever been cached, when there is no provider, or when the
     * provider yields no context.
     */
    @Override
    public void invalidate() {
      if (recordUiBuilderCache == null)
        return;
      if (scp == null)
        return;
      ServiceContext serviceContext = scp.get();
      if (serviceContext == null)
        return;
      String validityKey = serviceContext.getName();
      synchronized(RECORD_UI_BUILDER_KEY) {
         //reuse this timestamp for both uses of the map
        Long now = System.currentTimeMillis();
        // A null context name clears every context's entries, not just one, and records the time
        // under RECORD_UI_BUILDER_KEY.
        if (validityKey == null) {
          recordUiBuilderCache.clear();
          lastInvalidateCallMap.put(RECORD_UI_BUILDER_KEY, now);
        } else {
          recordUiBuilderCache.remove(validityKey);
          lastInvalidateCallMap.put(validityKey, now);
        }
      }
    }
    
    
    /**
     * Reads the same map key that invalidate writes for the current context name, null name
     * included.
     */
    @Override
    public long getLastInvalidateTime() {
      final String validityKey = scp.get().getName();
      Long result = null;
      if (validityKey == null) { // this get on the map should match the invalidate
        result = lastInvalidateCallMap.get(RECORD_UI_BUILDER_KEY);
      }else {
        result = lastInvalidateCallMap.get(validityKey);
      }
      // Long.MIN_VALUE means invalidate has not been called for this context name on this
      // instance.
      return result == null ? Long.MIN_VALUE : result.longValue();

    }
  } //impl 
  
  /**
   * Value key over an ordered argument array; it stays immutable as long as the arguments do.
   */
  abstract static class CacheKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int hashCode;
    private final Object[] args;

    protected CacheKey(Object... args) {
      int hashCode = 0;
      if (args != null) {
        for (Object arg : args) {
          if (arg != null) {
            // The sum ignores argument order, so ("a", null) and (null, "a") share a hash, but
            // equals still tells them apart by position; null arguments add 0.
            hashCode += (7 * arg.getClass().hashCode()) + (13 * arg.hashCode());
          }
        }
      }

      this.hashCode = hashCode;
      this.args = args;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;
      
      if (!(o instanceof CacheKey))
        return false;

      CacheKey other = (CacheKey) o;

      // Two keys with null argument arrays are equal; a null array never equals a non-null one.
      if (args == null && other.args == null)
        return true;

      if (args != null && other.args != null) {
        int length = args.length;

        if (length != other.args.length)
          return false;

        for (int i = 0; i < length; i++) {
          // Position by position, two nulls match, a null against a value does not, and values
          // compare with equals.
          if (args[i] != null || other.args[i] != null) {
            if (args[i] == null || other.args[i] == null) {
              return false;
            }

            if (!args[i].equals(other.args[i])) {
              return false;
            }
          }
        }

        return true;
      }

      return false;
    }

    @Override public String toString() {
      StringBuilder sb = new StringBuilder("[");
      if (args != null) {
        for (Object arg : args) {
          sb.append(arg).append(',');
        }
      }
      // Replaces the trailing comma with the closing bracket, so ("a", "b") prints as [a,b].
      sb.setCharAt(sb.length() - 1, ']');
      return sb.toString();
    }

  }

  /**
   * Argument order is record type stub, record id, dashboard stub, form format; it matches the
   * order that get passes.
   */
  static class RecordCacheKey extends CacheKey {
    private static final long serialVersionUID = 1L;
    public RecordCacheKey(String recordTypeUrlStub, String recordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats formFormat) {
      super(recordTypeUrlStub, recordId, dashboardUrlStub, formFormat);
    }
  }
}
