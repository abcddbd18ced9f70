/*
 * Reports the plugin's license state from the plugin license manager. The license is fetched again
 * on every query rather than cached. isValid builds on isSet, so both answers use a freshly
 * fetched license.
 */
package com.solletia.pokerng.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AtlassianLicense implements License {
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Each refresh overwrites this field, and it is null when no license is installed.
     */
    private PluginLicense license;

    @Autowired
    public AtlassianLicense(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    private void refresh() {
        license = pluginLicenseManager.getLicense().getOrElse((PluginLicense) null);
    }

    @Override
    public boolean isSet() {
        refresh();
        return license != null;
    }

    @Override
    public boolean isValid() {
        // isSet runs first and refreshes the field, so license is non-null whenever
        // license.isValid() is reached.
        return isSet() && license.isValid();
    }
}
