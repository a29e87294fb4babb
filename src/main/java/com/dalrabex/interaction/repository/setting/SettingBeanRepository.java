/*
 * Repository for SettingBean with JPA paging and Specification queries, plus a bulk delete of
 * every row whose persistent flag is false.
 */
package com.dalrabex.interaction.repository.setting;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface SettingBeanRepository extends JpaRepository<SettingBean, String>, JpaSpecificationExecutor<SettingBean> {
  /**
   * The bulk delete skips the persistence context, so SettingBean objects already loaded are not
   * updated.
   */
  @Transactional
  @Modifying
  @Query("DELETE FROM SettingBean SB WHERE SB.persistent = false")
  void deleteNonPersistentSetting();
}
