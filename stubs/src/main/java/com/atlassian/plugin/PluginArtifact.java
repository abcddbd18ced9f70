// Stand-in for the Jira host API (see README).
package com.atlassian.plugin;
public interface PluginArtifact {
    String getName();
}
