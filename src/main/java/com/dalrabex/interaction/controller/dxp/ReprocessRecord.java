/*
 * An item of a reprocess request and of its response. The caller sends ids, and the controller
 * writes back a status that is one of the two constants. Equality and hashing use the id alone, so
 * a new instance that holds only an id can find the matching item in a list.
 */
package com.dalrabex.interaction.controller.dxp;

public class ReprocessRecord {
    public static final int Status_Processed = 1;
    public static final int Status_Fatal = 2;

    private String copMsgId;
    private String id;
    /**
     * Stays 0 until set; the controller gives every item one of the two constants before returning
     * it.
     */
    private int status;

    public ReprocessRecord() {
    }

    public ReprocessRecord(String id) {
        this.id = id;
    }

    public String getCopMsgId() {
        return copMsgId;
    }

    public void setCopMsgId(String copMsgId) {
        this.copMsgId = copMsgId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReprocessRecord) {
            ReprocessRecord other = (ReprocessRecord) obj;
            // Two null ids count as equal, a null and a non-null id do not, and copMsgId and
            // status are ignored.
            if (other.id == null && this.id == null)
                return true;

            if (other.id != null && this.id != null)
                return this.id.equals(other.id);

            return false;
        }

        return false;
    }

    /** By id only, as equals. */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
