/*
 * Periodically removes message records older than a configured age, using one of three strategies
 * chosen by the configured clean method. "Dump" loads each old record with its details, passes
 * each object to a handler that logs it as JSON, then deletes them one at a time and counts them.
 * "DeleteRecord" runs bulk timestamp deletes instead. "DeleteBoth" does the same and also removes
 * the backup subdirectory whose name is the cut-off date. The repositories live in static fields
 * filled by Spring setter injection, so execute needs those setters to have run first.
 */
package com.dalrabex.engine.dxp.impl.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.logging.Logging;
import com.dalrabex.engine.store.MessageRecordHandler;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.Record;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.dalrabex.interaction.repository.dxp.RecordRepository;
import com.dalrabex.interaction.repository.setting.EventsRepository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageRecordCleaner extends ScheduledTask {
	private final static Logger LOG = LoggerFactory.getLogger(MessageRecordCleaner.class);
	/**
	 * Age limit in milliseconds. For example, a period of 86400000 run at time T gives a cut-off
	 * of T - 86400000.
	 */
	private long period;
	/**
	 * Logs each object at info level as its class name plus its JSON form. It returns false only
	 * when serialization fails. When info logging is off it returns true without serializing
	 * anything.
	 */
	private final static MessageRecordHandler handler = new MessageRecordHandler() {
		private final Logger HANDLER_LOG = LoggerFactory.getLogger(Logging.LoggerCleaner);
		private final ObjectMapper mapper = new ObjectMapper();

		@Override
		public boolean process(Object obj) {
			if (HANDLER_LOG.isInfoEnabled()) {
				try {
					HANDLER_LOG.info("{}, {}", obj.getClass().getCanonicalName(), mapper.writeValueAsString(obj));
				} catch (JsonProcessingException e) {
					HANDLER_LOG.error("Failed to serialize object.", e);
					return false;
				}
			}
			return true;
		}
	};

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	@Override
	public void execute() throws EngineError {
		// records older than this cut-off are cleaned
		long timestamp = System.currentTimeMillis() - period;
		if ("Dump".equalsIgnoreCase(Environment.ENGINE_RECORD_CLEAN)) {
			Iterable<Record> records = recordRepository.findByTimestamp(timestamp);
			// The counters are AtomicLong because the forEach lambdas below cannot reassign local
			// primitives.
			AtomicLong recordCounter = new AtomicLong();
			AtomicLong recordDetailCounter = new AtomicLong();
			// A record's details are handled and deleted before the record itself. A handler
			// failure is only logged, so deletion still goes ahead.
			records.forEach(record -> {
				Iterable<RecordDetail> recordDetails = recordDetailRepository.findById(record.getId());
				recordDetails.forEach(recordDetail -> {
					if (handler != null && !handler.process(recordDetail)) {
						LOG.warn("Failed to handle record detail before delete, id: {}, module: {}", recordDetail.getId(), recordDetail.getModule());
					}
					recordDetailRepository.delete(recordDetail);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Deleted record detail, id: {}, module: {}", recordDetail.getId(), recordDetail.getModule());
					}
					recordDetailCounter.incrementAndGet();
				});
				if (handler != null && !handler.process(record)) {
					LOG.warn("Failed to handle record before delete, id: {}", record.getId());
				}
				eventsRepository.deleteReadEvents(timestamp);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Deleted record, id: {}", record.getId());
				}
				recordRepository.delete(record);
				recordCounter.incrementAndGet();
			});
			// The summary is logged only when at least one row was deleted in this run.
			if (recordCounter.get() > 0 || recordDetailCounter.get() > 0) {
				LOG.info("Cleaned records, record: {}, recordDetail: {}.", recordCounter.get(), recordDetailCounter.get());
			}
		} else if ("DeleteRecord".equalsIgnoreCase(Environment.ENGINE_RECORD_CLEAN)) {
			LOG.info("Clean, delete record. Timestamp: [{}]", timestamp);
			recordRepository.deleteByTimestamp(timestamp);
			recordDetailRepository.deleteByTimestamp(timestamp);
		} else if ("DeleteBoth".equalsIgnoreCase(Environment.ENGINE_RECORD_CLEAN)) {
			LOG.info("Clean, delete record and backup files. Timestamp: [{}]", timestamp);
			recordRepository.deleteByTimestamp(timestamp);
			recordDetailRepository.deleteByTimestamp(timestamp);
			// The folder name is the cut-off date formatted with the configured pattern. Each run
			// removes only the one folder that matches that date.
			Path subDir = Environment.ENGINE_CONTEXT_BACKUP_DIRECTORY.resolve(
					new SimpleDateFormat(Environment.ENGINE_CONTEXT_BACKUP_CLEANER_SUBDIR_FORMATTER).format(new Date(timestamp)));
			LOG.info("Going to clean backup files[{}].", subDir);
			try {
				deleteFile(subDir);
			} catch (IOException e) {
				// The records are already deleted at this point, so a file-system failure only
				// leaves the backup folder in place.
				LOG.error("Failed to delete backup folder[{}]", subDir, e);
			}
		} else {
			// With any other value, nothing is deleted in this run.
			LOG.error("Unknown clean method:[{}], please check your configuration of [setting.database.clean].",
					Environment.ENGINE_RECORD_CLEAN);
		}
	}

	@Override
	public boolean isRunning() {
		// Always reports running.
		return true;
	}

	/**
	 * The repositories are static, so every instance of this class uses whichever repository the
	 * setters injected last.
	 */
	private static EventsRepository eventsRepository;

	@Autowired
	public void setEventsRepository(EventsRepository eventsRepository) {
		LOG.info("Setting EventsRepository to MessageRecordCleaner.");
		MessageRecordCleaner.eventsRepository = eventsRepository;
	}

	private static RecordDetailRepository recordDetailRepository;

	@Autowired
	public void setRecordDetailRepository(RecordDetailRepository recordDetailRepository) {
		LOG.info("Setting RecordDetailRepository to MessageRecordCleaner.");
		MessageRecordCleaner.recordDetailRepository = recordDetailRepository;
	}

	private static RecordRepository recordRepository;

	@Autowired
	public void setRecordRepository(RecordRepository recordRepository) {
		LOG.info("Setting RecordDetailRepository to MessageRecordCleaner.");
		MessageRecordCleaner.recordRepository = recordRepository;
	}

	@Override
	public String toString() {
		return new StringBuilder(this.getClass().getName()).append("{ period: ").append(this.period).append(" }")
				.toString();
	}

	/**
	 * Deletes depth first: files and subdirectories go before the directory holding them, because
	 * Files.delete fails on a non-empty directory. A path that does not exist is skipped without
	 * error.
	 */
	private void deleteFile(Path path) throws IOException {
		if (Files.exists(path)) {
			if (Files.isDirectory(path)) {
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(path);) {
					Iterator<Path> it = ds.iterator();
					while (it.hasNext()) {
						Path _path = it.next();
						if (Files.isDirectory(_path)) {
							deleteFile(_path);
						} else {
							Files.delete(_path);
						}
					}
				}
			}
			Files.delete(path);
		}
	}
}
