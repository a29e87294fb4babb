/*
 * Retries messages that could not run. When a thread pool rejects a MessageHandlerTask or
 * ProducerTask, reschedule stores a RescheduleRecord with the message id, retry count, next run
 * time and backup file path. On each scheduled run, execute takes up to 100 due records and
 * rebuilds a context for each by re-reading headers and body from the backup file. It then submits
 * that context to its processor, or marks it Fatal when rebuilding failed, and finally deletes the
 * handled records by id and retry. The repository is a static field set by Spring injection, and a
 * static lock lets only one execute run at a time.
 */
package com.dalrabex.engine.dxp.impl.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.DefaultMessageHandlerContext;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.EngineTask;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.MessageHandlerTask;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.core.ProducerTask;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.interaction.repository.dxp.RescheduleRecord;
import com.dalrabex.interaction.repository.dxp.RescheduleRecordRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** 
 * 
 * <b>失败消息处理器</b>
 * <p>
 * 用于处理失败需要重新执行
 */
@Component
public class RescheduleHandler extends ScheduledTask implements RejectedExecutionHandler {
	private final static Logger LOG = LoggerFactory.getLogger(RescheduleHandler.class);

	/** 报文存储 */
	private static RescheduleRecordRepository rescheduleRecordRepository;
    
    /** 防类型重入，存在唯一 */
	private static final ReentrantLock LOCK = new ReentrantLock();
    
