/*
 * Every post first serializes the event to JSON, checks its length and sends it to the other nodes
 * on a channel named after the event's class, and only then dispatches it to the local
 * NodePluginEventBus. Because the remote send comes first, a serialization failure or an oversize
 * message throws ClusterMessageException before any local handler runs. ClusterMessageHandler, on
 * the receiving side, deserializes with a mapper from the same provider.
 */
package com.solletia.pokerng.service.eventbus.cluster;

import com.atlassian.jira.cluster.ClusterMessagingService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.solletia.pokerng.service.eventbus.NodePluginEventBus;
import com.solletia.pokerng.service.eventbus.PluginEventBus;
import com.solletia.pokerng.service.eventbus.events.BoardChanged;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * When events are sent - it broadcasts them as cluster messages to the other cluster nodes
 * and then fires the event to the local in-jvm internal event bus.
 */
@Component
public class DatacenterPluginEventBus implements PluginEventBus {
    private static final Logger log = LoggerFactory.getLogger(DatacenterPluginEventBus.class);

    /**
     * Typed as the local bus, so the local dispatch step cannot recurse back into broadcasting.
     */
    private final NodePluginEventBus pluginEventBus;
    private final ClusterMessagingService clusterMessagingService;

    private final ClusterMessageChannelNames chanelNames = new ClusterMessageChannelNames();

    private final ObjectMapper objectMapper;

    @VisibleForTesting
    DatacenterPluginEventBus(NodePluginEventBus pluginEventBus, ClusterMessagingService clusterMessagingService, ObjectMapper objectMapper) {
        this.pluginEventBus = pluginEventBus;
        this.clusterMessagingService = clusterMessagingService;
        this.objectMapper = objectMapper;
    }

    @Autowired
    public DatacenterPluginEventBus(NodePluginEventBus pluginEventBus, ClusterMessagingService clusterMessagingService, ObjectMapperProvider objectMapperProvider) {
        this.pluginEventBus = pluginEventBus;
        this.clusterMessagingService = clusterMessagingService;
        this.objectMapper = objectMapperProvider.getMapper();
    }

    /**
     * Accepts any object, yet other nodes act only on the four event classes that
     * ClusterMessageHandler listens for.
     */
    public void postWithClusterMessage(Object event) {
        log.debug("Sending event as cluster message:" + event);

        // Jackson's JsonProcessingException is an IOException, so any serialization failure is
        // rewrapped as the unchecked ClusterMessageException.
        String eventJson = null;
        try {
            eventJson = objectMapper.writeValueAsString(event);
        } catch (IOException e) {
            throw new ClusterMessageException("Cannot serialize event: " + event + " serialize to cluster message json!", e);
        }

        // Checked after serialization because the limit applies to the JSON text, not to the event
        // object.
        verifyMaximumLength(eventJson);

        // The channel comes from the runtime class, so a BoardChanged event goes to
        // agl:BoardChanged, which matches the receiver's registration.
        clusterMessagingService.sendRemote(chanelNames.toName(event.getClass()), eventJson);
    }

    /*
     * The maximum message length is 200 characters; longer messages are rejected with an exception.
     */
    private void verifyMaximumLength(String eventJson) {
        // A message of exactly 200 characters still passes; one of 201 characters throws.
        if (eventJson.length() > 200) {
            throw new ClusterMessageException("Created cluster message length (" + eventJson.length() + ") exceeds maximum length!" + eventJson);
        }
    }

    /**
     * Remote send comes first, so if it throws, the local handler is skipped for this event.
     */
    public void post(SessionChanged event) {
        postWithClusterMessage(event);
        pluginEventBus.post(event);
    }


    public void post(SessionConfigurationChanged event) {
        postWithClusterMessage(event);
        pluginEventBus.post(event);
    }

    public void post(BoardChanged event) {
        postWithClusterMessage(event);
        pluginEventBus.post(event);
    }

    public void post(ParticipantDisconnected event) {
        postWithClusterMessage(event);
        pluginEventBus.post(event);
    }
}
