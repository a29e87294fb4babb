/*
 * JPA static metamodel for SettingBean; the provider fills these fields at startup so
 * SettingBeanSpecifications can build type-checked Criteria paths.
 */
package com.dalrabex.interaction.repository.setting;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SettingBean.class)
public class SettingBean_ {
  /**
   * Each field name must match a SettingBean field.
   */
  public static volatile SingularAttribute<SettingBean, String> key;
  public static volatile SingularAttribute<SettingBean, String> clazz;
  public static volatile SingularAttribute<SettingBean, String> settings;
  public static volatile SingularAttribute<SettingBean, Boolean> deleted;
  public static volatile SingularAttribute<SettingBean, Boolean> persistent;
  public static volatile SingularAttribute<SettingBean, Long > modified;
}
