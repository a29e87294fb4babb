/*
 * Repository for RescheduleRecord. It finds rows that are due and deletes a row only while its
 * retry count is unchanged.
 */
package com.dalrabex.interaction.repository.dxp;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface RescheduleRecordRepository extends PagingAndSortingRepository<RescheduleRecord, String> {

    /**
     * Strictly earlier: with timestamp 5000, a row due at 4999 is returned and a row due at 5000
     * is not.
     */
    @Query("SELECT RR FROM RescheduleRecord RR WHERE RR.nextExecuteTime < :timestamp")
    public Iterable<RescheduleRecord> findExecutableRecords(@Param(value = "timestamp") long timestamp);

    /**
     * The delete takes effect only if the stored retry still equals the given value, so a row
     * whose retry has changed since it was read stays in place.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM RescheduleRecord RR WHERE RR.id = :id AND RR.retry = :retry")
    public void deleteRetry(@Param(value = "id") String id, @Param(value = "retry") long retry);

}
