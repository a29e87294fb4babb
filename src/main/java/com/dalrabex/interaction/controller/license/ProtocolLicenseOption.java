/*
 * Holds the four protocol switches of a parsed license as plain boolean fields. LicenseValidatorV2
 * fills as, mq, rm and fs from license flags 1 to 4 in that order and stores the object under
 * ProtocolLicenseOption.class. Each field stays false until its setter is called.
 */
package com.dalrabex.interaction.controller.license;

public class ProtocolLicenseOption implements LicenseOption
{
    private boolean asEnabled;
    private boolean mqEnabled;
    private boolean rmEnabled;
    private boolean fsEnabled;

    public boolean isAsEnabled()
    {
        return asEnabled;
    }

    public void setAsEnabled(boolean asEnabled)
    {
        this.asEnabled = asEnabled;
    }

    public boolean isMqEnabled()
    {
        return mqEnabled;
    }

    public void setMqEnabled(boolean mqEnabled)
    {
        this.mqEnabled = mqEnabled;
    }

    public boolean isRmEnabled()
    {
        return rmEnabled;
    }

    public void setRmEnabled(boolean rmEnabled)
    {
        this.rmEnabled = rmEnabled;
    }

    public boolean isFsEnabled()
    {
        return fsEnabled;
    }

    public void setFsEnabled(boolean fsEnabled)
    {
        this.fsEnabled = fsEnabled;
    }
}
