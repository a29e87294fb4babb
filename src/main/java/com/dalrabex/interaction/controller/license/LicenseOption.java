/*
 * Marker type for license options that LicenseValidator keys by class.
 */
package com.dalrabex.interaction.controller.license;

public interface LicenseOption {
}
