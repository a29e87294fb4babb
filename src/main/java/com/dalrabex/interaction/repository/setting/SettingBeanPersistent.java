package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.OneToOne;

/**
 * Uses SettingBean as its id class, so the key comes from the linked bean.
 */
@Entity
@IdClass(SettingBean.class)
public class SettingBeanPersistent implements Serializable {
  @OneToOne
  @Id
  private SettingBean bean;

  public SettingBean getBean() {
    return bean;
  }

  public void setBean(SettingBean bean) {
    this.bean = bean;
  }
}
