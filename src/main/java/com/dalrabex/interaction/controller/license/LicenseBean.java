/*
 * Stores license content as one mutable string property; like CertFile and PatchInformation, it is
 * a ConfigurationBean.
 */
package com.dalrabex.interaction.controller.license;

import com.dalrabex.engine.core.ConfigurationBean;

public class LicenseBean implements ConfigurationBean
{
    private String content;

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
