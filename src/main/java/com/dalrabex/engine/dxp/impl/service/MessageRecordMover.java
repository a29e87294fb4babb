/*
 * Runs a background listener on the default MessageRecordStore that persists each RecordDetail it
 * receives and merges it into a summary Record with the same id. When the merged record has a
 * positive status, the listener reads the statistics row for the current time bucket. Status 1 or
 * 2 with direction 1 or 0 increments that row's counter and saves it. A failed status also
 * publishes an event. start looks up a named executor and submits the listener to it. stop raises
 * a shared flag that the listener returns on each callback, shuts the store down and cancels the
 * task. The future and the stop flag are static and so are shared by every instance.
 */
package com.dalrabex.engine.dxp.impl.service;

import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.service.EmbeddedService;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.core.service.impl.EmbeddedServiceTask;
import com.dalrabex.engine.core.service.impl.EventsCenter;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.Record;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.dalrabex.interaction.repository.dxp.RecordRepository;
import com.dalrabex.interaction.repository.dxp.Statistics;
import com.dalrabex.interaction.repository.dxp.StatisticsRepository;
import com.dalrabex.interaction.repository.setting.Events;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * This is a service which will asynchronously read record detail from
 * MessageRecordStore and storage it to database.
 * 
 *
 */
@Component
public class MessageRecordMover implements EmbeddedService {
	private final static Logger LOG = LoggerFactory.getLogger(MessageRecordMover.class);
	/**
	 * Name passed to EngineService.processor to find the executor that runs the listener.
	 */
	private String processor;

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	/**
	 * Set by a successful start. start throws whenever it is already non-null.
	 */
	private static Future future;
	/**
	 * The flag is volatile so the listener thread sees a stop requested from another thread.
	 */
	private static volatile boolean stopped = false;

	private static RecordDetailRepository recordDetailRepository;

	@Autowired
	public void setRecordDetailRepository(RecordDetailRepository recordDetailRepository) {
		LOG.info("Setting RecordDetailRepository to MessageRecordMover.");
		MessageRecordMover.recordDetailRepository = recordDetailRepository;
	}

	private static RecordRepository recordRepository;

	@Autowired
	public void setRecordRepository(RecordRepository recordRepository) {
		LOG.info("Setting RecordDetailRepository to MessageRecordMover.");
		MessageRecordMover.recordRepository = recordRepository;
	}

	private static StatisticsRepository statisticsRepository;

	@Autowired
	public void setStatisticsRepository(StatisticsRepository statisticsRepository) {
		LOG.info("Setting StatisticsRepository to MessageRecordMover.");
		MessageRecordMover.statisticsRepository = statisticsRepository;
	}

