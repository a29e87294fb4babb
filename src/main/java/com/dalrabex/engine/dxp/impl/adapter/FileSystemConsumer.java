/*
 * Each scheduled run reads up to a set number of regular files from a local directory and submits
 * each one as a message context to the engine's processor. execute first checks the FS license
 * option and, unless the configured party neither sends an IC card nor signs files, whether the IC
 * card password is validated, publishing an unread event when it is not. A file is claimed by an
 * atomic move into a ".working" subfolder under a fresh numbered name, its content is loaded into
 * the context, the copy is deleted, and only then are the record stored and the task submitted. A
 * run reads only one file when the stored outbound status is present and not 1.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.MessageHandlerTask;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.core.service.impl.EventsCenter;
import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.ICCardHelper;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;
import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.ServerStatus;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemConsumer extends ScheduledTask {
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemConsumer.class);
    /**
     * Set from a string through Paths.get; the ".working" subfolder is resolved inside it.
     */
    private Path directory;
    /**
     * Copied into the H_IsText header of every context, next to encoding.
     */
    private boolean text;
    private String encoding;
    private String msgType;
    /**
     * Added to each context with putAll under H_BizKeyDefinitions, as are receivers under
     * H_ReceiverIds.
     */
    private List<BizKey> bizkeys;

    private List<String> receivers;
    private String contextInitializer;

    /**
     * Per-run file cap, 20 unless configured; it is lowered to 1 when the outbound status is
     * degraded.
     */
    private int messagePerInterval = 20;

    public String getContextInitializer() {
        return contextInitializer;
    }

    public void setContextInitializer(String contextInitializer) {
        this.contextInitializer = contextInitializer;
    }

    public Path getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = Paths.get(directory);
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public List<BizKey> getBizkeys() {
        return bizkeys;
    }

    public void setBizkeys(List<BizKey> bizkeys) {
        this.bizkeys = bizkeys;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public int getMessagePerInterval() {
        return messagePerInterval;
    }

    public void setMessagePerInterval(int messagePerInterval) {
        this.messagePerInterval = messagePerInterval;
    }


    @Override
    public void execute() throws EngineError {
        ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE.option(ProtocolLicenseOption.class);
        if (protocolLicenseOption == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
        }
        if (!protocolLicenseOption.isFsEnabled()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol FS] is disabled.");
        }
        //检查ic卡是否可用，仅在不发送IC卡且不签名文件时可跳过
        DxpParty dxpParty = EngineConfigure.get(DxpConstant.B_DxpParty);
        // A null party takes the check as well; only a party with both sendIcCard and signFile
        // false skips it.
        if(dxpParty == null || dxpParty.isSendIcCard() || dxpParty.isSignFile()) {
            boolean validated = ICCardHelper.instance().isValidated();
            if (!validated) {
                // The event is published, unread and stamped with the current time, before the run
                // fails with the same error code.
                Events events = new Events();
                events.setName("ICCardPasswordValidation");
                events.setCode(EngineErrorCode.M_ICCardDevicePassword.getCode());
                events.setMessage(EngineErrorCode.M_ICCardDevicePassword.getMessage());
                events.setRead(false);
                events.setTimestamp(System.currentTimeMillis());
                EventsCenter.publish(events);
                throw new EngineError(EngineErrorCode.M_ICCardDevicePassword, "Password is not validated yet.");
            }
        }

        MessageHandlerContextInitializer initializer = EngineService.initializer(getContextInitializer());
        if (initializer == null) {
            LOG.error("Cannot find message handler context initializer, beanID:[" + getContextInitializer() + "]");
            return;
        }

        MessageHandlerExecutor messageProcessor;
        try {
            messageProcessor = EngineService.processor(initializer.getProcessor());
        } catch (EngineError ex) {
            LOG.error(ex.code().toString(), ex);
            return;
        }
        // The working folder sits inside the watched directory, but as a directory it is dropped
        // by the regular-file filter of the listing.
        Path workingDirectory = directory.resolve(".working");
        try {
            // Directory problems are logged and end the run without throwing, unlike the license
            // and IC card checks above.
            if (!Files.exists(directory)) {
                throw new EngineError(EngineErrorCode.M_IOError, "directory doesn't exist. [" + directory.toString() + "]");
            }

            if (!Files.isDirectory(directory)) {
                throw new EngineError(EngineErrorCode.M_IOError, "it is not an directory. [" + directory.toString() + "]");
            }
            if (!Files.exists(workingDirectory)) {
                try {
                    Files.createDirectories(workingDirectory);
                } catch (IOException ex) {
                    throw new EngineError(EngineErrorCode.M_IOError, "Creating working directory. [" + workingDirectory + "]", ex);
                }
            }

        } catch (EngineError error) {
            LOG.error(error.code().toString(), error);
            return;
        }
        int maxFiles = this.messagePerInterval;
        // A missing outbound status keeps the full cap; any stored value other than 1 lowers it to
        // one file per run.
        ServerStatus serverStatus = ServerStatusMaintainer.status("outbound_protocol");
        if (serverStatus != null) {
            if (serverStatus.getStatus() != 1) {
                maxFiles = 1;
            }
        }
        final int finalMaxFiles = maxFiles;
        if (LOG.isDebugEnabled()) {
            LOG.debug("FileSystemConsumer [maxFiles: {}]", finalMaxFiles);
        }
        AtomicInteger consumed = new AtomicInteger(0);
        // Files.list walks only the top level of the directory, and the try-with-resources closes
        // the directory stream it holds open.
        try (Stream<Path> files = Files.list(directory).filter(Files::isRegularFile)) {
            files.forEach(file -> {
                // The counter goes up for every regular file, unreadable ones included.
                // After the limit is reached, the remaining entries are skipped but still walked
                // through.
                if (consumed.incrementAndGet() > finalMaxFiles) {
                    return;
                }
                // A return in the lambda skips only this file; the stream keeps going, so later
                // files are checked against overload again.
                if (messageProcessor.isOverload()) {
                    return;
                }
                // The file is checked again because it may have changed since the listing; an
                // unreadable file is left where it is and still counts toward the cap.
                if (Files.isRegularFile(file) && Files.isReadable(file)) {
                    MessageHandlerContext ctx;
                    try {
                        ctx = initializer.newContext();
                    } catch (EngineError ex) {
                        LOG.error("Cannot create newContext, Initializer: {}, Error detals: {}", getContextInitializer(), ex.code().toString(), ex);
                        return;
                    }
                    // Headers hold the original file name, not the numbered name used in the
                    // working folder.
                    ctx.headers().put(DxpConstant.H_FileName, file.getFileName().toString());
                    try {
                        ctx.headers().put(DxpConstant.H_FileModifiedTime, Files.getLastModifiedTime(file).toMillis());
                        ctx.headers().put(DxpConstant.H_FileSize, Files.size(file));
                    } catch (IOException ex) {
                        MessageLogger.error(ctx, new EngineError(EngineErrorCode.M_IOError, "Cannot read file attribute " + file, ex));
                        // Failing to read attributes happens before the move, so the file stays in
                        // the directory.
                        return;
                    }
                    // Find an unused name in the working directory
                    Path newFile = null;
                    // For "order.xml" the first try is "order.xml.F00001", then "order.xml.F00002"
                    // and so on until a name is not taken.
                    int i = 0;
                    do {
                        newFile = workingDirectory.resolve(file.getFileName().toString().concat(String.format(".F%05d", ++i)));
                    } while (Files.exists(newFile));
                    try {
                        // ATOMIC_MOVE makes the move happen in one step or throw; when it throws
                        // the file stays in the directory for a later run.
                        Files.move(file, newFile, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException ex) {
                        LOG.warn("Cannot move file to working directory. move {} to {}", file, newFile, ex);
                        return;
                    }
                    // If loading fails the moved copy stays in the working folder, which this
                    // method does not list.
                    try (FileChannel channel = FileChannel.open(newFile, StandardOpenOption.READ)) {
                        ctx.content().readFrom(channel);
                    } catch (EngineError ex) {
                        MessageLogger.error(ctx, ex);
                        return;
                    } catch (IOException ex) {
                        MessageLogger.error(ctx, new EngineError(EngineErrorCode.M_IOError, "Failed to load content from " + newFile, ex));
                        return;
                    }
                    // Relies on the initializer having set DxpConstant.H_PartyBean on the new context,
                    // because its local party id is read here with no null check.
                    DxpParty party = ctx.headers().getFirst(DxpConstant.H_PartyBean);
                    ctx.headers().put(DxpConstant.H_IsText, text);
                    ctx.headers().put(DxpConstant.H_Encoding, encoding);
                    ctx.headers().putAll(DxpConstant.H_BizKeyDefinitions, bizkeys);
                    ctx.headers().put(DxpConstant.H_SenderId, party.getLocalPartyId());
                    ctx.headers().putAll(DxpConstant.H_ReceiverIds, receivers);
                    ctx.headers().put(DxpConstant.H_MsgType, msgType);
                    try {
                        // The working copy is deleted before the record is stored and the task
                        // submitted; if deletion fails the message is not submitted.
                        Files.delete(newFile);
                    } catch (IOException ex) {
                        MessageLogger.error(ctx, new EngineError(EngineErrorCode.M_IOError, "Cannot remove file " + newFile, ex));
                        return;
                    }
                    if (MessageLogger.isDebugEnabled()) {
                        MessageLogger.debug(ctx, "Consumed file [" + file.getFileName().toString() + "]");
                    }
                    // The record is stored before submission, so it exists by the time the task is
                    // queued.
                    MessageRecordStore.DEFAULT.store(ctx, "FileSystemConsumer(" + directory.toString() + ")");
                    if (MessageLogger.isDebugEnabled()) {
                        MessageLogger.debug(ctx, "Stored record.");
                    }
                    messageProcessor.submit(new MessageHandlerTask(ctx));
                    if (MessageLogger.isDebugEnabled()) {
                        MessageLogger.debug(ctx, "Submitted context.");
                    }
                }
            });
        } catch (IOException ex) {
            // A listing failure is only logged; files already handled in this run stay submitted.
            LOG.error("Failed to list files, directory: {}", directory.toString(), ex);
        }
    }

    @Override
    public String toString() {
        // Shows the class name and the watched directory only.
        return new StringBuilder(getClass().getName())
                .append("{ ")
                .append(directory)
                .append(" }")
                .toString();
    }
}
