/*
 * Supplies links for the record header view: the same POST upload and web upload links as the
 * detail source, plus an update link to the header URL. That URL is built from the record's url
 * stub, opaque id and dashboard stub.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.tempo.common.Constants;
import com.torneno.tempo.common.TempoUris;
import com.torneno.type.cdt.LinkLike;
import com.torneno.uidesigner.conf.LinkHelper;

import java.util.ArrayList;
import java.util.List;

public final class RecordHeaderUiSource extends AbstractRecordUiSource {

  RecordHeaderUiSource(RecordTypeSummary recordType, String opaqueRecordId, String uiExpr, AppianBindings bindings, String dashboardUrlStub) {
    super(recordType, opaqueRecordId, uiExpr, bindings, dashboardUrlStub);
  }

  @Override
  protected List<LinkLike> getHypermediaControls(String baseUri) {
    // BASE_URI, not the baseUri argument, roots this update link.
    String href = BASE_URI + "/" + TempoUris.recordHeader(recordType.getUrlStub(), this.opaqueRecordId, this.dashboardUrlStub);
    List<LinkLike> links = new ArrayList<LinkLike>();
    links.add(LinkHelper.builder(baseUri + "/" + Constants.TempoUrls.FILE_SERVLET.expand()).rel(Constants.LinkRel.UPLOAD).method("POST").build());
    links.add(LinkHelper.builder(baseUri + "/" + Constants.TempoUrls.WEB_FILE_SERVLET.expand()).rel(Constants.LinkRel.UPLOAD_WEB).method("POST").build());
    links.add(LinkHelper.builder(href).rel(Constants.LinkRel.UPDATE).title("Update").build());
    return links;
  }
}
