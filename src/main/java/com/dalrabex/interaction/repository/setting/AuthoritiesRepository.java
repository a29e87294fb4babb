/*
 * Spring Data repository for Authorities keyed by AuthoritiesPK, adding a JPQL lookup of every row
 * whose embedded key holds a given username.
 */
package com.dalrabex.interaction.repository.setting;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface AuthoritiesRepository extends CrudRepository<Authorities, AuthoritiesPK> {
	/**
	 * Returns an empty list when no row matches.
	 */
	@Query("SELECT a FROM Authorities a WHERE a.authorities.username = :username")
	List<Authorities> findByUsername(@Param("username") String username);
}
