// Stand-in for the host's hypermedia link builder: a link's href, relation, HTTP method and title.
package com.torneno.uidesigner.conf;

import java.io.Serializable;

import com.torneno.tempo.common.Constants;
import com.torneno.type.cdt.LinkLike;

/** Stand-in for the host's hypermedia link builder: a link's href, relation, HTTP method and title. */
public final class LinkHelper {
  private LinkHelper() {
  }

  public static Builder builder(String href) {
    return new Builder(href);
  }

  public static final class Builder {
    private final String href;
    private Constants.LinkRel rel;
    private String method = "GET";
    private String title;

    private Builder(String href) {
      this.href = href;
    }

    public Builder rel(Constants.LinkRel rel) {
      this.rel = rel;
      return this;
    }

    public Builder method(String method) {
      this.method = method;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public LinkLike build() {
      return new Link(href, rel == null ? null : rel.toString(), method, title);
    }
  }

  /** A built link. */
  public static final class Link implements LinkLike, Serializable {
    private static final long serialVersionUID = 1L;
    private final String href;
    private final String rel;
    private final String method;
    private final String title;

    Link(String href, String rel, String method, String title) {
      this.href = href;
      this.rel = rel;
      this.method = method;
      this.title = title;
    }

    public String getHref() {
      return href;
    }

    public String getRel() {
      return rel;
    }

    public String getMethod() {
      return method;
    }

    public String getTitle() {
      return title;
    }
  }
}
