/*
 * Lets JAXB write a rule reference as its uuid text and read it back as a reference that carries
 * only that uuid. The id is dropped on marshal and left null on unmarshal, and null maps to null
 * both ways.
 */
package com.torneno.type.refs;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Maps a rule reference to and from its uuid in XML. */
public class XmlRuleRefAdapter extends XmlAdapter<String, RuleRef> {
  @Override
  public RuleRef unmarshal(String uuid) {
    return uuid == null ? null : new RuleRefImpl(uuid);
  }

  @Override
  public String marshal(RuleRef ref) {
    return ref == null ? null : ref.getUuid();
  }

  public static class RuleRefImpl extends AbstractRef<Long, String> implements RuleRef {
    private static final long serialVersionUID = 1L;

    public RuleRefImpl(String uuid) {
      super(null, uuid);
    }
  }
}
