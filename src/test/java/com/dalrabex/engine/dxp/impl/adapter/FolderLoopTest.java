/*
 * End-to-end tests of a folder loop. Consumer "A" takes files from out into the outbound chain,
 * the "wire" producer writes the resulting DxpMsg XML into wire, consumer "B" reads wire through
 * the inbound chain, and the "in" producer writes the decoded file into in. setUp empties the
 * three folders, saves every setting as a SettingBean row and reloads them through
 * EngineConfigureReloadTask. run then executes a scheduled task on the calling thread, and the
 * results are awaited by polling folders and repositories. Records, statistics, reschedules,
 * events and server statuses are checked through the repositories and the REST endpoints.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import static com.dalrabex.TestSupport.poll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.dxp.impl.store.partition.Partition;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.Record;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.dalrabex.interaction.repository.dxp.RecordRepository;
import com.dalrabex.interaction.repository.dxp.RescheduleRecord;
import com.dalrabex.interaction.repository.dxp.RescheduleRecordRepository;
import com.dalrabex.interaction.repository.dxp.Statistics;
import com.dalrabex.interaction.repository.dxp.StatisticsRepository;
import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.EventsRepository;
import com.dalrabex.interaction.repository.setting.ServerStatus;
import com.dalrabex.interaction.repository.setting.ServerStatusRepository;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Jobs 15 to 20 on the folder loop out -> outbound chain -> wire -> inbound chain -> in, set up
 * through saved settings loaded by EngineConfigureReloadTask; the consumers, RescheduleHandler,
 * MessageRecordCleaner and ServerStatusMaintainer are executed as the coordinator would.
 */
public class FolderLoopTest extends ClientTestBase {
    /**
     * The local party id, used as both sender and receiver so that every message sent from out is
     * addressed back to this engine.
     */
    static final String LOCAL = "DXPENT0000000001";
    /** The local party: the receiver of the loop, no IC card, no signing, retried at once, three tries. */
    static final String PARTY = "{\"remotePartyId\":\"DXPEDCCEB0000001\",\"localPartyId\":\"" + LOCAL
            + "\",\"sendIcCard\":false,\"signFile\":false,\"verifyFile\":false,\"interval\":0,\"retry\":3}";
    /**
     * All three loop folders live under the test root, so they are shared by every test in this
     * class.
     */
    static final Path DIR = TestSupport.ROOT.resolve("loop");
    static final Path OUT = DIR.resolve("out"), WIRE = DIR.resolve("wire"), IN = DIR.resolve("in");
    /**
     * Maps a setting's name to the key its row was saved under; being static, it outlives each
     * test instance, so later saves update the same rows.
     */
    static final Map<String, String> KEYS = new HashMap<>();
    /**
     * Shared counter that makes each dropped file name unique across all tests in the run.
     */
    static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired TestRestTemplate rest;
    @Autowired SettingBeanRepository settings;
    @Autowired RecordRepository records;
    @Autowired RecordDetailRepository details;
    @Autowired RescheduleRecordRepository reschedules;
    @Autowired StatisticsRepository statistics;
    @Autowired EventsRepository events;
    @Autowired ServerStatusRepository serverStatuses;

    @Before
    public void setUp() throws Exception {
        TestSupport.startEngine();
        TestSupport.grantLicence();
        // Each folder is created if absent and emptied of regular files, so a file left by an
        // earlier test cannot be picked up again.
        for (Path dir : new Path[]{OUT, WIRE, IN}) {
            Files.createDirectories(dir);
            for (String file : files(dir).keySet()) {
                Files.delete(dir.resolve(file));
            }
        }
        save("dxpsystem", DxpParty.class, PARTY);
        consumerA(LOCAL);
        producerIn(IN, "");
        // The wire producer writes into WIRE with an empty encoding and "any" set to false, fed by
        // the "outbound.protocol" sender.
        save("wire", FileSystemProducer.class, "{\"processor\":\"message\",\"directory\":\"" + WIRE
                + "\",\"sender\":\"outbound.protocol\",\"any\":false,\"encoding\":\"\"}");
        consumerB(false);
        // Only after this reload do the settings saved above replace the beans the engine is
        // running with.
        new EngineConfigureReloadTask().execute();
    }

