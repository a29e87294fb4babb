/*
 * Maps one named event to a JPA row keyed by name, with code, message, a read flag and a timestamp
 * as mutable properties.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An event shown to the user, keyed by its name; publishing one under the same name replaces it.
 */
@Entity
public class Events implements Serializable {
    /**
     * The name is not generated, so it has to be set before the entity is saved.
     */
    @Id
    private String name;
    private String code;
    private String message;
    /**
     * Reads false until set, so a new event counts as unread until setRead(true) is called.
     */
    private boolean read;
    private long timestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
