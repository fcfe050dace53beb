/*
 * Supplies the hypermedia links and the expression-error handling for the record detail view. It
 * receives the record type, opaque record id, UI expression, bindings and dashboard stub through
 * its constructor and hands them to AbstractRecordUiSource. Its links let the client upload files
 * and request the record body again for updates.
 */
package com.torneno.record.ui;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.DesignErrorLogger;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.tempo.common.Constants;
import com.torneno.tempo.common.TempoUris;
import com.torneno.type.cdt.LinkLike;
import com.torneno.uidesigner.conf.LinkHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class RecordDetailUiSource extends AbstractRecordUiSource {
  private static final Logger LOG = Logger.getLogger(RecordDetailUiSource.class.getName());
  
  RecordDetailUiSource(RecordTypeSummary recordType, String opaqueRecordId, String uiExpr, AppianBindings bindings, String dashboardUrlStub) {
    super(recordType, opaqueRecordId, uiExpr, bindings, dashboardUrlStub);
  }

  @Override
  protected List<LinkLike> getHypermediaControls(String baseUri) {
    // The upload links are rooted at the caller's baseUri, while the update link is built on
    // BASE_URI from the url stub, opaque id and dashboard stub. Each call returns a new list in
    // the order upload, web upload, update.
    String href = BASE_URI + "/" + TempoUris.recordBodyUrl(recordType.getUrlStub(), opaqueRecordId, this.dashboardUrlStub);
    List<LinkLike> links = new ArrayList<LinkLike>();
    links.add(LinkHelper.builder(baseUri + "/" + Constants.TempoUrls.FILE_SERVLET.expand()).rel(Constants.LinkRel.UPLOAD).method("POST").build());
    links.add(LinkHelper.builder(baseUri + "/" + Constants.TempoUrls.WEB_FILE_SERVLET.expand()).rel(Constants.LinkRel.UPLOAD_WEB).method("POST").build());
    links.add(LinkHelper.builder(href).rel(Constants.LinkRel.UPDATE).title("Update").build());
    return links;
  }

  @Override
  protected void handleExpressionError(ExpressionRuntimeException ere) {
    // Reports the error to the design error logger under the current user's name, naming the
    // record type, opaque instance id and dashboard. Any failure while getting the user or the
    // logger, or while logging, is caught and only written to log4j, so this method does not
    // throw.
    try {
      String username = SpringSecurityContextHelper.getCurrentSecurityContext().getName();
      DesignErrorLogger log = (DesignErrorLogger) ApplicationContextHolder.getBean(DesignErrorLogger.class);
      String loggedName = recordType.getName() + ", instance: " + opaqueRecordId + ", dashboard: " + dashboardUrlStub;
      log.log(username, loggedName, DesignErrorLogger.ObjectType.RECORD_VIEW, new TypedUuid(IaType.RECORD_TYPE, (String) recordType.getUuid()), ere);
    }
    catch (Exception e) {
      LOG.error("Caught exception logging designer error: " + e, e);
    }
  }
}
