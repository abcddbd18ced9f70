// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config.properties;
import standin.Host;
public final class JiraSystemProperties {
    private JiraSystemProperties() {
    }
    public static JiraProperties getInstance() {
        return Host.component(JiraProperties.class);
    }
}
