// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.fields;
public interface CustomField extends Field {
    Long getIdAsLong();
}
