package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * Its id is the linked SettingBean, so the key comes from the linked bean.
 */
@Entity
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
