// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.search;
public interface SearchRequest {
    Long getId();
    String getName();
}
