/*
 * Repository for RecordDetail rows, with a lookup that returns all rows sharing one id in time
 * order and a bulk purge of old rows.
 */
package com.dalrabex.interaction.repository.dxp;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface RecordDetailRepository extends CrudRepository<RecordDetail, Long> {

    /**
     * Several rows can share an id, and they come back oldest first.
     */
    @Query("SELECT RD FROM RecordDetail RD WHERE RD.id = :id ORDER BY RD.timestamp ASC")
    public Iterable<RecordDetail> findById(@Param(value = "id") String id);

    @Transactional
    @Modifying
    @Query("DELETE FROM RecordDetail RD WHERE RD.timestamp < :timestamp")
    public void deleteByTimestamp(@Param(value = "timestamp") long timestamp);

}
