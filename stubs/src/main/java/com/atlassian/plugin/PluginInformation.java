// Stand-in for the Jira host API (see README).
package com.atlassian.plugin;
public class PluginInformation {
    private final String version;
    public PluginInformation(String version) {
        this.version = version;
    }
    public String getVersion() {
        return version;
    }
}
