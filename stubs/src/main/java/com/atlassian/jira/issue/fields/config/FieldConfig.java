// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.fields.config;
public interface FieldConfig {
}
