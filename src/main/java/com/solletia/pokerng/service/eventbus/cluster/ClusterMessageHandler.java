/*
 * Receives events that other cluster nodes broadcast and replays them on this node's local bus. At
 * startup it builds one JSON-deserializing forwarder per event type and registers each one on the
 * channel derived from that event class, and at shutdown it unregisters them. Each forwarder turns
 * the incoming JSON back into its event type with the shared mapper and passes it to
 * NodePluginEventBus rather than the cluster-aware bus, so a received event is handled locally
 * without being broadcast again.
 */
package com.solletia.pokerng.service.eventbus.cluster;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.solletia.pokerng.service.eventbus.NodePluginEventBus;
import com.solletia.pokerng.service.eventbus.events.BoardChanged;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers and reacts for cluster messages and forwards them to {@link NodePluginEventBus}.
 */
@Component
public class ClusterMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(ClusterMessageHandler.class);

    private final ObjectMapper mapper;
    private final NodePluginEventBus eventBus;
    private final ClusterMessagingService clusterMessagingService;
    /**
     * These are set in registerForClusterMessages rather than in the constructor, so they stay
     * null until Spring runs the post-construct step; the same instances are needed again to
     * unregister.
     */
    private ToInnerEventBusForwarder<SessionChanged> sessionChanged;
    private ToInnerEventBusForwarder<SessionConfigurationChanged> sessionConfigurationChanged;
    private ToInnerEventBusForwarder<BoardChanged> boardChanged;
    private ToInnerEventBusForwarder<ParticipantDisconnected> participantDisconnected;

    private final ClusterMessageChannelNames names = new ClusterMessageChannelNames();
    
    /**
     * Takes the mapper from the shared ObjectMapperProvider, so deserialization here matches the
     * serializer that DatacenterPluginEventBus uses.
     */
    @Autowired
    public ClusterMessageHandler(ObjectMapperProvider mapperProvider, NodePluginEventBus eventBus, ClusterMessagingService clusterMessagingService) {
        this.mapper = mapperProvider.getMapper();
        this.eventBus = eventBus;
        this.clusterMessagingService = clusterMessagingService;
    }

    /**
     * Lets tests pass a mapper directly instead of going through the provider.
     */
    @VisibleForTesting
    ClusterMessageHandler(ObjectMapper mapper, NodePluginEventBus eventBus, ClusterMessagingService clusterMessagingService) {
        this.mapper = mapper;
        this.eventBus = eventBus;
        this.clusterMessagingService = clusterMessagingService;
    }

    @PostConstruct
    public void registerForClusterMessages() {
        // The forwarders must exist before registration, otherwise null listeners would be
        // registered.
        prepareConsumersPreJdk8Way();
        registerConsumers();
    }

    /**
     * Unregisters exactly the instances registered at startup, so these references must not be
     * replaced in between.
     */
    @PreDestroy
    public void cleanUpConsumers() {
        clusterMessagingService.unregisterListener(sessionChanged);
        clusterMessagingService.unregisterListener(sessionConfigurationChanged);
        clusterMessagingService.unregisterListener(boardChanged);
        clusterMessagingService.unregisterListener(participantDisconnected);
    }

    private void registerConsumers() {
        // The channel name comes from the declared event class, for example agl:SessionChanged,
        // while the sender derives it from the event's runtime class, so both must resolve to the
        // same class for messages to arrive.
        clusterMessagingService.registerListener(names.toName(SessionChanged.class), sessionChanged);
        clusterMessagingService.registerListener(names.toName(SessionConfigurationChanged.class), sessionConfigurationChanged);
        clusterMessagingService.registerListener(names.toName(BoardChanged.class), boardChanged);
        clusterMessagingService.registerListener(names.toName(ParticipantDisconnected.class), participantDisconnected);
    }

    private void prepareConsumersPreJdk8Way() {
        // Each anonymous subclass fixes the target type, and that type selects the matching
        // NodePluginEventBus overload.
        sessionChanged = new ToInnerEventBusForwarder<SessionChanged>(SessionChanged.class, mapper) {
            @Override
            public void post(SessionChanged event) {
                eventBus.post(event);
            }
        };

        sessionConfigurationChanged = new ToInnerEventBusForwarder<SessionConfigurationChanged>(SessionConfigurationChanged.class, mapper) {
            @Override
            public void post(SessionConfigurationChanged event) {
                eventBus.post(event);
            }
        };

        boardChanged = new ToInnerEventBusForwarder<BoardChanged>(BoardChanged.class, mapper) {
            @Override
            public void post(BoardChanged event) {
                eventBus.post(event);
            }
        };
        participantDisconnected = new ToInnerEventBusForwarder<ParticipantDisconnected>(ParticipantDisconnected.class, mapper) {
            @Override
            public void post(ParticipantDisconnected event) {
                eventBus.post(event);
            }
        };
    }


    /**
     * Base listener that deserializes a message into a fixed event type and hands it to post;
     * subclasses only decide where the event goes.
     */
    static abstract class ToInnerEventBusForwarder<T> implements ClusterMessageConsumer {
        private final Class<T> eventType;
        private final ObjectMapper mapper;

        public ToInnerEventBusForwarder(Class<T> eventType, ObjectMapper mapper) {
            this.eventType = eventType;
            this.mapper = mapper;
        }

        @Override
        public void receive(String channelName, String jsonMessage, String senderId) {
            if (log.isDebugEnabled()) {
                log.debug("Received cluster message on channel: " + channelName + " message: " + jsonMessage);
            }

            try {
                // Jackson's parse errors are IOExceptions, so malformed JSON is logged below and
                // dropped, while an exception thrown by a handler during post is not caught here
                // and escapes receive.
                T event = mapper.readValue(jsonMessage, eventType);
                post(event);

            } catch (IOException e) {
                log.error("Error when processing message: " + jsonMessage + " from cluster channel:" + channelName, e);
            }
        }

        public abstract void post(T event);
    }
}
