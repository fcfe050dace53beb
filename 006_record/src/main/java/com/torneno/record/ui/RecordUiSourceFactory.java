/*
 * Creates the RecordUiBuilder for a record that has already been resolved, using the factory's
 * UiService, the dashboard stub, the form format and the client state.
 */
package com.torneno.record.ui;

import com.torneno.common.clientstate.ClientState;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.sail.UiService;

public interface RecordUiSourceFactory {

  RecordUiBuilder buildRecordUiBuilder(UiService uiService, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats formFormat, ClientState cs)
          throws ObjectNotFoundException;
}
