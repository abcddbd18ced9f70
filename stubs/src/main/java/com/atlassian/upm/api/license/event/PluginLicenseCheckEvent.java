// Stand-in for the Jira host API (see README).
package com.atlassian.upm.api.license.event;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
/**
 * Event carrying an optional license, returned as given.
 */
public class PluginLicenseCheckEvent {
    private final Option<PluginLicense> license;
    public PluginLicenseCheckEvent(Option<PluginLicense> license) {
        this.license = license;
    }
    public Option<PluginLicense> getLicense() {
        return license;
    }
}
