/*
 * Gives every subclass the four connection properties through getters and setters. A subclass such
 * as DxpDataSourceConfiguration then needs only its binding annotation to be filled.
 */
package com.dalrabex.interaction.repository;

/**
 * The connection properties of a database; each subclass binds its own prefix.
 */
public abstract class DataSourceConnection {
    /**
     * Each of the four properties stays null when its key is absent from the bound prefix.
     */
    private String driverClassName;
    private String url;
    private String username;
    /**
     * Stored exactly as bound, like the other three properties.
     */
    private String password;

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
