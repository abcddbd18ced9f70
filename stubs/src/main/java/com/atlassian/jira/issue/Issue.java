// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue;
public interface Issue {
    Long getId();
    String getKey();
    String getSummary();
}