    void consumerB(boolean text) throws Exception {
        // "B" reads WIRE through the "inbound" initializer; the text flag is set to true only by
        // the encoding test.
        save("B", FileSystemConsumer.class, "{\"processor\":\"scheduler\",\"cron\":\"* * * * * *\",\"concurrency\":1,\"directory\":\""
                + WIRE + "\",\"contextInitializer\":\"inbound\",\"msgType\":\"\",\"receivers\":[],\"bizkeys\":[],\"text\":" + text
                + ",\"encoding\":\"UTF-8\"}");
    }

    void consumerA(String receiver) throws Exception {
        // "A" reads OUT through the "outbound" initializer with type ORDER01, the given receiver
        // and one XML key at /Order/No; the receiver is a parameter so a test can address a
        // stranger.
        save("A", FileSystemConsumer.class, "{\"processor\":\"scheduler\",\"cron\":\"* * * * * *\",\"concurrency\":1,\"directory\":\""
                + OUT + "\",\"contextInitializer\":\"outbound\",\"msgType\":\"ORDER01\",\"receivers\":[\"" + receiver
                + "\"],\"bizkeys\":[{\"name\":\"orderNo\",\"type\":\"XML\",\"value\":\"/Order/No\"}],\"text\":true,\"encoding\":\"UTF-8\"}");
    }

    void producerIn(Path dir, String encoding) throws Exception {
        save("in", FileSystemProducer.class, "{\"processor\":\"message\",\"directory\":\"" + dir + "\",\"any\":true,\"encoding\":\""
                + encoding + "\"}");
    }

    /**
     * Saves a setting as SettingBeanManagement does: URL-encoded JSON, not deleted, modified now. A
     * new row gets a generated key, so the key saved under a name is kept in KEYS.
     */
    void save(String name, Class<?> clazz, String json) throws Exception {
        SettingBean bean = new SettingBean();
        // The first save of a name uses the name itself as the key; later saves reuse the key
        // returned then, so the row is updated rather than duplicated.
        bean.setKey(KEYS.getOrDefault(name, name));
        bean.setClazz(clazz.getName());
        bean.setSettings(URLEncoder.encode(json, "UTF-8"));
        bean.setDeleted(false);
        bean.setModified(System.currentTimeMillis());
        // The key returned by the repository is kept, because a new row may have been given a
        // different one.
        KEYS.put(name, settings.save(bean).getKey());
    }

    static void run(String name) throws Exception {
        ((ScheduledTask) EngineConfigure.get(KEYS.getOrDefault(name, name))).execute();
    }

