// Stand-in for the Jira host API (see README).
package com.atlassian.jira.application;
import com.atlassian.application.api.ApplicationKey;
public interface ApplicationRoleManager {
    int getUserCount(ApplicationKey key);
}
