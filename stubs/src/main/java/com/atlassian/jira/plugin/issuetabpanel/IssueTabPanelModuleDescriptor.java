// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.issuetabpanel;
public interface IssueTabPanelModuleDescriptor {
}
