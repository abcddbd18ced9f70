/*
 * Picks, once at construction, which PluginEventBus implementation callers get: the
 * cluster-broadcasting bus when Jira reports a clustered installation, otherwise the local-only
 * bus. Both buses are injected either way, and getEventBus always returns the instance chosen
 * here.
 */
package com.solletia.pokerng.service.eventbus;

import com.atlassian.jira.cluster.ClusterManager;
import com.solletia.pokerng.service.eventbus.cluster.DatacenterPluginEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventBusProvider {
    private static final Logger log = LoggerFactory.getLogger(EventBusProvider.class);

    private final PluginEventBus pluginEventBus;

    @Autowired
    public EventBusProvider(NodePluginEventBus nodePluginEventBus, DatacenterPluginEventBus datacenterPluginEventBus, ClusterManager clusterManager) {
        // Checked only once, so a later change in clustering does not switch the bus.
        if(clusterManager.isClustered()) {
            log.info("Is in cluster - using datacenterPluginEventBus");
            this.pluginEventBus = datacenterPluginEventBus;
        } else {
            log.info("Is NOT in cluster - using nodePluginEventBus");
            this.pluginEventBus = nodePluginEventBus;
        }
    }

    public PluginEventBus getEventBus() {
        return pluginEventBus;
    }
}
