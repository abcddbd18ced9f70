// Stand-in for the Jira host API (see README).
package com.atlassian.jira.cluster;
public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
