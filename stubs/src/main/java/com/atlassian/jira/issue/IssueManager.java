// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue;
public interface IssueManager {
    MutableIssue getIssueObject(Long id);
    MutableIssue getIssueObject(String key);
}
