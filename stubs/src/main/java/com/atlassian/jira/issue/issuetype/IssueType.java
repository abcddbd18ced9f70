// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.issuetype;
public interface IssueType {
    String getId();
}
