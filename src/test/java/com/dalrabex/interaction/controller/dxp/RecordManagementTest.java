/*
 * Seeds records, record details and a backup file through the repositories once per run, then
 * checks the REST endpoints for record search, details, download, reprocess, the reschedule list
 * and statistics. Timestamps around T keep the seeded rows ahead of any other records, and a
 * "from" of T filters everything else out. Tests that add their own rows delete them in finally
 * blocks, except the statistics rows.
 */
package com.dalrabex.interaction.controller.dxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.interaction.repository.dxp.Record;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.dalrabex.interaction.repository.dxp.RecordRepository;
import com.dalrabex.interaction.repository.dxp.RescheduleRecord;
import com.dalrabex.interaction.repository.dxp.RescheduleRecordRepository;
import com.dalrabex.interaction.repository.dxp.Statistics;
import com.dalrabex.interaction.repository.dxp.StatisticsRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Records, reschedule list and statistics, from rows put in through the repositories. */
public class RecordManagementTest extends ClientTestBase {
    /** Later than any message a test run makes, so these records come first, newest first. */
    private static final long T = 4_000_000_000_000L;

    @Autowired private TestRestTemplate rest;
    @Autowired private RecordRepository records;
    @Autowired private RecordDetailRepository details;
    @Autowired private RescheduleRecordRepository reschedules;
    @Autowired private StatisticsRepository statistics;

    /**
     * Static, so the seeding guard in rows() holds across the separate instance JUnit makes for
     * each test.
     */
    private static Path backup;
    /**
     * Id of the detail with status 0, the one the download test fetches.
     */
    private static long detailId;

