// Stand-in for the Jira host API (see README).
package com.atlassian.jira.project;
public interface Project {
    Long getId();
    String getKey();
    String getName();
}
