// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config;
import com.atlassian.jira.issue.issuetype.IssueType;
public interface ConstantsManager {
    IssueType getIssueType(String id);
}
