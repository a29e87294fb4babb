/*
 * Read access to Statistics rows, with a query over a closed time range.
 */
package com.dalrabex.interaction.repository.dxp;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface StatisticsRepository extends CrudRepository<Statistics, Long> {

    /**
     * Both ends are inclusive: the range 100 to 200 returns rows at 100 and at 200.
     */
    @Query("SELECT S FROM Statistics S WHERE S.timestamp >= :fromTimestamp AND S.timestamp <= :toTimestamp")
    public Iterable<Statistics> findByPeriod(@Param(value = "fromTimestamp") long fromTimestamp, @Param(value = "toTimestamp") long toTimestamp);

}
