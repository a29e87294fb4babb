/*
 * Builds Criteria API predicates over SettingBean for SettingBeanRepository's Specification
 * methods, using the SettingBean_ metamodel for attribute paths.
 */
package com.dalrabex.interaction.repository.setting;

import javax.persistence.criteria.Predicate;

import org.springframework.data.jpa.domain.Specification;

public class SettingBeanSpecifications {
  public static Specification<SettingBean> queryBean(SettingBeanSearch bean) {
    return (root, query, cb) -> {
      // Deleted rows are excluded in every case, even when the search bean is null.
      Predicate where = cb.equal(root.get(SettingBean_.deleted), false);
      // Each non-null search field adds one AND term; null fields add nothing.
      if (bean != null) {
        if (bean.getClazz() != null) {
          where = cb.and(where, cb.equal(root.get(SettingBean_.clazz), bean.getClazz()));
        }
        if (bean.getKey() != null) {
          where = cb.and(where, cb.equal(root.get(SettingBean_.key), bean.getKey()));
        }
        // Substring match: 'abc' becomes '%abc%'.
        if (bean.getSettings() != null) {
          where = cb.and(where, cb.like(root.get(SettingBean_.settings), "%" + bean.getSettings() + "%"));
        }
      }
      return where;
    };
  }

  public static Specification<SettingBean> updatedBeans(Long modified) {
    return (root, query, cb) -> {
      // Inclusive bound: modified 100 matches rows stamped 100 and later; deleted rows are not
      // filtered here.
      return cb.greaterThanOrEqualTo(root.get(SettingBean_.modified), modified);
    };
  }
}
