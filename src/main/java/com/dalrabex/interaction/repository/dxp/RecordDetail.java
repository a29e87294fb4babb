/*
 * Maps each status change of a message to its own JPA row. Since id is not the key, one message id
 * can appear in many rows while the provider-generated rdid stays unique. The data columns match
 * Record's, with module added. status holds the detail codes that Record.translateStatus turns
 * into a Record status. The class holds no logic, only mutable properties.
 */
package com.dalrabex.interaction.repository.dxp;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One status change of a message, written by MessageRecordMover; rdid is its own generated id, id the message context id.
 */
@Entity
public class RecordDetail implements Serializable {
    /**
     * AUTO lets the persistence provider choose the generation strategy. Because rdid is a Long,
     * it is null on a new object until the provider assigns it on persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long rdid;
    /**
     * Not a key here, so repeated values are allowed; all rows of one message can share it.
     */
    private String id;
    private String copMsgId;
    /**
     * Holds a detail code from 0 to 5, as listed on Record.translateStatus; the setter does not
     * check the range.
     */
    private int status;
    private int direction;
    private String sender;
    @Column(length = 4096)
    private String receivers;
    @Column(length = 4096)
    private String bizkey;
    private String msgtype;
    /**
     * Each row can carry a full message body of up to 1048576 characters, so every status change
     * that stores one adds that much to the table.
     */
    @Column(length = 1024 * 1024)
    private String msg;
    private long timestamp;
    private long fileModifiedTime;
    private String originalId;
    @Column(length = 2048)
    private String fileName;
    /**
     * Kept as an encoding name string; nothing here checks that it names a valid charset.
     */
    private String encoding;
    private long fileSize;
    @Column(length = 2048)
    private String backupFile;
    private String rescheduleContextInitializer;
    /**
     * Only this entity has module; it is a plain string with no fixed set of values here.
     */
    private String module;

    public Long getRdid() {
        return rdid;
    }

    public void setRdid(Long rdid) {
        this.rdid = rdid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCopMsgId() {
        return copMsgId;
    }

    public void setCopMsgId(String copMsgId) {
        this.copMsgId = copMsgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getBizkey() {
        return bizkey;
    }

    public void setBizkey(String bizkey) {
        this.bizkey = bizkey;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getFileModifiedTime() {
        return fileModifiedTime;
    }

    public void setFileModifiedTime(long fileModifiedTime) {
        this.fileModifiedTime = fileModifiedTime;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

    public String getRescheduleContextInitializer() {
        return rescheduleContextInitializer;
    }

    public void setRescheduleContextInitializer(String rescheduleContextInitializer) {
        this.rescheduleContextInitializer = rescheduleContextInitializer;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
