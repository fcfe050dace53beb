/*
 * Loads five rows, inserted out of id order, into a new source table and makes a synced record
 * type keyed on id. It then reads the table through the three readers the factory gives for that
 * source: sequential, by ids and preview. The sequential loop starts from the initial cursor and
 * passes each page's next cursor to the following read, until a page reports that no more data is
 * available.
 */
package com.torneno.record.sources;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sync.SyncedTypes;

/** Job 23: the RDBMS data reader reads a source table page by page, by ids, and as a preview. */
class RdbmsDataReaderTest {

  @Test
  void readsPagesByIdsAndPreviews() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (5, 'e'), (1, 'a'), (4, 'd'), (2, 'b'), (3, 'c')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    ReadOnlyRecordSource source = recordType.getSourceConfiguration();
    SourceDataReaderFactory readers = bean(SourceDataReaderFactory.class);

    // The sequential reader is built for this source and table with the provider of the fields
    // persisted for this source; the two null arguments stay unset.
    SequentialSourceDataReader<Cursor> sequential = readers.getSequentialReader(source, table, null,
        bean(ReplicaLoadTargetFieldsProviderFactory.class).getPersistedToAdsFieldProvider(source), null);
    List<Object> ids = new ArrayList<>();
    int pages = 0;
    Cursor cursor = sequential.getInitialCursor();
    BatchWithCursor<Cursor> page;
    // With five rows and a page size of 2, the pages hold 2, 2 and 1 rows, which gives three
    // reads. The ids come back as 1..5 although they were inserted as 5, 1, 4, 2, 3, so the pages
    // are expected in key order.
    do {
      page = sequential.readNext(cursor, 2);
      page.getRows().forEach(row -> ids.add(row.get("id")));
      cursor = page.getNextCursor();
      pages++;
    } while (page.isMoreDataAvailable());
    assertEquals(List.of(1, 2, 3, 4, 5), ids);
    assertEquals(3, pages);

    // Id 9 is not in the table and is simply absent from the batch rather than causing an error.
    Batch byId = readers.getByIdReader(source, table).read(Set.of(2, 4, 9));
    Map<Object, Object> names = new TreeMap<>();
    byId.getRows().forEach(row -> names.put(row.get("id"), row.get("name")));
    assertEquals(Map.of(2, "b", 4, "d"), names);

    // A preview limit of 3 on five rows must return exactly 3 rows, and the first row must carry
    // column values.
    Batch preview = readers.getPreviewReader(source, table).readPreview(3);
    assertEquals(3, preview.numRows());
    assertFalse(preview.getRows().get(0).isEmpty());
  }
}
