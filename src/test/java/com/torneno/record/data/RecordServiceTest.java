/*
 * Runs the record service against record types backed by a process model, a rule, a database
 * entity and an expression, and checks list view titles, record titles, name search results and
 * record ids. Each test makes its own uniquely named data (random ids, table names, type names and
 * URL stubs), so tests sharing the running program don't collide. Each test then reads the stored
 * record type with the full view as admin and passes that object to every record service call.
 * Calls that check roles run inside asAdmin, while getRecordId is called outside it.
 */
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

import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

import com.torneno.common.query.AggregationColumn;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Query;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentServiceStandIn;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.system.TypedValueListView;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.record.RunningProgram;
import com.torneno.record.Steps;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao.View;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.system.ListView;
import com.torneno.type.refs.DatatypeRef;
import com.torneno.type.system.ListViewItem;

/** Job 7: list views, titles, name search and record ids of process-, rule-, entity- and expression-backed record types through the record service. */
class RecordServiceTest {

  @Test
  void listsTheRecordsOfAProcessModel() throws Exception {
    // The id is a random long reduced modulo one million and then made non-negative, so it falls
    // in 0 to 999999; for example -1234567 % 1000000 is -234567, which becomes 234567. The map
    // describes two records, 7 and 8, whose pp!name values later show up as their titles.
    long id = Steps.processRecordType(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000),
        Map.of(7L, Map.of("pp!name", new TypedValue(AppianTypeLong.STRING, "Claim 7")),
            8L, Map.of("pp!name", new TypedValue(AppianTypeLong.STRING, "Claim 8"))));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    RecordService rs = bean(RecordService.class);

    // The page starts at index 0 with a batch of 10 and sorts ascending by pp.name, which fixes
    // the expected order "Claim 7", "Claim 8".
    Query<TypedValue> query = TypedValueQuery.builder().page(new PagingInfo(0, 10, com.torneno.suiteapi.common.paging.SortInfo.asc("pp.name"))).build();
    ListView<TypedValue, TypedValue> lv = asAdmin(() -> rs.getListView(rt, query, null));
    assertEquals(List.of("Claim 7", "Claim 8"), lv.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
    // The string "8" from a URL or link is turned into a typed id of the process type, compared by
    // equals with a freshly built value.
    assertEquals(new TypedValue(AppianTypeLong.PROCESS, 8L), rs.getRecordId("8", rt).getRecordId());

    // A grouping column without an alias takes its field as alias, which the default sort names.
    Query<TypedValue> byName = TypedValueQuery.builder().groupBy(new AggregationColumn("pp.name", null, true, true, null))
        .page(new PagingInfo(0, 10)).build();
    // The two records have different names, so grouping by pp.name gives exactly 2 rows.
    assertEquals(2, asAdmin(() -> rs.getDataAccessor(rt).getRecordsData(byName)).getData().size());
  }

  @Test
  void titlesAndSearchesTheRecordsOfAProcessModelByName() throws Exception {
    // Unlike the first test, each record also carries a pp!id value of the process type, next to
    // its name.
    long id = Steps.processRecordType(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000),
        Map.of(7L, Map.of("pp!id", new TypedValue(AppianTypeLong.PROCESS, 7L), "pp!name", new TypedValue(AppianTypeLong.STRING, "Broken window")),
            8L, Map.of("pp!id", new TypedValue(AppianTypeLong.PROCESS, 8L), "pp!name", new TypedValue(AppianTypeLong.STRING, "Flooded cellar"))));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    RecordService rs = bean(RecordService.class);

    // The title is looked up by the typed process id 8 and comes from that record's pp!name.
    assertEquals("Flooded cellar", asAdmin(() -> rs.getRecordTitle(new TypedValue(AppianTypeLong.PROCESS, 8L), rt)));
    // "cellar" is only part of the name "Flooded cellar", so the assertion shows the search
    // matching on part of a title and leaving "Broken window" out.
    ListView<TypedValue, TypedValue> found = asAdmin(() -> rs.getListViewForNameSearch(rt, "cellar",
        TypedValueQuery.builder().page(new PagingInfo(0, 10)).build(), null));
    assertEquals(List.of("Flooded cellar"), found.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
  }

