/*
 * Holds the plugin switch of a parsed license; LicenseValidatorV2 sets attachmentEnabled from
 * license flag 5.
 */
package com.dalrabex.interaction.controller.license;

public class PluginsLicenseOption implements LicenseOption
{
    private boolean attachmentEnabled;

    public boolean isAttachmentEnabled()
    {
        return attachmentEnabled;
    }

    public void setAttachmentEnabled(boolean attachmentEnabled)
    {
        this.attachmentEnabled = attachmentEnabled;
    }
}
