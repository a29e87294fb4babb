/*
 * JPA entity for a login account, keyed by username and holding the password and an enabled flag.
 * The authorities list is @Transient, so JPA neither loads nor saves it, and a caller has to fill
 * it from the separate authorities table.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * A login account in the users table that Spring Security reads; authorities are kept in their own table.
 */
@Entity
public class Users implements Serializable {
    @Id
    private String username;
    private String password;
    private boolean enabled;
    @Transient
    private List<String> authorities;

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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }
}
