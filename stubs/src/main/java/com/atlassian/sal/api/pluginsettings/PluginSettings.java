// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.pluginsettings;
public interface PluginSettings {
    Object get(String key);
    Object put(String key, Object value);
}
