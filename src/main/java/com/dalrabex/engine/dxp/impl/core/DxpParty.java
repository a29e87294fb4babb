/*
 * Holds the settings for exchanging files with a remote party as a ConfigurationBean. These are
 * the two party ids, flags for sending IC cards and for signing and verifying files, and the
 * interval and retry count. It is a plain bean: each field has a getter and setter and nothing
 * else.
 */
package com.dalrabex.engine.dxp.impl.core;

import com.dalrabex.engine.core.ConfigurationBean;

public class DxpParty implements ConfigurationBean {
    /**
     * The value in the existing comment matches DxpConstant.B_DxpParty, which holds the same
     * string.
     */
    private String remotePartyId;   // dxpsystem
    private String localPartyId;
    private boolean sendIcCard;     // send All IC Card to remote party.
    private boolean signFile;       // sign all file transfering to remote party
    private boolean verifyFile;     // verify all file from remote party
    /**
     * No range check is made here; zero or negative values are stored as given, and the unit is
     * not fixed by this class.
     */
    private int interval;           // sleep time between synchronizations
    private int retry;              // retry times while sync not success.

    public String getRemotePartyId() {
        return remotePartyId;
    }

    public void setRemotePartyId(String remotePartyId) {
        this.remotePartyId = remotePartyId;
    }

    public String getLocalPartyId() {
        return localPartyId;
    }

    public void setLocalPartyId(String localPartyId) {
        this.localPartyId = localPartyId;
    }

    public boolean isSendIcCard() {
        return sendIcCard;
    }

    public void setSendIcCard(boolean sendIcCard) {
        this.sendIcCard = sendIcCard;
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    public boolean isVerifyFile() {
        return verifyFile;
    }

    public void setVerifyFile(boolean verifyFile) {
        this.verifyFile = verifyFile;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
}
