// Stand-in for the Jira host API (see README).
package com.atlassian.jira.user;
import com.atlassian.jira.project.Project;
public interface UserProjectHistoryManager {
    Project getCurrentProject(int permission, ApplicationUser user);
}