    /** 由Spring注入 */
	@Autowired
	public void setRescheduleRecordRepository(RescheduleRecordRepository repository) {
		LOG.info("Set RescheduleRecordRepository, {}", repository);
		rescheduleRecordRepository = repository;
	}
	
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// Only engine tasks that carry a context can be rescheduled; any other Runnable is refused
		// with an exception, and a null one is reported as class null.
		if (r instanceof EngineTask) {
			EngineTask task = (EngineTask)r;
			if (task instanceof MessageHandlerTask) {
				MessageHandlerContext ctx = task.getContext();
				if(ctx == null) {
					throw new RejectedExecutionException(
							"MessageHandlerTask " + r + " rejected from " + executor + 
							", MessageHandlerContext is null, please contact your administrator.");
				}
				LOG.info("Re-Schedule MessageHandlerContext[{}].", ctx.id());
				// When no record could be stored, the context status becomes Fatal with the
				// rejected-handler source.
				if(!reschedule(ctx)) {
					LOG.warn("Failed to reschedule MessageHandlerContext[{}]", ctx.id());
					ctx.status(MessageStatus.Fatal, "ThreadPoolExecutor.RejectedHandler");
				}
			} else if (task instanceof ProducerTask) {
				MessageHandlerContext ctx = task.getContext();
				if(ctx == null) {
					throw new RejectedExecutionException(
							"ProducerTask " + r + " rejected from " + executor + 
							", MessageHandlerContext is null, please contact your administrator.");
				}
				LOG.info("Re-Schedule MessageHandlerContext[{}].", ctx.id());
				if(!reschedule(ctx)) {
					LOG.warn("Failed to reschedule MessageHandlerContext[{}]", ctx.id());
					ctx.status(MessageStatus.Fatal, "ThreadPoolExecutor.RejectedHandler");
				}
				
			} else {
				throw new RejectedExecutionException(
						"Task " + r + " rejected from " + executor);
			}
		} else {
			throw new IllegalArgumentException(
					"Unreachable, Class [" 
					+ ((r == null)
							? "null"
							: r.getClass().getCanonicalName()) 
					+ "] of runnable object is not EngineTask.");
		}
		
	}
	
	/** 重新执行 */
	public static boolean reschedule(MessageHandlerContext ctx) {
		// Returns true only when a record was saved; a missing header, an exceeded retry limit or
		// any thrown exception gives false.
		try {
			LOG.info("[{}] Reschedule MessageHandlerContext, Status: [{}].", ctx.id(), ctx.status());
			String backupFile = ctx.headers().getFirst(DxpConstant.H_BackupFile); 
			if(backupFile == null) {
				LOG.error("[{}] MessageHandlerContext headers[{}] is not set yet.", ctx.id(), DxpConstant.H_BackupFile);
				return false;
			} 
			if (LOG.isDebugEnabled()) {
				LOG.debug("[{}] MessageHandlerContext backup file: {}", ctx.id(), backupFile);
			}
			
			DxpParty party = ctx.headers().getFirst(DxpConstant.H_PartyBean);
			if(party == null) {
				LOG.error("[{}] MessageHandlerContext headers[{}] is not set yet.", ctx.id(), DxpConstant.H_PartyBean);
				return false;
			}
			// A missing H_Rescheduled header counts as the first reschedule (1); rebuildContext
			// later sets the header to the stored retry plus one.
			Long rescheduled = ctx.headers().getFirst(EngineConstant.H_Rescheduled);
			if(rescheduled == null) {
				rescheduled = 1L;
			} 
			if (LOG.isDebugEnabled()) {
				LOG.debug("[{}] MessageHandlerContext had been re-Scheduled for {} times.", ctx.id(), rescheduled);
			}
			if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(ctx, "Message is re-scheduled for " + rescheduled + " times.");
			}
			// Example: with party retry 4, a count of 1 passes (2 < 4) and so does 2 (3 < 4), but
			// 3 stops (4 >= 4); a retry of N thus allows N minus 2 reschedules, and none when it
			// is 2 or less.
			if(rescheduled + 1 >= party.getRetry()) {
				MessageLogger.info(ctx, "Message is exceed party retry setting. [" + rescheduled + " vs " + party.getRetry() +"].");
				return false;
			}
			
			// The interval is taken as seconds: an interval of 30 gives now plus 30000 ms.
			long nextExecuteTime = party.getInterval() * 1000 + System.currentTimeMillis();
			if (LOG.isDebugEnabled()) {
				LOG.debug("[{}] MessageHandlerContext will be executed again on {}, backupFile: {}", 
						ctx.id(),
						(new Date(nextExecuteTime)), 
						backupFile);
			}
			RescheduleRecord record = new RescheduleRecord();
			record.setId(ctx.id());
			record.setRetry(rescheduled);
			record.setNextExecuteTime(nextExecuteTime);
			record.setUpdateTime(System.currentTimeMillis());
			record.setBackupFile(backupFile);
			// newRecord false makes rebuildContext give the new context this same id instead of a
			// fresh id plus an original-id header.
			record.setNewRecord(false);
			// Names the initializer that execute later looks up through EngineService to rebuild
			// the context.
			record.setRescheduleContextInitializer(ctx.headers().getFirst(EngineConstant.H_RescheduleContextInitializer));
			
			RescheduleRecord savedRecord = rescheduleRecordRepository.save(record);
			if (LOG.isDebugEnabled()) {
				LOG.debug("[{}] Saved reschedule MessageHandlerContext to Database, id: [saved:{}, input:{}], retry: [saved:{}, input:{}].", 
						ctx.id(), savedRecord.getId(), record.getId(), savedRecord.getRetry(), rescheduled);
			}
			
			// Success is judged by the saved record keeping the input id.
			return record.getId().equals(savedRecord.getId());
		} catch (Exception ex) {
			LOG.error("Failed to reschedule MessageHandlerContext[{}].", ctx != null ? ctx.id() : "null", ex);
			return false;
		}
		
	}
	
	@Override
	public void execute() throws EngineError {
        // tryLock returns at once; when another thread holds the lock, this run only logs and
        // skips.
        if(LOCK.tryLock()) {
        	try {
        		if(LOG.isDebugEnabled()) {
        			LOG.debug("RescheduleHandler is executed.");
                	LOG.debug("RescheduleHandler is going to find re-scheduled records. [{}]", rescheduleRecordRepository);
                }
                
                // find retry record first.
                Iterable<RescheduleRecord> records = rescheduleRecordRepository.findExecutableRecords(System.currentTimeMillis());
                
                if(LOG.isDebugEnabled()) {
                	LOG.debug("RescheduleHandler is going to re-execute records.");
                }
                List<RescheduleRecord> foundRecords = new ArrayList<RescheduleRecord>();
              //Avaliable MessageHandlerContext
                records.forEach((rescheduleRecord) -> {

                	// At most 100 records are taken per run; the rest of the iterable is still
                	// walked but ignored, and those records stay stored for a later run because
                	// only taken records are deleted.
                	if(foundRecords.size() < 100) {
                        if(LOG.isDebugEnabled()) {
                        	LOG.debug("Added RescheduleRecord[{}, {}]", rescheduleRecord.getId(), rescheduleRecord.getRetry());
                        }
                        
                		foundRecords.add(rescheduleRecord);
                	}
                });
                
                if(LOG.isDebugEnabled()) {
                	LOG.debug("Going to reschedule {} records", foundRecords.size());
                }
                foundRecords.forEach((rescheduleRecord) -> {
                    if(LOG.isDebugEnabled()) {
                    	LOG.debug("Rescheduled MessageHandlerContext[{}] is being executed now.", rescheduleRecord.getId());
                    }
                    
                    try {
                    
                    	MessageHandlerContextInitializer initializer = 
                    			EngineService.initializer(rescheduleRecord.getRescheduleContextInitializer());
                        MessageHandlerExecutor processor = EngineService.processor(initializer.getProcessor());
                        int i = 0;
                        // Waits one second at a time for as long as the processor reports
                        // overload, with no upper limit; after more than ten waits, each further
                        // second also logs a warning.
                        while(processor.isOverload()) {
                        	i++;
                        	
                        	try { 
                        		Thread.sleep(1000L);
                        	}catch(InterruptedException ex) { 
								LOG.warn("Failed to wait processor."); 
							}
                        	
                        	LOG.info("[{}] Waiting for processor[{}], processor is overload.",
                        			rescheduleRecord.getId(),
                        			initializer.getProcessor());
                        	if(i > 10) {
                        		LOG.warn("[{}] Wait for processor[{}] for 10s.",
                            			rescheduleRecord.getId(),
                            			initializer.getProcessor());
                        	}
                        }
                        
                    	MessageHandlerContext rescheduledCtx = rebuildContext(initializer, rescheduleRecord);
						
						if (rescheduledCtx == null) {
							LOG.error("Cannot rebuild MessageHandlerContext, please contact your administrator.");
						} else {
							// rebuildContext reports read and parse failures through the
							// H_Exception header instead of throwing, so they are checked here.
							EngineError error = rescheduledCtx.headers().getFirst(EngineConstant.H_Exception);
							if (error != null) {
								// failure, no need to execute.
								rescheduledCtx.headers().put(DxpConstant.H_FileModifiedTime, -1L);
								rescheduledCtx.headers().put(DxpConstant.H_FileSize, -1L);
								rescheduledCtx.status(MessageStatus.Fatal, "Message.RescheduleHandler");
							} else {
								// Only a context without H_Exception is resubmitted, as a new
								// MessageHandlerTask, after passing through Rescheduled to
								// Processing.
								rescheduledCtx.headers().put(DxpConstant.H_FileModifiedTime, -1L);
								rescheduledCtx.headers().put(DxpConstant.H_FileSize, -1L);
								rescheduledCtx.status(MessageStatus.Rescheduled, "Message.RescheduleHandler");
								rescheduledCtx.status(MessageStatus.Processing, "Message.RescheduleHandler");
								processor.submit(new MessageHandlerTask(rescheduledCtx));
							}
						}
                	} catch(Exception ex) {
                    	// Reached when the initializer or processor lookup fails, or when
                    	// rebuildContext throws because no context could be created; a bare
                    	// context with the record id is marked Fatal and stored, so the failure is
                    	// kept.
                    	LOG.error("Failed to re-execute Rescheduled MessageHandlerContext[{}].", 
                    			rescheduleRecord.getId(),
                    			ex);
                    	
						// 如果不能重建，直接结束执行
						MessageHandlerContext ctx = new DefaultMessageHandlerContext(rescheduleRecord.getId());
						ctx.headers().put(EngineConstant.H_Exception, new EngineError(EngineErrorCode.M_FailedToReschedule, "Failed to execute["+ rescheduleRecord.getId()+"]", ex));
                    	ctx.headers().put(DxpConstant.H_FileModifiedTime, -1L);
                    	ctx.headers().put(DxpConstant.H_FileSize, -1L);
                    	ctx.status(MessageStatus.Fatal, "RescheduleHandler");
                    	
                    	MessageRecordStore.DEFAULT.store(ctx, "RescheduleHandler");
                    }
                });
                
                // Every taken record is deleted, whether it was resubmitted, marked Fatal or
                // failed. Matching on retry as well as id leaves in place a newer record for the
                // same id, stored when the resubmitted message was rescheduled again with the
                // higher count. A delete failure is only logged.
                foundRecords.forEach((rescheduleRecord) -> {
                    if(LOG.isDebugEnabled()) {
                    	LOG.debug("Delete Rescheduled record [{}], retry: [{}]", rescheduleRecord.getId(), rescheduleRecord.getRetry());
                    }
                	
                    //If unable to remove record, very important problem.. keep log as error.
                    try {
                    	rescheduleRecordRepository.deleteRetry(rescheduleRecord.getId(), rescheduleRecord.getRetry());
                    }catch(Exception ex) {
                    	LOG.error("Failed to delete record {}.", rescheduleRecord.getId(), ex);
                    }
                });
                
                if(LOG.isDebugEnabled()) {
                	LOG.debug("RescheduleHandler finished re-executing records.");
                }
        	}finally {
        		LOCK.unlock();
        	}
        }else {
        	LOG.info("There is 1 running RescheuleHanlder already. Skip.");
        }
	}
	
	/**
	 * 重建Context，这里的重建Context实际上就是重新读取报文
	 * 
	 * @param initializer MessageHandlerContext Initializer
	 * @param rescheduleRecord 重新执行的报文处理记录
	 * @return 读报文后重新创建的MessageHandlerContext
	 */
	private MessageHandlerContext rebuildContext(
			MessageHandlerContextInitializer initializer,
			RescheduleRecord rescheduleRecord) throws EngineError {
		MessageHandlerContext rescheduledCtx = null;
		try {
			// A new record gets a context with a fresh id that carries the backup path; otherwise
			// the context reuses the record id.
			if(rescheduleRecord.isNewRecord()) {
				rescheduledCtx = initializer.newContext();
				rescheduledCtx.headers().put(DxpConstant.H_BackupFile, rescheduleRecord.getBackupFile());
			} else {
				rescheduledCtx = initializer.newContext(rescheduleRecord.getId());
			}
		} catch(EngineError engineError) {
			// 如果不能重建，抛给调用者，由它把报文记为Fatal并存储
			LOG.error("Failed to rebuild context for [{}]", rescheduleRecord.getId());
			// Creation failures are rethrown because there is no context to attach the error to;
			// execute catches them.
			throw engineError;
		} 
		try {
		
			if(LOG.isDebugEnabled()) {
				LOG.debug("RebuildContext for original context [{}], new context [{}], backupFile: [{}]",
						rescheduleRecord.getId(), rescheduledCtx.id(), rescheduleRecord.getBackupFile());
			}
			Path backupFile = Paths.get(rescheduleRecord.getBackupFile());
			// Missing, unreadable or non-regular files throw here and end up in the H_Exception
			// header through the outer catch.
			if (!Files.exists(backupFile)) {
				throw new FileNotFoundException(backupFile.toString());
			}
			if (!Files.isReadable(backupFile) || !Files.isRegularFile(backupFile)) {
				throw new IllegalAccessException(backupFile.toString());
			}

            ObjectMapper mapper = new ObjectMapper();
            try(RandomAccessFile raf = new RandomAccessFile(backupFile.toFile(), "r")) {

				try (OutputStream contentStream = rescheduledCtx.content().getOutputStream()) {

					String headerLine = null;
					/* Read until the end marker (\r\n). */
					while ((headerLine = raf.readLine()) != null) {
						if (headerLine.length() == 0) {
                        	break;
                        }


                        String[] headerElements = headerLine.split(" : ");
    					if(headerElements.length != 3) {
    						throw new EngineError(EngineErrorCode.M_IOError, "Header format is wrong. [" + headerLine + "]");
    					}
    					try {
							Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(headerElements[1]);
    						rescheduledCtx.headers().put(headerElements[0],
									mapper.readValue(URLDecoder.decode(headerElements[2], "UTF-8"), clazz));
    					}catch(Exception ex) {
							LOG.error("Failed to deserialize object [{}]", headerLine, ex);
							throw new EngineError(EngineErrorCode.M_IOError, "Header object parse exception. [" + headerLine + "]", ex);
    					}
                    }

					// The file pointer now sits just after the blank line, so the rest of the file
					// is copied as the body in chunks of up to 1024 bytes.
					byte[] buf = new byte[1024];
					int len;
					while ((len = raf.read(buf)) > 0) {
						contentStream.write(buf, 0, len);
					}
				}
			} catch (IOException ex) {
				LOG.error("Failed to read object [{}]", backupFile.toString(), ex);
				throw new EngineError(EngineErrorCode.M_IOError, "Failed to read backupFile[" + backupFile.toString() + "].", ex);
			}
			
			if(rescheduleRecord.isNewRecord()) {
				// Keeps the record id, because a new record's context was given a fresh id above.
				rescheduledCtx.headers().set(DxpConstant.H_OriginalId, rescheduleRecord.getId());
			}
			// Example: a record with retry 1 yields H_Rescheduled 2, which reschedule then
			// compares against the party retry.
			rescheduledCtx.headers().set(EngineConstant.H_Rescheduled, rescheduleRecord.getRetry() + 1L); 
			// Written after the file headers are loaded, so these values are applied last.
			rescheduledCtx.headers().set(DxpConstant.H_BackupFile, rescheduleRecord.getBackupFile());
			if(LOG.isDebugEnabled()) {
				LOG.debug("Rebuilt Context [{}], Header: >>>{}<<<", 
						rescheduledCtx.id(), 
						mapper.writeValueAsString(rescheduledCtx.headers().all()));
			}
		} catch (Exception ex) {
			// Failures after the context exists are not thrown. They are stored in H_Exception,
			// with other exceptions wrapped as M_UnknownException, and the partly filled context
			// is still returned.
			EngineError error = null;
			if(ex instanceof EngineError) { 
				error = (EngineError)ex; 
			} else { 
				LOG.error("[{}] Failed to rebuildContext.", rescheduleRecord.getId(), ex);
				error= new EngineError(EngineErrorCode.M_UnknownException, "Failed to rebuildContext", ex);	
			}
			rescheduledCtx.headers().put(EngineConstant.H_Exception, error);
		}
		return rescheduledCtx;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName();
	}
	
	
}
