/*
 * Polls a remote FTP or FTPS folder on each scheduled run and turns every claimed file into an AS3
 * message handed to the engine's processor. execute checks the AS license option, resolves the
 * context initializer and its executor, then opens, logs in and configures a new connection for
 * this run alone, and walks the pickup listing until the per-run cap or processor overload stops
 * it. Each file is claimed by renaming it into the temporary folder, then process parses it,
 * uploads an MDN through a temporary name into the MDN folder, stores a record, submits the
 * context and finally deletes the claimed copy through deleteFile's retries. The connection is
 * logged out and closed at the end of every run.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.dalrabex.engine.core.MessageContent;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.MessageHandlerTask;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.protocol.as3.AS3MDNBuilder;
import com.dalrabex.engine.protocol.as3.AS3MessageParser;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS3Consumer extends ScheduledTask {
    private static final Logger LOG = LoggerFactory.getLogger(AS3Consumer.class);
    /**
     * Bean id given to EngineService.initializer; when it resolves to nothing, execute logs and
     * returns before any connection is made.
     */
    private String contextInitializer;
    /**
     * Remote folder that is listed for incoming files; files leave it by a rename into the
     * temporary folder before they are read.
     */
    private String pickup;
    /**
     * Remote folder holding both claimed incoming files and MDNs still being uploaded; names there
     * are prefixed with Environment.ENGINE_NAME and a dash.
     */
    private String temporary;
    /**
     * Remote folder that an MDN is renamed into only after its upload to the temporary folder
     * succeeded.
     */
    private String mdn;
    private String host;
    private int port;
    /**
     * Chooses the client kind in createFTPClient: 0 plain, 1 explicit TLS, 2 implicit TLS; any
     * other value gives a plain client.
     */
    private int protocol;
    private String username;
    private String password;
    /**
     * Cap on files attempted per run; a value of zero or below makes the loop break before the
     * first file.
     */
    private int maxMessagesPerInterval;
    /**
     * Parser and MDN builder are created once and reused by every run and every file.
     */
    private final AS3MessageParser messageParser = new AS3MessageParser();
    private final AS3MDNBuilder mdnBuilder = new AS3MDNBuilder();


    public String getContextInitializer() {
        return contextInitializer;
    }

    public void setContextInitializer(String contextInitializer) {
        this.contextInitializer = contextInitializer;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getTemporary() {
        return temporary;
    }

    public void setTemporary(String temporary) {
        this.temporary = temporary;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getMaxMessagesPerInterval() {
        return maxMessagesPerInterval;
    }

    public void setMaxMessagesPerInterval(int maxMessagesPerInterval) {
        this.maxMessagesPerInterval = maxMessagesPerInterval;
    }

    @Override
    public void execute() throws EngineError {
        ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE.option(ProtocolLicenseOption.class);
        if (protocolLicenseOption == null) {
            // A missing or disabled license throws, whereas a missing initializer or executor
            // below only logs and returns.
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
        }
        if (!protocolLicenseOption.isAsEnabled()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol AS] is disabled.");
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

        // Check messageProcessor isOverload
        if (messageProcessor.isOverload()) {
            // Returns before connecting, so an overloaded executor costs no FTP session in this
            // run.
            return;
        }

        FTPClient client = createFTPClient();
        if (client instanceof FTPSClient) {
            // The server's certificate must chain to one the JVM trusts (no trust manager of its
            // own) and name the host connected to.
            ((FTPSClient) client).setTrustManager(null);
            ((FTPSClient) client).setEndpointCheckingEnabled(true);
        }
        // Data-connection timeout of 10 seconds, given in milliseconds.
        client.setDataTimeout(10 * 1000);
        try {
            if (LOG.isDebugEnabled()) {
                // Each character of the password is replaced for logging, so a six-character
                // password appears as six asterisks.
                LOG.debug("Connecting to FTPServer, {}@{}:{}, password: {}", username, host, port, password.replaceAll(".", "*"));
            }
            if (!client.isConnected()) {
                client.connect(host, port);
            }
            if (!client.login(username, password)) {
                LOG.error("Failed to login to FTPServer, {}@{}:{}", username, host, port);
                // This error is caught by the outer catch below, which marks the inbound status as
                // -1 and rethrows it wrapped in a new EngineError.
                throw new EngineError(EngineErrorCode.M_AS_FTPClient, "Failed to login with username {" + username + "}.");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Log in FTP Server, {}@{}:{}, password: {}", username, host, port, password.replaceAll(".", "*"));
            }
            if (client instanceof FTPSClient) {
                // Listings and transfers are protected as well, not only the commands.
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // Passive mode, buffer, encoding and binary type are set after login and before any
            // listing or transfer.
            client.enterLocalPassiveMode();
            client.setBufferSize(4096);
            client.setControlEncoding("UTF-8");
            // Binary mode keeps message bytes unchanged in transfer; if the server refuses it the
            // run fails as a whole.
            if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw new EngineError(EngineErrorCode.M_AS_FTPClient, "Failed to change FileType to Binary.");
            }

            //过滤文件类型，只列出文件
            FTPFile[] files = client.listFiles(pickup, FTPFile::isFile);
            if (LOG.isDebugEnabled()) {
                LOG.debug("LIST file(found {}) in FTP Server, {}@{}:{}, password: {}", files.length, username, host, port, password.replaceAll(".", "*"));
            }
            if (files != null) {
                AtomicInteger consumed = new AtomicInteger(0);
                for (FTPFile file : files) {
                    // The cap is checked before the overload check and before counting; with a cap
                    // of 3 and 5 files, files 1 to 3 are attempted and the loop breaks on the
                    // fourth.
                    if (consumed.get() >= maxMessagesPerInterval) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Consumed ({}) files, maxMessagesPerInterval: ({})", consumed.get(), maxMessagesPerInterval);
                        }
                        break;
                    }
                    // Check messageProcessor isOverload
                    if (messageProcessor.isOverload()) {
                        break;
                    }
                    // A file counts toward the cap even when its rename fails or its processing
                    // throws.
                    consumed.incrementAndGet();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Process file({}) on FTP Server, {}@{}:{}, password: {}", file.getName(), username, host, port, password.replaceAll(".", "*"));
                    }
                    try {
                        // A pickup file "a.as3" becomes temporary + "/" + engine name + "-a.as3",
                        // so the claimed copy's name is known from the listing alone.
                        String tmpName = temporary + "/" + Environment.ENGINE_NAME + "-" + file.getName();
                        //Delete the obstacle file.
                        while (true) {
                            FTPFile tmpFile = client.mlistFile(tmpName);
                            if (tmpFile == null) {
                                break;
                            }
                            LOG.warn("There is another file in temporary folder, file: {}", tmpName);
                            process(client, initializer, file, tmpName, messageProcessor);
                        }
                        // The rename is what claims the file; when it fails the file stays in the
                        // pickup folder and is listed again on a later run.
                        if (client.rename(pickup + "/" + file.getName(), tmpName)) {
                            process(client, initializer, file, tmpName, messageProcessor);
                        } else {
                            LOG.error("Failed to rename file[{}] to temporary folder file[{}], REPLY[{}]", file.getName(), tmpName, client.getReplyString());

                        }
                    } catch (Exception ex) {
                        // Failures of a single file are logged here and the loop goes on with the
                        // next file, so one bad file does not end the run.
                        if (ex instanceof EngineError) {
                            LOG.warn("Failed to retrieve message from remote ftp server({}@{}:{}), {}", username, host, port, ((EngineError) ex).code().toString(), ex);
                        }
                        LOG.warn("Failed to retrieve message from remote ftp server({}@{}:{})", username, host, port, ex);
                    }
                }
            }
            // Status 1 is set once the listing has been walked, even if single files failed inside
            // the loop.
            ServerStatusMaintainer.updateServerStatus("inbound_protocol", 1);
        } catch (Exception ex) {
            ServerStatusMaintainer.updateServerStatus("inbound_protocol", -1);
            throw new EngineError(EngineErrorCode.M_AS_FTPClient, "Failed to retrieve files from Remote FTP Server( " + host + " )", ex);
        } finally {
            // Logout and disconnect run on success and failure alike; their IOExceptions are only
            // logged, so they cannot replace the error being thrown from the catch above.
            try {
                if (!client.logout()) {
                    LOG.error("Failed to logout, REPLY[{}]", client.getReplyString());
                }
            } catch (IOException ex) {
                LOG.warn("Failed to logout from remote FTPServer {}@{}:{}", username, host, port, ex);
            }
            try {
                client.disconnect();
            } catch (IOException ex) {
                LOG.warn("Failed to disconnect from remote FTPServer {}@{}:{}", username, host, ex);
            }
        }
    }

    @Override
    public String toString() {
        // Built from user, host, port, pickup and MDN folders; the password is left out.
        return new StringBuilder(getClass().getName())
                .append(", { AS3/FTP: ").append(username).append("@").append(host).append(":").append(port).append("/").append(pickup)
                .append("&").append(mdn).append("}").toString();
    }


    /**
     * Values accepted for protocol in createFTPClient.
     */
    private static final int PlainText = 0;
    private static final int SSLExplicit = 1;
    private static final int SSLImplicit = 2;

    /**
     * FTPSClient(true) negotiates TLS as soon as the connection opens (implicit), while the
     * no-argument FTPSClient starts plain and upgrades with AUTH (explicit).
     */
    private FTPClient createFTPClient() {
        switch (protocol) {
            case PlainText:
                return new FTPClient();
            case SSLExplicit:
                return new FTPSClient();
            case SSLImplicit:
                return new FTPSClient(true);
            default:
                return new FTPClient();
        }
    }

    /**
     * Makes up to 10 attempts to delete the file. If all of them fail, it raises an error, so a
     * leftover that stays is not taken again in the same run.
     */
    private void deleteFile(FTPClient client, String tmpName) throws EngineError {
        // A false reply and an IOException each count as one failed attempt; the attempts follow
        // each other with no delay.
        for (int i = 0; i < 10; i++) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Try to delete remote file. time: " + i);
            }
            try {
                if (client.deleteFile(tmpName)) {
                    return;
                }
            } catch (IOException e) {
                LOG.warn("Failed to delete temporary file. file: (" + tmpName + "), host: (" + host + "), port: (" + port + "), user: (" + username + "), retry: (" + i + ")", e);
            }
        }
        throw new EngineError(EngineErrorCode.M_AS_FTPClient, "Failed to delete temporary file (" + tmpName + "), REPLY[" + client.getReplyString() + "]");
    }

    /**
     * Steps run in this order: stream and parse the file, finish the transfer, upload the MDN,
     * store a record, submit the context, then delete the remote file. An EngineError from parsing
     * or an IOException leaves the remote file in place.
     */
    private void process(FTPClient client, MessageHandlerContextInitializer initializer, FTPFile file, String remoteFile, MessageHandlerExecutor messageProcessor) throws EngineError, IOException {
        MessageHandlerContext ctx = initializer.newContext();
        try (InputStream fis = client.retrieveFileStream(remoteFile)) {
            // File name, modification time and size are put into the headers before parsing, so
            // they are there while the parser reads the stream.
            ctx.headers().put(DxpConstant.H_AS_FileName, file.getName());
            ctx.headers().put(DxpConstant.H_FileModifiedTime, file.getTimestamp().getTimeInMillis());
            ctx.headers().put(DxpConstant.H_FileSize, file.getSize());
            messageParser.parse(ctx, fis);
        } catch (EngineError ex) {
            // The reply to a started transfer is still read, so later commands get their own.
            if (FTPReply.isPositivePreliminary(client.getReplyCode())) {
                client.completePendingCommand();
            }
            throw ex;
        }
        // After the retrieve stream is closed, the transfer's final reply must be read before the
        // next command; when it is not positive the MDN is skipped, but the record is still
        // stored, the context submitted and the file deleted.
        if (client.completePendingCommand()) {
            MessageContent content = mdnBuilder.build(ctx);
            try {
                // MDN names come from the context id, not the incoming file name, so two MDNs only
                // share a name if two contexts share an id.
                String tmpMDN = temporary + "/" + Environment.ENGINE_NAME + "-" + ctx.id();
                String mdnFile = mdn + "/" + Environment.ENGINE_NAME + "-" + ctx.id();
                boolean sentMDN = false;
                // The mark lets each retry reset and read the MDN content again from its start.
                content.mark();
                // Up to 10 attempts stop at the first one that both stores and renames; if all of
                // them fail only warnings are logged and processing of the message goes on.
                for (int i = 0; i < 10 && !sentMDN; i++) {
                    content.reset();
                    if (MessageLogger.isDebugEnabled()) {
                        MessageLogger.debug(ctx, "Sending MDN, temporary file: " + tmpMDN + ", mdn file: " + mdnFile);
                    }
                    try (InputStream mis = content.getInputStream()) {
                        if (client.storeFile(tmpMDN, mis)) {
                            // Uploading under a temporary name and renaming afterwards means a
                            // file shows up in the MDN folder only once its upload has finished.
                            if (client.rename(tmpMDN, mdnFile)) {
                                if (MessageLogger.isDebugEnabled()) {
                                    MessageLogger.debug(ctx, "Sent MDN, temporary file: " + tmpMDN + ", mdn file: " + mdnFile);
                                }
                                sentMDN = true;
                            } else {
                                MessageLogger.warn(ctx, "Failed to rename[" + tmpMDN + "] to [" + mdnFile + "], REPLY[" + client.getReplyString() + "]");
                            }
                        } else {
                            MessageLogger.warn(ctx, "Failed to storeFile[" + tmpMDN + "], REPLY[" + client.getReplyString() + "]");
                        }
                    } catch (IOException ex) {
                        MessageLogger.warn(ctx, "Failed to send MDN.", new EngineError(EngineErrorCode.M_AS_NetworkConnection, "Failed to send MDN", ex));
                    }
                }
            } finally {
                // The MDN content is released whether or not it was sent.
                content.release();
            }
        }
        MessageRecordStore.DEFAULT.store(ctx, "AS3Consumer(" + username + "@" + host + ":" + port + ")");
        messageProcessor.submit(new MessageHandlerTask(ctx));
        // Deletion comes after submission, so if deleteFile throws, the message has already been
        // handed to the processor while its remote copy remains in the temporary folder.
        deleteFile(client, remoteFile);
    }
}
