// Stand-in for the Jira host API (see README).
package com.atlassian.upm.api.license;
public interface PluginLicenseEventRegistry {
    void register(Object listener);
    void unregister(Object listener);
}
