/*
 * Repository for Record rows keyed by a String id. It adds specification queries (see
 * RecordSpecifications), a read of rows older than a cutoff, and a bulk delete of those same rows.
 */
package com.dalrabex.interaction.repository.dxp;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface RecordRepository extends JpaRepository<Record, String>, JpaSpecificationExecutor<Record> {

    /**
     * Uses the same strict "older than" test as deleteByTimestamp, so both act on the same set of
     * rows for a given cutoff.
     */
    @Query("SELECT R FROM Record R WHERE R.timestamp < :timestamp")
    public Iterable<Record> findByTimestamp(@Param(value = "timestamp") long timestamp);

    @Transactional
    @Modifying
    @Query("DELETE FROM Record R WHERE R.timestamp < :timestamp")
    public void deleteByTimestamp(@Param(value = "timestamp") long timestamp);

}
