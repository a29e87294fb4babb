/*
 * REST endpoints for monitoring processed records and re-queuing them. One searches records a page
 * at a time, one lists a record's details, and one streams a detail's backup file with its header
 * block stripped. Another turns the chosen records into RescheduleRecord entries. Reading needs
 * ROLE_MONITORING and rescheduling needs ROLE_ENGINE. Missing entities and unusable files raise
 * EntityNotFoundException, which notFound answers with 404.
 */
package com.dalrabex.interaction.controller.dxp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.interaction.repository.dxp.Record;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.dalrabex.interaction.repository.dxp.RecordRepository;
import com.dalrabex.interaction.repository.dxp.RecordSearch;
import com.dalrabex.interaction.repository.dxp.RecordSpecifications;
import com.dalrabex.interaction.repository.dxp.RescheduleRecord;
import com.dalrabex.interaction.repository.dxp.RescheduleRecordRepository;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class RecordManagement {
    private static final Logger LOG = LoggerFactory.getLogger(RecordManagement.class);

    @Autowired private RecordRepository recordRepository;
    @Autowired private RecordDetailRepository recordDetailRepository;
    @Autowired private RescheduleRecordRepository rescheduleRecordRepository;

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/record", method = RequestMethod.POST)
    @ResponseBody
    public Page<Record> find(@RequestBody(required = false) RecordSearch search) {
        if (LOG.isDebugEnabled())
            LOG.debug("RecordSearch: {}", search);

        // With no body, this uses page 0 and size 10 and passes a null search to
        // RecordSpecifications. With a body, page and size are used as sent, and PageRequest
        // rejects a negative page or a size below one.
        int page = search == null ? 0 : search.getPage(), size = search == null ? 10 : search.getSize();
        return recordRepository.findAll(RecordSpecifications.queryRecord(search),
                new PageRequest(page, size, new Sort(Sort.Direction.DESC, "timestamp")));
    }

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/record/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<RecordDetail> find(@PathVariable("id") String id) {
        if (LOG.isDebugEnabled())
            LOG.debug("RecordDetailSearch: {}", id);

        return recordDetailRepository.findById(id);
    }


    @Secured("ROLE_ENGINE")
    @RequestMapping(value = "/rest/record/reprocess", method = RequestMethod.POST)
    @ResponseBody
    public List<ReprocessRecord> reprocess(@RequestBody List<ReprocessRecord> reprocessRecords) {
        List<RescheduleRecord> records = new ArrayList<>();
        reprocessRecords.forEach((reprocessRecord -> {
            Record record = recordRepository.findOne(reprocessRecord.getId());
            if (record == null) {
                LOG.info("Cannot reprocess message[{}], record doesn't exist anymore.", reprocessRecord.getId());
                return;
            }

            boolean isNew = true;
            // Statuses 1 and 2 keep isNew true; any other status, for example 0, is logged as
            // processing and marks the entry as not new.
            if (record.getStatus() != 2 && record.getStatus() != 1) {
                LOG.info("Reprocess message[{}], message is processing, [{}].", reprocessRecord.getId(), record.getStatus());
                isNew = false;
            }

            Path backupFile = Paths.get(record.getBackupFile());
            // A record whose backup file is missing or unreadable is skipped, as one that doesn't exist.
            if (!Files.exists(backupFile) || !Files.isRegularFile(backupFile) || !Files.isReadable(backupFile)) {
                LOG.info("Cannot reprocess message[{}], backupFile[{}] doesn't exist anymore.", reprocessRecord.getId(), backupFile);
                return;
            }

            RescheduleRecord rescheduleRecord = new RescheduleRecord();
            rescheduleRecord.setNewRecord(isNew);
            rescheduleRecord.setId(record.getId());
            rescheduleRecord.setBackupFile(record.getBackupFile());
            // The next execute time and the update time each come from their own clock read at
            // build time.
            rescheduleRecord.setNextExecuteTime(System.currentTimeMillis());
            rescheduleRecord.setRetry(-1L);
            rescheduleRecord.setUpdateTime(System.currentTimeMillis());
            rescheduleRecord.setRescheduleContextInitializer(record.getRescheduleContextInitializer());

            // The JSON dump is built only at debug level; if serialization fails, the backup file
            // path is logged instead.
            if (LOG.isDebugEnabled()) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    LOG.debug("Going to reschedule: {}", mapper.writeValueAsString(rescheduleRecord));
                } catch (JsonProcessingException e) {
                    LOG.debug("Going to reschedule: {}", rescheduleRecord.getBackupFile());
                }
            }

            records.add(rescheduleRecord);
        }));

        // One batch save for all found records; ids with no record or no backup file were skipped
        // above and never reach this call.
        Iterable<RescheduleRecord> saved = rescheduleRecordRepository.save(records);

        // Every request item starts as fatal, and only items whose id comes back from save are
        // changed, so a skipped id keeps Status_Fatal.
        reprocessRecords.forEach((reprocessRecord) -> reprocessRecord.setStatus(ReprocessRecord.Status_Fatal));
        saved.forEach((rescheduleRecord -> {
            // indexOf relies on ReprocessRecord.equals, which compares the id only, so a fresh
            // instance finds the first request item with that id. If the request lists an id
            // twice, both entries are saved but only the first item is marked processed.
            int idx = reprocessRecords.indexOf(new ReprocessRecord(rescheduleRecord.getId()));
            ReprocessRecord record = reprocessRecords.get(idx);

            record.setStatus(ReprocessRecord.Status_Processed);
        }));

        // Returns the same item objects that were received, now carrying their statuses.
        return reprocessRecords;
    }

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/record/download/{RDid}", method = RequestMethod.GET)
    public void download(HttpServletResponse response, @PathVariable("RDid") long recordDetailId) {
        RecordDetail recordDetail = recordDetailRepository.findOne(recordDetailId);
        if (recordDetail == null || recordDetail.getBackupFile() == null)
            throw new EntityNotFoundException("RecordDetail not found, id: " + recordDetailId);

        Path file = Paths.get(recordDetail.getBackupFile());
        // Each failed check throws EntityNotFoundException, with a message that names the failed
        // check, and notFound turns it into a 404.
        if (!Files.exists(file))
            throw new EntityNotFoundException("RecordDetail's backup file doesn't exist any more, id: " + recordDetailId + ", backup file: " + recordDetail.getBackupFile());
        if (!Files.isRegularFile(file))
            throw new EntityNotFoundException("RecordDetail's backup file isn't a file, id: " + recordDetailId + ", backup file: " + recordDetail.getBackupFile());
        if (!Files.isReadable(file))
            throw new EntityNotFoundException("RecordDetail's backup file isn't readable, id: " + recordDetailId + ", backup file: " + recordDetail.getBackupFile());


        // Headers are set before the output stream is opened, because they can no longer change
        // once the body starts going out.
        response.setHeader("Content-Type", "application/octet-stream");
        if (recordDetail.getFileName() != null) {
            try {
                // URLEncoder encodes in form style, so "a b.txt" is sent as a+b.txt.
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(recordDetail.getFileName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Cannot set filename for downloading, filename: {}", recordDetail.getFileName(), e);
            }
        }

        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r");
             ServletOutputStream os = response.getOutputStream()) {

            // The file starts with header lines ended by the first empty line; those lines are
            // skipped and only the bytes after them are sent. For example, "H: v\n\nDATA" sends
            // "DATA". If the file has no empty line, the loop reads to the end and sends nothing.
            String headerLine;
            while ((headerLine = raf.readLine()) != null) {
                if (headerLine.length() == 0) //empty line
                    break;
            }
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks starting where readLine stopped, so the body bytes are
            // sent unchanged.
            while ((len = raf.read(buf)) > 0) {
                os.write(buf, 0, len);
            }

            response.flushBuffer();
        } catch (IOException e) {
            // Read and write failures are logged with the file path and rethrown as
            // EntityNotFoundException for notFound to handle.
            LOG.error("Failed to read BackupFile of RecordDetail {}, {}", recordDetailId, recordDetail.getBackupFile(), e);
            throw new EntityNotFoundException("RecordDetail's backup file read failed, id: " + recordDetailId + ", backup file: " + recordDetail.getBackupFile() + ", ex: " + e.getLocalizedMessage());
        }
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(EntityNotFoundException.class)
    public void notFound(Throwable throwable) {
        LOG.error("EntityNotFoundException", throwable);
    }

    @ResponseStatus(HttpStatus.CONFLICT)
    @ExceptionHandler(IllegalStateException.class)
    public void inProcessing(Throwable throwable) {
        LOG.error("IllegalStateException", throwable);
    }
}
