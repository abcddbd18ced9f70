// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.customfields;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.project.ProjectManager;
import java.util.ArrayList;
import java.util.List;
public final class CustomFieldUtils {
    private CustomFieldUtils() {
    }
    public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectIds, ProjectManager projectManager) {
        List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
        if (global) {
            // Jira adds its global context, not a null-id ProjectContext; projectManager goes
            // unused.
            contexts.add(new ProjectContext(null));
        } else if (projectIds != null) {
            for (Long projectId : projectIds) {
                contexts.add(new ProjectContext(projectId));
            }
        }
        return contexts;
    }
}
