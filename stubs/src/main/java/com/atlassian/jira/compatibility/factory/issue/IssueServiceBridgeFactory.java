// Stand-in for the Jira host API (see README).
package com.atlassian.jira.compatibility.factory.issue;
public interface IssueServiceBridgeFactory {
    Object getObject() throws Exception;
}
