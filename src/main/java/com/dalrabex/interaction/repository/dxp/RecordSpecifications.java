/*
 * Turns a RecordSearch filter into a JPA criteria predicate that is passed to RecordRepository's
 * specification queries.
 */
package com.dalrabex.interaction.repository.dxp;

import javax.persistence.criteria.Predicate;

import org.springframework.data.jpa.domain.Specification;

public class RecordSpecifications {

    /**
     * 根据RecordSearch查询条件生成JpaSpecificationExecutor的lambda表达式
     */
    public static Specification<Record> queryRecord(RecordSearch bean) {
        // Starts from cb.and() with no arguments, which is always true. A null bean, or a bean
        // with every field unset, therefore matches all records, and each set field narrows the
        // result with one more AND.
        return (root, query, cb) -> {
            Predicate where = cb.and();
            if (bean != null) {
                // Text fields match as substrings: sender "ab" becomes LIKE "%ab%".
                if (bean.getSender() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.sender), "%" + bean.getSender() + "%"));
                }
                if (bean.getReceiver() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.receivers), "%" + bean.getReceiver() + "%"));
                }
                if (bean.getBizKey() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.bizkey), "%" + bean.getBizKey() + "%"));
                }
                // A negative direction or status counts as "no filter", so -1 matches every value.
                if (bean.getDirection() != null && bean.getDirection() >= 0) {
                    where = cb.and(where, cb.equal(root.get(Record_.direction), bean.getDirection()));
                }
                if (bean.getStatus() != null && bean.getStatus() >= 0) {
                    where = cb.and(where, cb.equal(root.get(Record_.status), bean.getStatus()));
                }
                // from and to are both inclusive bounds on timestamp.
                if (bean.getFrom() != null) {
                    where = cb.and(where, cb.greaterThanOrEqualTo(root.get(Record_.timestamp), bean.getFrom()));
                }
                if (bean.getTo() != null) {
                    where = cb.and(where, cb.lessThanOrEqualTo(root.get(Record_.timestamp), bean.getTo()));
                }
                // An id matches a record whose own id or whose originalId equals it exactly.
                if (bean.getId() != null) {
                    where = cb.and(where,
                            cb.or(cb.equal(root.get(Record_.id), bean.getId()), cb.equal(root.get(Record_.originalId), bean.getId())));
                }
                if (bean.getCopMsgId() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.copMsgId), "%" + bean.getCopMsgId() + "%"));
                }
                if (bean.getMsgtype() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.msgtype), "%" + bean.getMsgtype() + "%"));
                }
                if (bean.getMsg() != null) {
                    where = cb.and(where, cb.like(root.get(Record_.msg), "%" + bean.getMsg() + "%"));
                }
            }
            return where;
        };
    }

}
