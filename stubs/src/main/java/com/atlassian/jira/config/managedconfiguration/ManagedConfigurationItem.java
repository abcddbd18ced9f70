// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config.managedconfiguration;
public interface ManagedConfigurationItem {
}
