/*
 * JPA entity whose whole identity is one embedded composite key, AuthoritiesPK, with no other
 * columns.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

@Entity
public class Authorities implements Serializable {

    /**
     * JPQL reaches key fields through this name, as in a.authorities.username.
     */
    @EmbeddedId
    private AuthoritiesPK authorities;

    public AuthoritiesPK getAuthorities() {
        return authorities;
    }

    public void setAuthorities(AuthoritiesPK authorities) {
        this.authorities = authorities;
    }
}
