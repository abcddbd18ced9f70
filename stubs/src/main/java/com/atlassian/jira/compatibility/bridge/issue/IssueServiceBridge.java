// Stand-in for the Jira host API (see README).
package com.atlassian.jira.compatibility.bridge.issue;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.user.ApplicationUser;
public interface IssueServiceBridge {
    IssueService.IssueResult getIssue(ApplicationUser user, String issueKey);
}