    private TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "admin123");
    }

    @Before
    public void rows() throws Exception {
        // Rows are written once; later tests reuse them and the backup file.
        if (backup != null) {
            return;
        }
        backup = TestSupport.ROOT.resolve("recordtest.bak");
        // Header lines, a blank line, then content. The download test expects only the part after
        // the blank line: "<x>content</x>\n".
        Files.write(backup, "id: recordtest-1\nfileName: a b.xml\n\n<x>content</x>\n".getBytes(StandardCharsets.UTF_8));
        // recordtest-1 has status 1, direction 0 and time T; recordtest-2 has status 2, direction
        // 1 and time T+1. Newest first therefore puts recordtest-2 before recordtest-1.
        records.save(Arrays.asList(
                record("recordtest-1", 1, 0, "SENDERA", "RECEIVERB", "no=1", "TYPE1", "done", T),
                record("recordtest-2", 2, 1, "SENDERB", "RECEIVERA", "no=2", "TYPE2", "failed badly", T + 1)));
        // Both details belong to recordtest-1: status 3 at T-1 and status 0 at T-2. Oldest first
        // therefore puts the status-0 detail first.
        details.save(detail(3, T - 1));
        detailId = details.save(detail(0, T - 2)).getRdid();
    }

    /**
     * The cop message id and original id come from the record id with a prefix. The search "id"
     * filter matches the original id, so "orig-recordtest-2" finds recordtest-2.
     */
    private Record record(String id, int status, int direction, String sender, String receivers, String bizkey,
                          String msgtype, String msg, long timestamp) {
        Record record = new Record();
        record.setId(id);
        record.setCopMsgId("cop-" + id);
        record.setOriginalId("orig-" + id);
        record.setStatus(status);
        record.setDirection(direction);
        record.setSender(sender);
        record.setReceivers(receivers);
        record.setBizkey(bizkey);
        record.setMsgtype(msgtype);
        record.setMsg(msg);
        record.setTimestamp(timestamp);
        record.setBackupFile(backup.toString());
        record.setRescheduleContextInitializer("outboundRescheduled");
        return record;
    }

    private RecordDetail detail(int status, long timestamp) {
        RecordDetail detail = new RecordDetail();
        detail.setId("recordtest-1");
        detail.setStatus(status);
        detail.setTimestamp(timestamp);
        detail.setFileName("a b.xml");
        detail.setBackupFile(backup.toString());
        return detail;
    }

    /**
     * Posts the JSON as the body (null sends none) and returns the ids from the page's content in
     * order.
     */
    private List<Object> search(String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<?, ?> page = admin().postForObject("/rest/record", new HttpEntity<>(json, headers), Map.class);
        return ((List<?>) page.get("content")).stream().map(r -> ((Map<?, ?>) r).get("id")).collect(Collectors.toList());
    }

    @Test
    public void searchNewestFirstWithEachFilter() {
        // Other records may also match with no filter, so only the first two are checked.
        assertEquals(Arrays.asList("recordtest-2", "recordtest-1"), search(null).subList(0, 2));
        // A lower bound of T leaves only the two seeded records, so each filter below is checked
        // against them alone.
        String from = "\"from\":" + T + ",";
        assertEquals(Arrays.asList("recordtest-1"), search("{" + from + "\"sender\":\"SENDERA\"}"));
        assertEquals(Arrays.asList("recordtest-1"), search("{" + from + "\"receiver\":\"RECEIVERB\"}"));
        assertEquals(Arrays.asList("recordtest-2"), search("{" + from + "\"bizKey\":\"no=2\"}"));
        assertEquals(Arrays.asList("recordtest-2"), search("{" + from + "\"direction\":1}"));
        assertEquals(Arrays.asList("recordtest-1"), search("{" + from + "\"status\":1}"));
        // Both bounds are inclusive: from T+1 still keeps recordtest-2, and to T still keeps
        // recordtest-1.
        assertEquals(Arrays.asList("recordtest-2"), search("{\"from\":" + (T + 1) + "}"));
        assertEquals(Arrays.asList("recordtest-1"), search("{" + from + "\"to\":" + T + "}"));
        assertEquals(Arrays.asList("recordtest-2"), search("{\"id\":\"orig-recordtest-2\"}"));
        assertEquals(Arrays.asList("recordtest-1"), search("{\"copMsgId\":\"cop-recordtest-1\"}"));
        assertEquals(Arrays.asList("recordtest-2"), search("{" + from + "\"msgtype\":\"TYPE2\"}"));
        // The msg filter matches a part of the text: "badly" finds "failed badly".
        assertEquals(Arrays.asList("recordtest-2"), search("{" + from + "\"msg\":\"badly\"}"));
        // Pages count from zero: page 1 with size 1 is the second record, recordtest-1.
        assertEquals(Arrays.asList("recordtest-1"), search("{" + from + "\"page\":1,\"size\":1}"));
    }

    @Test
    public void detailsOldestFirstAndDownloadOfTheStoredContent() {
        List<?> found = admin().getForObject("/rest/record/recordtest-1", List.class);
        assertEquals(2, found.size());
        assertEquals(0, ((Map<?, ?>) found.get(0)).get("status"));

        ResponseEntity<String> download = admin().getForEntity("/rest/record/download/" + detailId, String.class);
        assertEquals("<x>content</x>\n", download.getBody());
        // The space in "a b.xml" is encoded as '+' in the file name.
        assertEquals("attachment;filename=a+b.xml", download.getHeaders().getFirst("Content-Disposition"));
        assertEquals(HttpStatus.NOT_FOUND, admin().getForEntity("/rest/record/download/-1", String.class).getStatusCode());
    }

    @Test
    public void reprocessSavesRescheduleEntriesForExistingRecordsOnly() {
        ReprocessRecord[] answer = admin().postForObject("/rest/record/reprocess",
                Arrays.asList(new ReprocessRecord("recordtest-2"), new ReprocessRecord("recordtest-none")), ReprocessRecord[].class);
        // Removes the entry the reprocess call saved for recordtest-2, so it does not stay in the
        // reschedule table.
        reschedules.deleteRetry("recordtest-2", -1L);
        assertEquals(ReprocessRecord.Status_Processed, answer[0].getStatus());
        assertEquals(ReprocessRecord.Status_Fatal, answer[1].getStatus());
    }

    @Test
    public void reprocessSkipsARecordWhoseBackupFileIsGone() {
        // The backup file is never written, so reprocessing must report Fatal and save no
        // reschedule entry.
        Record gone = record("recordtest-gone", 2, 0, "SENDERA", "RECEIVERB", "", "TYPE1", "", 0);
        gone.setBackupFile(backup.resolveSibling("recordtest-gone.bak").toString());
        records.save(gone);
        try {
            ReprocessRecord[] answer = admin().postForObject("/rest/record/reprocess",
                    Arrays.asList(new ReprocessRecord("recordtest-gone")), ReprocessRecord[].class);
            assertEquals(ReprocessRecord.Status_Fatal, answer[0].getStatus());
            assertNull(reschedules.findOne("recordtest-gone"));
        } finally {
            reschedules.deleteRetry("recordtest-gone", -1L);
            records.delete("recordtest-gone");
        }
    }

    @Test
    public void theRescheduleListPagesItsEntries() {
        // Never due, and updated before any other entry, so they are the first page entries.
        reschedules.save(Arrays.asList(reschedule("recordtest-r1", 0), reschedule("recordtest-r2", 1)));
        try {
            // Page size 1 with update times 0 and 1 shows the list ordered by update time
            // ascending: page 0 is r1 and page 1 is r2.
            assertEquals("recordtest-r1", firstRescheduled(0));
            assertEquals("recordtest-r2", firstRescheduled(1));
        } finally {
            reschedules.delete("recordtest-r1");
            reschedules.delete("recordtest-r2");
        }
    }

    private RescheduleRecord reschedule(String id, long updateTime) {
        RescheduleRecord entry = new RescheduleRecord();
        entry.setId(id);
        entry.setUpdateTime(updateTime);
        // The largest long, so the entry never comes due.
        entry.setNextExecuteTime(Long.MAX_VALUE);
        entry.setBackupFile(backup.toString());
        return entry;
    }

    private Object firstRescheduled(int page) {
        Map<?, ?> answer = admin().getForObject("/rest/reschedule?page=" + page + "&size=1", Map.class);
        return ((Map<?, ?>) ((List<?>) answer.get("content")).get(0)).get("id");
    }

    @Test
    public void statisticsByPeriod() {
        Statistics first = new Statistics();
        first.setTimestamp(T);
        first.setOutboundSucceed(3);
        Statistics second = new Statistics();
        // One hour after the first row and with no counts, so it only affects how many rows a
        // period returns.
        second.setTimestamp(T + 3_600_000);
        statistics.save(Arrays.asList(first, second));

        // With from and to both T only the first row falls in the period. Widening to T plus one
        // hour takes in both, so the bounds are inclusive.
        List<?> one = admin().getForObject("/rest/statistics?from=" + T + "&to=" + T, List.class);
        assertEquals(1, one.size());
        assertEquals(3, ((Map<?, ?>) one.get(0)).get("outboundSucceed"));
        assertEquals(2, admin().getForObject("/rest/statistics?from=" + T + "&to=" + (T + 3_600_000), List.class).size());
    }
}
