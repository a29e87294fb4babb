/*
 * JPA entity for one row of the RescheduleRecord table. The String id is the primary key, and the
 * columns carry a next execution time, a retry count, an update time, a backup file path, a
 * new-record flag and an initializer name.
 */
package com.dalrabex.interaction.repository.dxp;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class RescheduleRecord implements Serializable {

    /**
     * Column names are short codes, so queries written in SQL rather than JPQL must use these
     * names.
     */
    @Id
    @Column(name = "I")
    private String id;
    @Column(name = "NET")
    private long nextExecuteTime;
    @Column(name = "R")
    private long retry;
    @Column(name = "UT")
    private long updateTime;
    /**
     * Required, and at most 2048 characters, when the schema is generated from this mapping.
     */
    @Column(name = "BF", nullable = false, length = 2048)
    private String backupFile;
    @Column(name = "NR")
    private boolean newRecord;
    @Column(name = "RCI")
    private String rescheduleContextInitializer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getNextExecuteTime() {
        return nextExecuteTime;
    }

    public void setNextExecuteTime(long nextExecuteTime) {
        this.nextExecuteTime = nextExecuteTime;
    }

    public long getRetry() {
        return retry;
    }

    public void setRetry(long retry) {
        this.retry = retry;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

    public boolean isNewRecord() {
        return newRecord;
    }

    public void setNewRecord(boolean newRecord) {
        this.newRecord = newRecord;
    }

    public String getRescheduleContextInitializer() {
        return rescheduleContextInitializer;
    }

    public void setRescheduleContextInitializer(String rescheduleContextInitializer) {
        this.rescheduleContextInitializer = rescheduleContextInitializer;
    }

}