  @Test
  void listsAndTitlesTheRecordsOfARule() throws Exception {
    String ruleUuid = UUID.randomUUID().toString();
    long ruleId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    // The content entry links the random id to the rule's uuid under the name "claims", so a
    // record type that gives ruleId can reach the rule registered below.
    bean(ContentServiceStandIn.class).addVersion(new Content(ruleId, ruleUuid, "claims"));
    TypeService ts = bean(TypeService.class);
    // The registered rule takes one parameter, "query", but its eval ignores its arguments and
    // always returns the same one-item list view.
    RuleRepository.register(new Rule() {
      public String getUuid() { return ruleUuid; }
      public RuleType getType() { return RuleType.FREEFORM; }
      public String[] getParameterName() { return new String[] {"query"}; }
      public TypedValue eval(EvalPath p, AppianScriptContext c, TypedValue[] args, ServiceContext sc, AppianBindings b, String[] k, Locale l) {
        // One list view item titled "Claim 9" is paired with the string identifier "9", which the
        // title lookup below uses.
        TypedValueListView lv = new TypedValueListView(new DataSubset<>(0, 1, List.of(), 1, List.of(new ListViewItem("Claim 9")),
            List.of(new TypedValue(AppianTypeLong.STRING, "9"))), List.of());
        try {
          // The list view is converted to a typed value of the type registered under
          // ListView.QNAME, and checked exceptions are wrapped because eval declares none.
          return JaxbConverter.toTypedValue(lv, ts.getTypeByQualifiedName(ListView.QNAME).getId(), ts, TypedValueListView.class);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    });
    // The form fields select the Rule source and name the content id added above.
    long id = Steps.newRecordType("srcType=Rule&ruleId=" + ruleId);
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));
    RecordService rs = bean(RecordService.class);

    ListView<TypedValue, TypedValue> lv = asAdmin(() -> rs.getListView(rt, TypedValueQuery.builder().page(new PagingInfo(0, 10)).build(), null));
    assertEquals(List.of("Claim 9"), lv.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
    assertEquals("Claim 9", asAdmin(() -> rs.getRecordTitle(new TypedValue(AppianTypeLong.STRING, "9"), rt)));
  }

  @Test
  void listsTheRecordsOfAnEntityThatTheCriteriaMatchSortedByAFieldNotShown() throws Exception {
    // Eight random hex characters give each run its own table.
    String table = "parcel" + UUID.randomUUID().toString().substring(0, 8);
    try (java.sql.Connection c = RunningProgram.context().getBean("dataSource", DataSource.class).getConnection()) {
      // Weights are Lamp 3, Desk 9, Chair 6 and Pen 1.
      c.createStatement().execute("create table " + table + " (id integer primary key, name varchar(40), weight integer);"
          + "insert into " + table + " values (1, 'Lamp', 3), (2, 'Desk', 9), (3, 'Chair', 6), (4, 'Pen', 1)");
    }
    long storeId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000);
    // A content entry named "dataSource" is registered under a random store id, which the entity
    // id then cites in the form table@storeId.
    bean(ContentServiceStandIn.class).addVersion(new Content(storeId, UUID.randomUUID().toString(), "dataSource"));
    // The list view expression takes each title from rf!name and is URL-encoded because it travels
    // as a form field value.
    long id = Steps.newRecordType("srcType=DataStoreEntity&entityId=" + table + "@" + storeId + "&listViewExpression="
        + URLEncoder.encode("type!{" + ListViewItem.QNAME.getNamespaceURI() + "}ListViewItem(title: rf!name)", StandardCharsets.UTF_8));
    RecordType rt = asAdmin(() -> bean(RecordTypeService.class).get(id, View.Full));

    // Weight greater than 5 keeps Desk (9) and Chair (6), and sorting ascending by weight puts
    // Chair first, although weight never appears in a title.
    Query<TypedValue> heavy = TypedValueQuery.builder().criteria(new Filter<>("weight", FilterOperator.GREATER_THAN,
        new TypedValue(AppianTypeLong.INTEGER, 5L))).page(new PagingInfo(0, 10, com.torneno.suiteapi.common.paging.SortInfo.asc("weight"))).build();
    ListView<TypedValue, TypedValue> lv = asAdmin(() -> bean(RecordService.class).getListView(rt, heavy, null));
    assertEquals(List.of("Chair", "Desk"), lv.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
  }

  @Test
  void listsTitlesAndSearchesTheRecordsOfAnExpression() throws Exception {
    String ns = ListViewItem.QNAME.getNamespaceURI();
    // A fresh type in the list view item's namespace, with a single string property "name", gives
    // each run its own data type.
    QName shipment = new QName(ns, "Shipment" + UUID.randomUUID().toString().substring(0, 8));
    Type.getType(shipment).setInstanceProperties(new Type.PropertyDescriptor(Type.STRING, "name"));
    RecordType rt = new RecordType();
    rt.setName("Shipment");
    rt.setPluralName("Shipments");
    rt.setDescription("d");
    rt.setUrlStub("rt" + UUID.randomUUID().toString().substring(0, 8));
    // The source names the type only by its qualified name as uuid, with no numeric id.
    rt.setSource(new DatatypeRef() {
      public Long getId() { return null; }
      public String getUuid() { return shipment.toString(); }
    });
    // The expression reads only the paging start index and batch size from the query and always
    // yields three shipments, with identifiers "c", "b" and "s" matching them in order, and a
    // total count of 3.
    rt.setDataSrcExpr("type!{" + ns + "}DataSubset(startIndex: rsp!query.pagingInfo.startIndex, batchSize: rsp!query.pagingInfo.batchSize,"
        + " totalCount: 3, data: {type!" + shipment + "(\"Crate\"), type!" + shipment + "(\"Barrel\"), type!" + shipment + "(\"Sack\")},"
        + " identifiers: {\"c\", \"b\", \"s\"})");
    rt.setListViewTemplateExpr("type!{" + ns + "}ListViewItem(title: rf!name)");
    RecordTypeService rts = bean(RecordTypeService.class);
    // Creating as admin returns the new id, and the stored copy read back is what the service
    // calls use.
    long id = asAdmin(() -> rts.create(rt));
    RecordType stored = asAdmin(() -> rts.get(id, View.Full));
    RecordService rs = bean(RecordService.class);

    ListView<TypedValue, TypedValue> lv = asAdmin(() -> rs.getListView(stored, TypedValueQuery.builder().page(new PagingInfo(0, 10)).build(), null));
    assertEquals(List.of("Crate", "Barrel", "Sack"), lv.getDataSubset().getData().stream().map(ListViewItem::getTitle).collect(Collectors.toList()));
    // A string identifier stays a string-typed id, "b".
    assertEquals(new TypedValue(AppianTypeLong.STRING, "b"), rs.getRecordId("b", stored).getRecordId());
    // Identifier "c" is the first of the identifiers, so its title is the first item's name,
    // "Crate".
    assertEquals("Crate", asAdmin(() -> rs.getRecordTitle(new TypedValue(AppianTypeLong.STRING, "c"), stored)));
    ListView<TypedValue, TypedValue> found = asAdmin(() -> rs.getListViewForNameSearch(stored, "Sack",
        TypedValueQuery.builder().page(new PagingInfo(0, 10)).build(), null));
    // The data expression builds the same three items whatever the query holds, so the name search
    // for "Sack" still returns all three.
    assertEquals(3, found.getDataSubset().getData().size());
  }
}
