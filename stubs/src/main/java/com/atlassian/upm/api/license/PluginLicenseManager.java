// Stand-in for the Jira host API (see README).
package com.atlassian.upm.api.license;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
    String getPluginKey();
}
