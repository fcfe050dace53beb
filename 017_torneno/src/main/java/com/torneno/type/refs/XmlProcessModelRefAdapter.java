/*
 * Lets JAXB write a process model reference as its uuid text and read it back as a reference that
 * carries only that uuid. Only the uuid survives the round trip: marshal drops the id, and
 * unmarshal leaves it null. Null maps to null in both directions.
 */
package com.torneno.type.refs;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Maps a process model reference to and from its uuid in XML. */
public class XmlProcessModelRefAdapter extends XmlAdapter<String, ProcessModelRef> {
  @Override
  public ProcessModelRef unmarshal(String uuid) {
    return uuid == null ? null : new ProcessModelRefImpl(uuid);
  }

  @Override
  public String marshal(ProcessModelRef ref) {
    return ref == null ? null : ref.getUuid();
  }

  public static class ProcessModelRefImpl extends AbstractRef<Long, String> implements ProcessModelRef {
    private static final long serialVersionUID = 1L;

    public ProcessModelRefImpl(String uuid) {
      super(null, uuid);
    }
  }
}
