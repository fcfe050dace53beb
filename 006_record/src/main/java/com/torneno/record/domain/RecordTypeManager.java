/*
 * Converts record types between Java beans and TypedValues of the record type and its list type,
 * and forwards lookups by id or uuid to the record type service. The shared instance from
 * getInstance starts with no services. Its type service is then resolved on first use through the
 * service locator with the administrator context, and its record type service from the application
 * context. Both type ids come from looking up RecordType.QNAME and are cached in fields after the
 * first call. The public constructor and the setters let callers supply services directly.
 */
package com.torneno.record.domain;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

public class RecordTypeManager {

  /**
   * Built with null services, so it depends on lazy lookup unless its setters are used.
   */
  private static RecordTypeManager instance = new RecordTypeManager();

  private Long recordTypeId = null;
  private Long recordTypeListId = null;

  private TypeService typeService;
  private RecordTypeService recordTypeService;

  public static RecordTypeManager getInstance() {
    return  instance;
  }

  private RecordTypeManager() {
    this(null, null);
  }

  public RecordTypeManager(TypeService typeService, RecordTypeService recordTypeService) {
    this.typeService = typeService;
    this.recordTypeService = recordTypeService;
  }

  public Long getRecordTypeId() {
    if (recordTypeId == null) {
      recordTypeId = getTypeService().getTypeByQualifiedName(RecordType.QNAME).getId();
    }

    return recordTypeId;
  }

  /**
   * Uses the same QNAME lookup as getRecordTypeId but keeps the type's list id instead.
   */
  public Long getRecordTypeListId() {
    if (recordTypeListId == null) {
      recordTypeListId = getTypeService().getTypeByQualifiedName(RecordType.QNAME).getList();
    }

    return recordTypeListId;
  }

  /**
   * Asks the service for ids of a single uuid and picks that uuid's entry from the returned map.
   */
  public Long getIdFromUuid(String uuid) {
    return getRecordTypeService().getIdsFromUuids(uuid).get(uuid);
  }

  public Object getObjectFromRecordType(RecordType recordType) throws JaxbConversionException {
    Object value = getTypedValueFromRecordType(recordType).getValue();
    return value;
  }

  public TypedValue getTypedValueFromRecordType(RecordType recordType)  throws JaxbConversionException {
    TypedValue typedValue = JaxbConverter.toTypedValue(recordType, getRecordTypeId(), getTypeService(), RecordType.class);
    return typedValue;
  }

  public TypedValue getTypedValueFromRecordTypeList(RecordType[] recordTypeList)  throws JaxbConversionException {
    TypedValue typedValue = JaxbConverter.toTypedValue(recordTypeList, getRecordTypeListId(), getTypeService(), RecordType[].class);
    return typedValue;
  }

  public RecordType getRecordTypeFromTypedValue(TypedValue typedValue) throws JaxbConversionException {
    RecordType recordType = JaxbConverter.toObject(typedValue, RecordType.class, getTypeService());
    return recordType;
  }

  /**
   * Wraps the raw value in a TypedValue of the record type list type before converting, so the
   * value must have that type's shape.
   */
  public RecordType[] getRecordTypeListFromValue(Object value) throws JaxbConversionException {
    // Coerce Appian (linked map) to Java (JaxBean) RecordType[]
    TypedValue typedValue = new TypedValue(getRecordTypeListId(), value);
    return getRecordTypeListFromTypedValue(typedValue);
  }

  public RecordType[] getRecordTypeListFromTypedValue(TypedValue typedValue) throws JaxbConversionException {
    RecordType[] recordTypeList =  (RecordType[]) JaxbConverter.toArray(typedValue, RecordType.class, getTypeService());
    return recordTypeList;
  }

  public RecordType getRecordTypeFromValue(Object value) throws JaxbConversionException {
    // Coerce Appian (linked map) to Java (Jax Bean) RecordType
    TypedValue typedValue = new TypedValue(getRecordTypeId(),value);
    return getRecordTypeFromTypedValue(typedValue);
  }

  /**
   * Returns a placeholder with only the uuid set and the id set to -1.
   */
  public RecordType getEmptyRecordType(String uuid) {
    RecordType recordType = new RecordType();
    recordType.setUuid(uuid);
    recordType.setId(-1L);
    return recordType;
  }

  public <T extends RecordTypeSummary> T getRecordTypeFromUuid(String uuid, RecordTypeDao.View<T> view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getRecordTypeService().get(uuid, view);
  }

  public RecordType getRecordTypeFromId(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getRecordTypeService().get(id);
  }

  public <T extends RecordTypeSummary> T getRecordTypeFromId(Long id, RecordTypeDao.View<T> view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getRecordTypeService().get(id, view);
  }

  /**
   * Looked up in the application context only while no service has been injected or resolved.
   */
  private RecordTypeService getRecordTypeService() {
  if (recordTypeService == null) {
    recordTypeService = ApplicationContextHolder.getBean(RecordTypeService.class);
    }

    return recordTypeService;
  }

  @VisibleForTesting
  public void setRecordTypeService(RecordTypeService recordTypeService) {
    this.recordTypeService = recordTypeService;
  }

  /**
   * The administrator service context is used for the lookup, not the caller's.
   */
  public TypeService getTypeService() {
    if (typeService == null) {
      typeService = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
    }

    return typeService;
  }

  @VisibleForTesting
  public void setTypeService(TypeService typeService) {
    this.typeService = typeService;
  }
}
