// Stand-in for the Jira host API (see README).
package com.atlassian.plugin;
public interface PluginAccessor {
    Plugin getPlugin(String key);
    Plugin getEnabledPlugin(String key);
}
