/*
 * Repository for Events keyed by String, adding a query for unread events and a bulk purge of read
 * ones.
 */
package com.dalrabex.interaction.repository.setting;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EventsRepository extends PagingAndSortingRepository<Events, String> {
  @Query("SELECT E FROM Events E WHERE E.read = false")
  Iterable<Events> findUnreadEvents();
  /**
   * Bulk delete bypasses the persistence context; only read rows strictly older go, so timestamp
   * 1000 keeps a read row stamped 1000.
   */
  @Transactional
  @Modifying
  @Query("DELETE FROM Events E WHERE E.read = true AND E.timestamp < :timestamp")
  void deleteReadEvents(@Param("timestamp") long timestamp);
}
