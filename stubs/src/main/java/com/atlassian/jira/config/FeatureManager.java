// Stand-in for the Jira host API (see README).
package com.atlassian.jira.config;
public interface FeatureManager {
    boolean isEnabled(String featureKey);
}
