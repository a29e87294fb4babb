package com.dalrabex.interaction.repository.setting;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class SettingBean implements Serializable {
  /**
   * The id is generated as a UUID string when saving without a key, and a set key is kept as the
   * identifier.
   */
  @Id
  @GenericGenerator(name = "uuid-string", strategy = "com.dalrabex.interaction.repository.setting.SettingKeyGenerator")
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "uuid-string")
  @Column(name = "K", nullable = false, length = 1024)
  private String key;
  @Column(name = "C", nullable = false, length = 1024)
  private String clazz;
  /**
   * Values up to four mebibytes, 4 * 1024 * 1024 = 4194304 characters.
   */
  @Column(name = "V", nullable = false, length = 4 * 1024 * 1024)
  private String settings;
  @Column(name = "D", nullable = false)
  private boolean deleted = false;
  /**
   * The flag is never rewritten by an update, so it only takes effect on insert, and there is no
   * setter.
   */
  @Column(name = "P", nullable = false, updatable = false)
  private boolean persistent = false;
  /**
   * Nullable column, while the field is a primitive long that defaults to zero.
   */
  @Column(name = "M")
  private long modified;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getClazz() {
    return clazz;
  }

  public void setClazz(String clazz) {
    this.clazz = clazz;
  }

  public String getSettings() {
    return settings;
  }

  public void setSettings(String settings) {
    this.settings = settings;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public long getModified() {
    return modified;
  }

  public void setModified( long modified) {
    this.modified = modified;
  }

  @Override
  public String toString() {
    return String.format("{ clazz: '%s', key: '%s' }", clazz, key);
  }
}
