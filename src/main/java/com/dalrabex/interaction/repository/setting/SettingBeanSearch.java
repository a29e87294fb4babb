/*
 * Carries the filter values and paging numbers for a SettingBean search as plain mutable
 * properties. Every field is a String or a nullable Integer, so a caller can leave any condition,
 * the page or the size unset, and the class checks none of them.
 */
package com.dalrabex.interaction.repository.setting;

/**
 * Search conditions and page of SettingBean.
 */
public class SettingBeanSearch {
    private String clazz;
    private String key;
    private String settings;
    private Integer page;
    private Integer size;

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
