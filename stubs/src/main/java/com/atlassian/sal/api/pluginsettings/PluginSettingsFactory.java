// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.pluginsettings;
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
