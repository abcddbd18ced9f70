// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.index;
import com.atlassian.jira.issue.Issue;
public interface IssueIndexManager {
    void reIndex(Issue issue, boolean b1, boolean b2) throws IndexException;
}
