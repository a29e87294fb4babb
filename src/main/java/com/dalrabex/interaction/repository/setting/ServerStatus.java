/*
 * Maps the status of one server part to a JPA row keyed by its name, so each name has at most one
 * row, and a new value replaces the old one in that row.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Status of one server part (process_server, inbound_protocol, outbound_protocol); a negative status is red.
 */
@Entity
public class ServerStatus implements Serializable {
    @Id
    private String name;
    /**
     * Any int is accepted; by the class comment -1 shows as red and 0 does not.
     */
    private int status;
    /**
     * A plain long that reads 0 until set; no unit is fixed here.
     */
    private long updatetime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }
}
