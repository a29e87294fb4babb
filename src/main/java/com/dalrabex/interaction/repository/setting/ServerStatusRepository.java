/*
 * Plain CRUD repository for ServerStatus entities keyed by String.
 */
package com.dalrabex.interaction.repository.setting;

import org.springframework.data.repository.CrudRepository;

public interface ServerStatusRepository extends CrudRepository<ServerStatus, String> {

}
