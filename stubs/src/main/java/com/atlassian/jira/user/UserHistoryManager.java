// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user;
public interface UserHistoryManager {
}
