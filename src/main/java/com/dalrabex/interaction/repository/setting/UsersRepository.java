/*
 * Paging and sorting repository for Users entities keyed by String.
 */
package com.dalrabex.interaction.repository.setting;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface UsersRepository extends PagingAndSortingRepository<Users, String> {
}
