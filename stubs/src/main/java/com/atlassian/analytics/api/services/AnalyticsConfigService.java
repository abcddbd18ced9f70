// Stand-in for the Jira host API (see README).
package com.atlassian.analytics.api.services;
public interface AnalyticsConfigService {
    boolean canCollectAnalytics();
}
