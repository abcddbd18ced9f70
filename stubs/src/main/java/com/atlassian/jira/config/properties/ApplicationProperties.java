// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config.properties;
public interface ApplicationProperties {
    String getString(String key);
}
