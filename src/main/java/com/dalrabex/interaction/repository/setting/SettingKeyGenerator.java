package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.UUIDGenerator;

/**
 * Keeps the key a SettingBean is saved with and makes a UUID only for a bean saved without one.
 */
public class SettingKeyGenerator extends UUIDGenerator {
  @Override
  public Serializable generate(SessionImplementor session, Object object) {
    String key = ((SettingBean) object).getKey();
    return key != null ? key : super.generate(session, object);
  }
}
