// Stand-in for the Jira host API (see README).
package com.atlassian.jira.cluster;
public interface ClusterMessagingService {
    void sendRemote(String channel, String message);
    void registerListener(String channel, ClusterMessageConsumer consumer);
    void unregisterListener(ClusterMessageConsumer consumer);
}
