// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.context;
public class ProjectContext implements JiraContextNode {
    private final Long projectId;
    public ProjectContext(Long projectId) {
        this.projectId = projectId;
    }
    public Long getProjectId() {
        return projectId;
    }
}