	@Override
	public void start() throws EngineError {
		if (future != null) {
			throw new EngineError(EngineErrorCode.E_Configuration,
					"There is one running MessageRecordMover instance already.");
		}
		MessageHandlerExecutor executor = EngineService.processor(processor);
		if (executor == null) {
			throw new EngineError(EngineErrorCode.E_Configuration,
					"Cannot find executor for MessageRecordMover. processor: " + processor);
		}
		// check system load
		if (executor.isOverload()) {
			// Start fails instead of submitting work to an executor that reports overload.
			throw new EngineError(EngineErrorCode.E_ServerStart,
					"Executor for MessageRecordMover is overload. processor: " + processor);
		}
		future = executor.submit(new EmbeddedServiceTask() {
			@Override
			protected final void wrappedRun() {
				// The listener returns stopped, and the store stops listening once it is true.
				MessageRecordStore.DEFAULT.listen((obj) -> {
					if (obj instanceof RecordDetail) {
						RecordDetail detail = (RecordDetail) obj;
						if (LOG.isDebugEnabled()) {
							LOG.debug("Read record detail, save it into Database, id: {}, module: {}", detail.getId(),
									detail.getModule());
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug("Save RecordDetail [{}], status: [{}], direction: [{}]", detail.getId(),
									detail.getStatus(), detail.getDirection());
						}
						// The detail row is written only when detail storage is enabled. The
						// summary record is merged and saved either way.
						if (Environment.ENGINE_RECORD_STORE_DETAIL) {
							recordDetailRepository.save(detail);
						}
						// The summary record shares the detail's id, and an absent record starts
						// as a new, empty Record.
						Record record = recordRepository.findOne(detail.getId());
						if (record == null) {
							record = new Record();
						}
						// status 1: succeeded, 2: failed; a record in a final status is not updated
						if (!(record.getStatus() == 1 || record.getStatus() == 2)) {
							// The merge rules are these. Status is always replaced by the
							// translated detail status. Null strings and negative numbers in the
							// detail leave the existing record values untouched.
							record.setId(detail.getId());
							if (detail.getCopMsgId() != null) {
								record.setCopMsgId(detail.getCopMsgId());
							}
							record.setStatus(Record.translateStatus(detail.getStatus()));
							if (detail.getMsg() != null) {
								record.setMsg(detail.getMsg());
							}
							if (detail.getMsgtype() != null) {
								record.setMsgtype(detail.getMsgtype());
							}
							if (detail.getBizkey() != null) {
								record.setBizkey(detail.getBizkey());
							}
							if (detail.getDirection() >= 0) {
								record.setDirection(detail.getDirection());
							}
							if (detail.getReceivers() != null) {
								record.setReceivers(detail.getReceivers());
							}
							if (detail.getSender() != null) {
								record.setSender(detail.getSender());
							}
							// The timestamp is set only while the record has none (below 1), so
							// the first positive timestamp seen is kept.
							if (detail.getTimestamp() > 0 && record.getTimestamp() < 1) {
								record.setTimestamp(detail.getTimestamp());
							}
							if (detail.getFileName() != null) {
								record.setFileName(detail.getFileName());
							}
							if (detail.getFileSize() >= 0) {
								record.setFileSize(detail.getFileSize());
							}
							if (detail.getFileModifiedTime() >= 0) {
								record.setFileModifiedTime(detail.getFileModifiedTime());
							}
							if (detail.getOriginalId() != null) {
								record.setOriginalId(detail.getOriginalId());
							}
							if (detail.getEncoding() != null) {
								record.setEncoding(detail.getEncoding());
							}
							// The backup file and reschedule initializer are set at most once, and
							// later details cannot overwrite them.
							if (detail.getBackupFile() != null && record.getBackupFile() == null) {
								record.setBackupFile(detail.getBackupFile());
							}
							if (detail.getRescheduleContextInitializer() != null
									&& record.getRescheduleContextInitializer() == null) {
								record.setRescheduleContextInitializer(detail.getRescheduleContextInitializer());
							}
							if (LOG.isDebugEnabled()) {
								LOG.debug("Save Record [{}], status: [{}], direction: [{}]", record.getId(),
										record.getStatus(), record.getDirection());
							}
							Record savedRecord = recordRepository.save(record);
							if (LOG.isDebugEnabled()) {
								LOG.debug("Saved record, ID: {}, timestamp: {}", savedRecord.getId(),
										savedRecord.getTimestamp());
							}
							// update statistics
							if (savedRecord.getStatus() > 0) {
								// Integer division truncates to the start of the statistics
								// bucket. For example, with a frequency of 60000 at time 125000,
								// 125000 / 60000 = 2, and 2 * 60000 = 120000. So every record in
								// that minute shares one row.
								long timestamp = System.currentTimeMillis()
										/ Environment.ENGINE_RECORD_STATISTICS_FREQUENCY
										* Environment.ENGINE_RECORD_STATISTICS_FREQUENCY;
								Statistics statistics = statisticsRepository.findOne(timestamp);
								if (statistics == null) {
									statistics = new Statistics();
									statistics.setTimestamp(timestamp);
								}
								// The failure event is published whatever the direction. Counters
								// change only for direction 1 or 0.
								if (savedRecord.getStatus() == 2) {
									// publish a fatal message event
									Events events = new Events();
									events.setName("messageFatal");
									events.setCode(EngineErrorCode.M_FatalMessage.getCode());
									events.setMessage(EngineErrorCode.M_FatalMessage.getMessage());
									events.setRead(false);
									events.setTimestamp(System.currentTimeMillis());
									EventsCenter.publish(events);
									// direction 1: inbound, 0: outbound
									if (savedRecord.getDirection() == 1) {
										statistics.setInboundFailed(statistics.getInboundFailed() + 1);
										// Statistics are saved only when a counter changes. A new
										// bucket row built for an unknown direction is therefore
										// never stored.
										statisticsRepository.save(statistics);
									} else if (savedRecord.getDirection() == 0) {
										statistics.setOutboundFailed(statistics.getOutboundFailed() + 1);
										statisticsRepository.save(statistics);
									} else {
										if (LOG.isDebugEnabled()) {
											LOG.debug(
													"Current direction cannot be consider as an valid direction. [{}, {}]",
													savedRecord.getId(), savedRecord.getDirection());
										}
									}
								} else if (savedRecord.getStatus() == 1) {
									if (savedRecord.getDirection() == 1) {
										statistics.setInboundSucceed(statistics.getInboundSucceed() + 1);
										statisticsRepository.save(statistics);
									} else if (savedRecord.getDirection() == 0) {
										statistics.setOutboundSucceed(statistics.getOutboundSucceed() + 1);
										statisticsRepository.save(statistics);
									} else {
										if (LOG.isDebugEnabled()) {
											LOG.debug(
													"Current direction cannot be consider as an valid direction. [{}, {}]",
													savedRecord.getId(), savedRecord.getDirection());
										}
									}
								} else if (LOG.isDebugEnabled()) {
									LOG.debug("Current status cannot be consider as an final status. [{}, {}]",
											savedRecord.getId(), savedRecord.getStatus());
								}
							}
						}
					} else {
						// Objects of other types are skipped, and listening continues.
						LOG.warn("No registered object type, object: {}", obj);
					}
					// Returning the flag lets the store end listening after a stop.
					return stopped;
				});
			}

			@Override
			public String toString() {
				return "MessageRecordMover { MessageRecordStore.listener }";
			}
		});

	}

	@Override
	public boolean stop() throws EngineError {
		// The flag is set first so the listener reports stop on its next callback. Shutdown and
		// cancel then end the task; without a successful start there is no task to cancel.
		stopped = true;
		MessageRecordStore.DEFAULT.shutdown();
		if (future != null) {
			future.cancel(true);
		}
		// Always returns true, whether or not a task was running.
		return true;
	}

}
