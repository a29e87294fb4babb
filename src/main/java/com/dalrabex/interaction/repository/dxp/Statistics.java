/*
 * JPA entity holding one row of message counters per timestamp key: inbound and outbound counts,
 * each split into succeeded and failed.
 */
package com.dalrabex.interaction.repository.dxp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Statistics {

    /**
     * The timestamp is the primary key, so saving a second Statistics with the same timestamp
     * replaces that row rather than adding a new one.
     */
    @Id
    @Column(name = "TS")
    private long timestamp = 0L;
    /**
     * All counters start at 0, so a freshly built row can be incremented and saved without null
     * checks.
     */
    @Column(name = "ISC")
    private long inboundSucceed = 0L;
    @Column(name = "OSC")
    private long outboundSucceed = 0L;
    @Column(name = "IFC")
    private long inboundFailed = 0L;
    @Column(name = "OFC")
    private long outboundFailed = 0L;

    public Statistics() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getInboundSucceed() {
        return inboundSucceed;
    }

    public void setInboundSucceed(long inboundSucceed) {
        this.inboundSucceed = inboundSucceed;
    }

    public long getOutboundSucceed() {
        return outboundSucceed;
    }

    public void setOutboundSucceed(long outboundSucceed) {
        this.outboundSucceed = outboundSucceed;
    }

    public long getInboundFailed() {
        return inboundFailed;
    }

    public void setInboundFailed(long inboundFailed) {
        this.inboundFailed = inboundFailed;
    }

    public long getOutboundFailed() {
        return outboundFailed;
    }

    public void setOutboundFailed(long outboundFailed) {
        this.outboundFailed = outboundFailed;
    }

}
