/*
 * Holds the values of a license option as plain mutable properties, implementing LicenseOption,
 * with no checks of its own.
 */
package com.dalrabex.interaction.controller.license;

public class BasicLicenseOption implements LicenseOption
{
    /**
     * Reads false until set; this class only stores the flag beside hostname and performs no
     * hostname check itself.
     */
    private boolean checkHostname;
    /**
     * A long with no unit fixed or checked here; it reads 0 until set.
     */
    private long expireDate;
    private String hostname;
    private String os;
    private String version;

    public boolean isCheckHostname()
    {
        return checkHostname;
    }

    public void setCheckHostname(boolean checkHostname)
    {
        this.checkHostname = checkHostname;
    }

    public long getExpireDate()
    {
        return expireDate;
    }

    public void setExpireDate(long expireDate)
    {
        this.expireDate = expireDate;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public String getOs()
    {
        return os;
    }

    public void setOs(String os)
    {
        this.os = os;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
