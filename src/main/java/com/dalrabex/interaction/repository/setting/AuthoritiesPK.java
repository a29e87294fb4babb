/*
 * Serves as an embedded composite key of two strings. It is compared by value, so JPA and
 * hash-based collections treat two keys with the same username and authority as the same key.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Key of an authorities row: one authority of one user.
 */
@Embeddable
public class AuthoritiesPK implements Serializable {
    private String username;
    private String authority;

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; an instance of a subclass
        // with equal fields also counts as equal.
        if (!(obj instanceof AuthoritiesPK)) {
            return false;
        }
        AuthoritiesPK other = (AuthoritiesPK) obj;
        return Objects.equals(username, other.username) && Objects.equals(authority, other.authority);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys always share a hash;
        // Objects.hash accepts null fields.
        return Objects.hash(username, authority);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }
}
