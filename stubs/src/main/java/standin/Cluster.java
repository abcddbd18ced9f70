// Stand-in for Jira's cluster messaging (see README).
package standin;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cluster implements ClusterMessagingService {
    final Map<ClusterMessageConsumer, String> listeners = new ConcurrentHashMap<>();

    @Override
    public void sendRemote(String channel, String message) {
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        listeners.put(consumer, channel);
    }

    @Override
    public void unregisterListener(ClusterMessageConsumer consumer) {
        listeners.remove(consumer);
    }
}
