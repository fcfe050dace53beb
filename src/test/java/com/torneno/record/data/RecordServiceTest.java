package com.torneno.record.data;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.Steps.asAdmin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.record.Steps;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.process.ProcessEngineStandIn;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;

/** Job 7: the list view and record ids of a process-backed record type through the record service. */
class RecordServiceTest {

  @Test
  void listsTheRecordsOfAProcessModel() throws Exception {
    ProcessEngineStandIn engine = bean(ProcessEngineStandIn.class);
    long modelId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    String modelUuid = UUID.randomUUID().toString();
    engine.addProcessModel(new ProcessModel(modelId, modelUuid, LocaleString.of(Locale.US, "Claims"), LocaleString.of(Locale.US, "")));
    LocalObject model = new LocalObject(com.torneno.suiteapi.common.ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, modelUuid);
    engine.addReportRow(model, new TypedValue(AppianTypeLong.PROCESS, 7L), Map.of("pp!name", new TypedValue(AppianTypeLong.STRING, "Claim 7")));
    engine.addReportRow(model, new TypedValue(AppianTypeLong.PROCESS, 8L), Map.of("pp!name", new TypedValue(AppianTypeLong.STRING, "Claim 8")));
    long id = Steps.newRecordType("srcType=ProcessModel&modelId=" + modelId + "&listViewExpression="
        + URLEncoder.encode("type!{" + ListViewItem.QNAME.getNamespaceURI() + "}ListViewItem(title: rf!pp.name)", StandardCharsets.UTF_8));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    RecordService rs = bean(RecordService.class);

    Query<TypedValue> query = TypedValueQuery.builder().page(new PagingInfo(0, 10, com.torneno.suiteapi.common.paging.SortInfo.asc("pp.name"))).build();
    ListView<TypedValue, TypedValue> lv = asAdmin(() -> rs.getListView(rt, query, null));
    assertEquals(List.of("Claim 7", "Claim 8"), lv.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
    assertEquals(new TypedValue(AppianTypeLong.PROCESS, 8L), rs.getRecordId("8", rt).getRecordId());
  }
}
