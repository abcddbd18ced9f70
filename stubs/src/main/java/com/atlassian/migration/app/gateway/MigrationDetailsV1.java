// Stand-in for the Jira host API (see README).
package com.atlassian.migration.app.gateway;
/**
 * Immutable holder of one migration's details; each getter returns its constructor argument
 * unchanged.
 */
public class MigrationDetailsV1 {
    private final String name;
    private final String migrationId;
    private final String migrationScopeId;
    private final long createdAt;
    private final String jiraClientKey;
    private final String confluenceClientKey;
    private final String cloudUrl;
    public MigrationDetailsV1(String name, String migrationId, String migrationScopeId, long createdAt, String jiraClientKey, String confluenceClientKey, String cloudUrl) {
        this.name = name;
        this.migrationId = migrationId;
        this.migrationScopeId = migrationScopeId;
        this.createdAt = createdAt;
        this.jiraClientKey = jiraClientKey;
        this.confluenceClientKey = confluenceClientKey;
        this.cloudUrl = cloudUrl;
    }
    public String getName() {
        return name;
    }
    public String getMigrationId() {
        return migrationId;
    }
    public String getMigrationScopeId() {
        return migrationScopeId;
    }
    public long getCreatedAt() {
        return createdAt;
    }
    public String getJiraClientKey() {
        return jiraClientKey;
    }
    public String getConfluenceClientKey() {
        return confluenceClientKey;
    }
    public String getCloudUrl() {
        return cloudUrl;
    }
}
