/*
 * Each record type kind is tied to a Ref class and the qualified name derived from it. This lets a
 * qualified name or a Ref instance be matched back to its kind.
 */
package com.torneno.record.domain;

import com.torneno.config.xsd.TypeQNameUtil;
import com.torneno.type.refs.DataStoreEntityRef;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.RecordsDataFabricUnsyncedRef;
import com.torneno.type.refs.RecordsReplicaDataType;
import com.torneno.type.refs.RecordsReplicaRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.RuleRef;
import com.torneno.type.refs.TaskRef;

import javax.xml.namespace.QName;

public enum  RecordTypeType {
  ProcessBacked(ProcessModelRef.class),
  EntityBacked(DataStoreEntityRef.class),
  RuleBacked(RuleRef.class),
  TaskBacked(TaskRef.class),
  ExpressionBacked(DatatypeRef.class),
  RecordsDataFabricUnsynced(RecordsDataFabricUnsyncedRef.class),
  ReplicaBacked(RecordsReplicaRef.class);

  private final Class<? extends Ref> sourceRef;
  private final QName qnameForRef;

  RecordTypeType(Class<? extends Ref> sourceRef){
    this.sourceRef = sourceRef;
    // Every constant passes a non-null class, so each one takes its name from TypeQNameUtil.
    this.qnameForRef = sourceRef == null ? RecordsReplicaDataType.QNAME : TypeQNameUtil.getQName(sourceRef);
  }

  public QName getQName() {
    return qnameForRef;
  }
  /**
   * This returns null rather than throwing when no kind has the given name.
   */
  public static RecordTypeType getTypeByQName(QName type) {
    for (RecordTypeType rtt : RecordTypeType.values()) {
      if (rtt.qnameForRef.equals(type)) {
        return rtt;
      }
    }
    return null;
  }
  /**
   * Returns true when the source's runtime class is some kind's Ref class or a subclass of it. A
   * null source throws NullPointerException.
   */
  static boolean isSupportedSource(Ref source){
    Class refType = source.getClass();
    for (RecordTypeType rtt : RecordTypeType.values()) {
      if (rtt.sourceRef != null && rtt.sourceRef.isAssignableFrom(refType)) {
        return true;
      }
    }
    return false;
  }
}
