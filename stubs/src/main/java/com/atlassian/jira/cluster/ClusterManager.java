// Stand-in for the Jira host API (see README).
package com.atlassian.jira.cluster;
public interface ClusterManager {
    boolean isClustered();
}