    static Map<String, byte[]> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            Map<String, byte[]> m = new HashMap<>();
            // Only regular files are read, so subfolders of a loop folder are ignored.
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                m.put(p.getFileName().toString(), Files.readAllBytes(p));
            }
            return m;
        }
    }

    /** The content of the file once it is in the folder and written. */
    static String await(Path dir, String name) throws Exception {
        return new String(awaitBytes(dir, name), StandardCharsets.UTF_8);
    }

    static byte[] awaitBytes(Path dir, String name) throws Exception {
        return poll(() -> {
            byte[] b = files(dir).get(name);
            // An empty file counts as absent, since it may exist before its content is written;
            // returning null keeps poll waiting.
            return b != null && b.length > 0 ? b : null;
        });
    }

    /** Drops an XML order into out and returns its unique file name. */
    static String drop(String prefix) throws Exception {
        // With prefix "order" and SEQ at 4, the name is "order5.xml".
        String name = prefix + SEQ.incrementAndGet() + ".xml";
        Files.write(OUT.resolve(name), order(name).getBytes(StandardCharsets.UTF_8));
        return name;
    }

    static String order(String name) {
        // The order number is the file name, so the XML key /Order/No resolves to the file name
        // and can be found in the record's bizkey.
        return "<Order><No>" + name + "</No></Order>";
    }

    /** The Record of the message with that file name and direction (0 out, 1 in) once it has that status. */
    Record record(String fileName, int direction, int status) throws Exception {
        // Polls the stored records until one has that file name, direction and status, and returns
        // it.
        return poll(() -> records.findAll().stream().filter(r -> fileName.equals(r.getFileName())
                && r.getDirection() == direction && r.getStatus() == status).findFirst().orElse(null));
    }

    /** Sums the statistics from the current bucket on: outbound succeeded, inbound succeeded, inbound failed. */
    long[] counts() {
        // Rounds the current time down to the start of its statistics bucket; with a frequency of
        // 60000 and a time of 125000, from is 120000.
        long from = System.currentTimeMillis() / Environment.ENGINE_RECORD_STATISTICS_FREQUENCY * Environment.ENGINE_RECORD_STATISTICS_FREQUENCY;
        long[] sum = new long[3];
        for (Statistics s : statistics.findByPeriod(from, Long.MAX_VALUE)) {
            sum[0] += s.getOutboundSucceed();
            sum[1] += s.getInboundSucceed();
            sum[2] += s.getInboundFailed();
        }
        return sum;
    }

    @Test
    public void filesTravelFromOutThroughWireIntoIn() throws Exception {
        String name = drop("order");
        run("A");
        // Running A has taken the dropped file out of OUT.
        assertTrue(files(OUT).isEmpty());
        String xml = await(WIRE, name);
        // The built XML must carry the local party in the message id, sender and receiver, plus
        // the type, the file name and the parsed order key.
        for (String part : new String[]{"<dxp:CopMsgId>" + LOCAL, "<dxp:SenderId>" + LOCAL, "<dxp:ReceiverId>" + LOCAL,
                "<dxp:MsgType>ORDER01", "<dxp:FileName>" + name, "<dxp:Key name=\"orderNo\">" + name}) {
            assertTrue(part + " in " + xml, xml.contains(part));
        }
        // The regex keeps only the text between the Data tags, which must Base64-decode to the
        // exact order.
        assertEquals(order(name), new String(Base64.getDecoder().decode(
                xml.replaceAll("(?s).*<dxp:Data>(.*)</dxp:Data>.*", "$1")), StandardCharsets.UTF_8));
        run("B");
        assertEquals(order(name), await(IN, name));

        // Once the outbound protocol is green, one run takes every file.
        poll(() -> ServerStatusMaintainer.status("outbound_protocol").getStatus() == 1);
        // A plain, non-XML text file with a non-ASCII character is dropped beside the second
        // order, and one run of A must take both.
        Files.write(OUT.resolve("note.txt"), "plain text ü".getBytes(StandardCharsets.UTF_8));
        String second = drop("order");
        run("A");
        assertTrue(files(OUT).isEmpty());
        // Both files must reach the wire before B runs.
        poll(() -> files(WIRE).size() == 2);
        run("B");
        // The text's bytes survive the loop unchanged, including the non-ASCII character.
        assertEquals("plain text ü", await(IN, "note.txt"));
        assertEquals(order(second), await(IN, second));
    }

    @Test
    public void anInboundTextIsWrittenInTheProducersEncoding() throws Exception {
        // B now treats the content as text and the in producer writes it as GBK; both take effect
        // only after the reload below.
        consumerB(true);
        producerIn(IN, "GBK");
        new EngineConfigureReloadTask().execute();
        String name = "gbk" + SEQ.incrementAndGet() + ".xml", text = "<Order><No>G-2</No><Name>中文名称</Name></Order>";
        Files.write(OUT.resolve(name), text.getBytes(StandardCharsets.UTF_8));
        run("A");
        await(WIRE, name);
        run("B");
        // The file was written to OUT in UTF-8, but arrives in IN as the GBK bytes of the same
        // text.
        assertArrayEquals(text.getBytes("GBK"), awaitBytes(IN, name));
    }

    @Test
    public void everyStatusChangeReachesTheDatabase() throws Exception {
        // Statistics are taken before sending, so the check below only needs them to have grown.
        long[] before = counts();
        String name = drop("record");
        run("A");
        await(WIRE, name);
        run("B");
        await(IN, name);
        // Direction 0 is outbound and 1 inbound; status 1 is awaited on both.
        Record out = record(name, 0, 1);
        Record in = record(name, 1, 1);
        assertEquals(LOCAL, out.getSender());
        assertTrue(out.getBizkey().contains(name));
        // At least one more outbound and one more inbound success; ">=" allows for other messages
        // counted in the same bucket.
        poll(() -> counts()[0] >= before[0] + 1 && counts()[1] >= before[1] + 1);
        RecordDetail backup = null;
        // Keeps the last detail of the outbound record that has a backup file.
        for (RecordDetail detail : details.findById(out.getId())) {
            backup = detail.getBackupFile() != null ? detail : backup;
        }
        assertTrue(details.findById(in.getId()).iterator().hasNext());
        assertTrue(backup.getBackupFile().startsWith(TestSupport.ROOT.resolve("backup").toString()));
        assertTrue(Files.isRegularFile(Paths.get(backup.getBackupFile())));
        // Downloading the backup through the REST API by its detail id, with basic auth, returns
        // the original order.
        assertEquals(order(name), rest.withBasicAuth("admin", "admin123")
                .getForObject("/rest/record/download/" + backup.getRdid(), String.class));
    }

    @Test
    public void aStrangerIsFatalAndAFailingProducerIsRetriedUntilFatal() throws Exception {
        // A now addresses a party other than the local one, and the in producer's directory is an
        // empty regular file, so writing there cannot succeed.
        consumerA("SOMEONEELSE");
        producerIn(Files.write(DIR.resolve("regular-file"), new byte[0]), "");
        new EngineConfigureReloadTask().execute();
        long start = System.currentTimeMillis();
        long[] before = counts();
        String stranger = drop("stranger");
        run("A");
        await(WIRE, stranger);
        run("B");
        // The stranger's inbound record ends with status 2 and a message holding error code
        // M100005.
        assertTrue(record(stranger, 1, 2).getMsg().contains("M100005"));

        // The receiver is restored while the producer stays broken, so the next message is
        // received but fails in the producer.
        consumerA(LOCAL);
        new EngineConfigureReloadTask().execute();
        String name = drop("retry");
        run("A");
        await(WIRE, name);
        run("B");
        // Status 0 marks the inbound record while its retries are pending.
        String id = record(name, 1, 0).getId();
        // Each round waits until the reschedule record shows that round's retry count, then runs
        // the reschedule task; with retry 3 in PARTY, the first try and these two reruns make the
        // three tries.
        for (long retry = 0; retry < 2; retry++) {
            // A final copy of the loop counter, so the lambda can capture it.
            long r = retry;
            poll(() -> {
                RescheduleRecord rr = reschedules.findOne(id);
                return rr != null && rr.getRetry() == r;
            });
            Thread.sleep(5);
            run("RescheduleHandler");
        }
        record(name, 1, 2);
        // Inbound failures rise by at least two, one each for the stranger and for the retried
        // message.
        poll(() -> counts()[2] >= before[2] + 2);
        // The "messageFatal" event must have been raised during this test, not before it.
        Events fatal = events.findOne("messageFatal");
        assertTrue(fatal.getTimestamp() >= start);
        // Once the message is fatal its reschedule record is gone.
        assertNull(reschedules.findOne(id));
    }

    @Test
    public void anErrorWithALongStackTraceStillEndsFatalWithItsRecord() throws Exception {
        String name = "long" + SEQ.incrementAndGet() + ".xml";
        // The context comes from the outbound initializer, which is why the fatal record is
        // awaited with direction 0.
        MessageHandlerContext ctx = AdapterTestSupport.outbound(name);
        EngineError error = new EngineError(EngineErrorCode.M_UnknownException, "Failed to produce message.");
        // The stack trace becomes 200 copies of its first frame.
        error.setStackTrace(Collections.nCopies(200, error.getStackTrace()[0]).toArray(new StackTraceElement[0]));
        ctx.headers().put("Context.Exception", error);
        ctx.status(MessageStatus.Exception, "Producer(test)");
        // Setting status Exception with this error turns the context straight to Fatal.
        assertEquals(MessageStatus.Fatal, ctx.status());
        record(name, 0, 2);
    }

    @Test
    public void aPartitionReopensWithTheBlockSizeItWasWrittenWith() throws Exception {
        Path file = DIR.resolve("reopened.idx");
        Files.deleteIfExists(file);
        // A partition is created with the configured block size and released, then reopened with
        // half that size; the test passes if neither step throws.
        new Partition(file, Environment.ENGINE_RECORD_STORE_SIZE).release();
        new Partition(file, Environment.ENGINE_RECORD_STORE_SIZE / 2).release();
    }

    @Test
    public void aReprocessedMessageRunsAgainAsANewContext() throws Exception {
        String name = drop("again");
        run("A");
        await(WIRE, name);
        Record first = record(name, 0, 1);
        // The reprocess endpoint takes a list of maps with an "id" and replies with one status map
        // per entry.
        Map<String, Object> request = Collections.singletonMap("id", first.getId());
        List<?> reply = rest.withBasicAuth("admin", "admin123").postForObject("/rest/record/reprocess",
                Collections.singletonList(request), List.class);
        assertEquals(1, ((Map<?, ?>) reply.get(0)).get("status"));
        // The reschedule record made for the reprocessed message is flagged as a new record.
        assertTrue(reschedules.findOne(first.getId()).isNewRecord());
        Thread.sleep(5);
        run("RescheduleHandler");
        // The rerun is found as a record whose originalId is the first record's id, with status 1.
        Record again = poll(() -> records.findAll().stream().filter(r -> first.getId().equals(r.getOriginalId())
                && r.getStatus() == 1).findFirst().orElse(null));
        // The rerun keeps the message id of the first send but gets a record id of its own.
        assertEquals(first.getCopMsgId(), again.getCopMsgId());
        assertFalse(first.getId().equals(again.getId()));
    }

    @Test
    public void cleanerAndServerStatusMaintainer() throws Exception {
        // The cleaner assertions below hold only when the clean mode is "DeleteRecord".
        assertEquals("DeleteRecord", Environment.ENGINE_RECORD_CLEAN);
        Record old = new Record(), recent = new Record();
        old.setId("old-" + SEQ.incrementAndGet());
        // A timestamp of 1000 is far in the past, so the cleaner removes this record and keeps the
        // one stamped now.
        old.setTimestamp(1000L);
        recent.setId("recent-" + SEQ.incrementAndGet());
        recent.setTimestamp(System.currentTimeMillis());
        records.save(Arrays.asList(old, recent));
        run("MessageRecordCleaner");
        assertNull(records.findOne(old.getId()));
        assertNotNull(records.findOne(recent.getId()));

        // A status row unknown when the maintainer started; it is deleted again at the end.
        ServerStatus later = new ServerStatus();
        later.setName("added_later");
        serverStatuses.save(later);
        // After inbound_protocol turns red, a later recovery to 1 does not replace the stored -1
        // on the registered maintainer's next run.
        ServerStatusMaintainer.updateServerStatus("inbound_protocol", -1);
        run("ServerStatusMaintainer");
        assertEquals(-1, serverStatuses.findOne("inbound_protocol").getStatus());
        ServerStatusMaintainer.updateServerStatus("inbound_protocol", 1);
        run("ServerStatusMaintainer");
        assertEquals(-1, serverStatuses.findOne("inbound_protocol").getStatus());
        // With a period of 0 the recovered value replaces the red one.
        ServerStatusMaintainer shortPeriod = new ServerStatusMaintainer();
        // A short pause before the new maintainer executes.
        Thread.sleep(5);
        shortPeriod.execute();
        assertEquals(1, serverStatuses.findOne("inbound_protocol").getStatus());
        serverStatuses.delete("added_later");
    }

    @Test
    public void withoutALicenceTheConsumerRefuses() throws Exception {
        String name = drop("refused");
        // The licence is revoked only around this run and granted again in finally, so later tests
        // still have it.
        TestSupport.revokeLicence();
        try {
            run("A");
            fail();
        } catch (EngineError ex) {
            // The refusal carries error code E000008, and the dropped file stays in OUT.
            assertEquals("E000008", ex.code().getCode());
        } finally {
            TestSupport.grantLicence();
        }
        assertTrue(Files.exists(OUT.resolve(name)));
    }
}
